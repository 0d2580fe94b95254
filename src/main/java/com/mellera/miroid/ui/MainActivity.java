/*
 * Hosts the application's tabs with a status area, a dial box and an incoming-call prompt above
 * them, all driven by MiroidApplication's state. onCreate builds the views and tabs, then hands
 * the activity to the application and handles the launch intent. syncGUI, run on every resume,
 * shows startup progress, errors, the last quit reason, the banner and queued warnings, and brings
 * the call views in line with the line's state. Calls from the dial box and the prompt go to
 * ConferencesHandler, and the options menu quits, logs off, opens settings, or forwards contact,
 * history and search actions to the current tab.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.CoreEventReceiver;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.EndpointHandler;
import com.mellera.miroid.LineHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;
import com.mellera.softphone.core.InCallActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * The launcher activity: shows the startup status, and once the application is up the tabs for
 * contacts, history, chats, conferences and the call view.
 */
public class MainActivity extends TabActivity implements CoreEventReceiver, CoreResponseReceiver {

	/**
	 * Static but rebuilt in every onCreate from the instance's identity hash, so log lines name
	 * the instance that wrote them.
	 */
	private static String TAG;

	/**
	 * Tags the tabs are added and selected by; onPrepareOptionsMenu compares the current tag with
	 * them.
	 */
	public static final String TABID_CONTACTS = "contacts";
	public static final String TABID_HISTORY = "history";
	public static final String TABID_CHATS = "chats";
	public static final String TABID_CONFERENCES = "conferences";
	public static final String TABID_VIEW = "view";

	private MiroidApplication app_;
	private TabHost tabHost_;
	private TextView statusText_;
	private ProgressOverlay progressOverlay_;
	private ProgressDialog quittingDialog_;
	/**
	 * True between onStart/onResume and onPause/onStop; queued system warnings chain from one to
	 * the next only while it is true.
	 */
	private boolean isForeground_ = false;
	private View incomingPanel_;
	private TextView incomingNames_;
	private View endPlusAnswerButton_;
	private View dialPanel_;
	private EditText dialStringEditBox_;
	private ImageButton callButton_;
	private Button customCallButton_;
	private TextView bannerText_;
	/**
	 * The warning dialog on screen, kept so that only one is shown at a time.
	 */
	private Dialog systemWarningDialog_;

	@Override
	protected void onCreate(Bundle icicle) {
		// The application is fetched before super.onCreate, so TAG is ready for the first log
		// line.
		app_ = MiroidApplication.getInstance();
		TAG = app_.getProductName() + "_MainActivity@" + Integer.toHexString(System.identityHashCode(this));
		Log.i(TAG, "CREATING");

		super.onCreate(icicle);
		setContentView(R.layout.main);
		statusText_ = (TextView)findViewById(R.id.main_status_text);
		bannerText_ = (TextView)findViewById(R.id.main_banner_text);
		progressOverlay_ = new ProgressOverlay(this, android.R.style.Theme_Light_Panel);
		// The call views must exist before syncGUI, which reads them on the first resume.
		createCallViews();

		tabHost_ = getTabHost();
		appendTab(ContactListActivity.class, TABID_CONTACTS, R.string.tab_contacts);
		appendTab(HistoryActivity.class, TABID_HISTORY, R.string.tab_history);
		appendTab(ChatsActivity.class, TABID_CHATS, R.string.tab_chats);
		appendTab(ConferencesActivity.class, TABID_CONFERENCES, R.string.tab_conferences);
		// The rest of the class refers to tabs by tag, never by index.
		appendTab(InCallActivity.class, TABID_VIEW, R.string.tab_view);

		// Handed to the application only once its views and tabs exist.
		app_.setMainActivity(this);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent from now on.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A launching URI (miroid://party@server[;options]) is called once the line is registered.
	 */
	private void handleIntent(Intent intent) {
		// Only a VIEW intent with data sets the pending URI, which LineHandler dials on the next
		// registration and then clears.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			app_.setOriginalPendingURI(intent.getDataString());
		}
		// MiroidApplication.showChatMessage: the chats tab opens that chat; a chats tab not created
		// yet opens it from the page stored for it.
		if ("com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES".equals(intent.getAction())) {
			// The chat is looked up by the single participant from the "contactUri" extra.
			ChatsHandler.Chat chat = app_.getChatsHandler().getChatByParticipants(
					new ChatParticipant[] {new ChatParticipant(intent.getStringExtra("contactUri"))});
			ChatsActivity chats = app_.getChatsActivity();
			if (chats != null) {
				chats.showChatMessages(chat);
			} else if (chat != null) {
				GuiStatusStore store = app_.getGuiStatusStore();
				store.chatsActivity_showingChatList = false;
				store.chatsActivity_chatMessages_chat = chat;
				// The editing text is reset, so the chat opens with an empty message box.
				store.chatsActivity_chatMessages_editingMessage = "";
			}
			// The chats tab is selected in every case, even when no chat was found.
			selectTab(TABID_CHATS);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		isForeground_ = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground_ = true;
		syncGUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground_ = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isForeground_ = false;
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "DESTROYING");
		progressOverlay_.dismiss();
		dismissQuittingDialog();
		// Cleared only if this is still the registered activity, since a newer instance may
		// already have taken its place.
		if (app_.getMainActivity() == this) {
			app_.setMainActivity(null);
		}
		super.onDestroy();
	}

	public boolean isForeground() {
		return isForeground_;
	}

	/**
	 * Shows the application's status: a progress overlay while it starts or authenticates, an
	 * error text when it cannot go on, and after a restart the reason of the last quit.
	 */
	public void syncGUI() {
		String text = "";
		boolean starting = false;
		switch (app_.getStatus()) {
			case INITIALIZING_APP:
			case WAITING_SERVICE_STARTUP:
			case INITIALIZING_CORE:
			// These four states count as starting, and the progress overlay covers the screen
			// until the status leaves them.
			case AUTHENTICATING:
				starting = true;
				text = getString(R.string.main_status_starting);
				break;
			case UNSUPPORTED_ARCH_WARNING:
				text = getString(R.string.main_status_unsupported_arch);
				break;
			case SDK_INIT_FAILED:
				text = getString(R.string.main_status_sdk_init_failed);
				break;
			case SYSTEM_ERROR:
				text = getString(R.string.main_status_system_error, getErrorDetails(app_.getLastSystemErrorJO()));
				break;
			case PROVISIONING_ERROR:
				text = getString(R.string.main_status_provisioning_error, getErrorDetails(app_.getLastProvisioningErrorJO()));
				break;
			case QUIT_ASAP:
				text = app_.getQuitAsapMessage();
				break;
			// INITIALIZATION_SUCCESSFUL and any other status add no status text.
			default:
				break;
		}
		String lastQuitReason = app_.getLastQuitReason();
		// After a restart the last quit reason is appended in any state, so quitting with
		// "USER_QUIT" shows a main_status_last_quit line.
		if (lastQuitReason.length() > 0) {
			text += "\n" + getString(R.string.main_status_last_quit, lastQuitReason, app_.getLastErrorMsg());
		}
		// trim drops the leading newline when the quit line is the only text, and a blank text
		// hides the view.
		statusText_.setText(text.trim());
		statusText_.setVisibility(text.trim().length() > 0 ? View.VISIBLE : View.GONE);
		syncCallViews();
		// The overlay is shown or dismissed only on a change, so repeated syncGUI calls never
		// stack it.
		if (starting && !progressOverlay_.isShowing()) {
			progressOverlay_.show();
		} else if (!starting && progressOverlay_.isShowing()) {
			progressOverlay_.dismiss();
		}
		syncBannerAndWarnings();
	}

	/**
	 * The banner the core settings configure, the device settings warnings once the application
	 * is up (each shown once), and the queued system warnings, one at a time.
	 */
	private void syncBannerAndWarnings() {
		String banner = app_.getBannerHandler().getBannerText();
		bannerText_.setText(banner);
		bannerText_.setVisibility(banner.length() > 0 ? View.VISIBLE : View.GONE);
		// Device warnings wait for INITIALIZATION_SUCCESSFUL, and each flag is set before its
		// dialog shows, so a later syncGUI does not show it again.
		if (app_.getStatus() == MiroidApplication.Status.INITIALIZATION_SUCCESSFUL) {
			if (!app_.isWiFiPolicySettingsOk() && !app_.isWiFiPolicySettingsWarningShowed()) {
				app_.setIsWiFiPolicySettingsWarningShowed(true);
				Dialogs.createDeviceSettingsWarning(app_, this, getString(R.string.dialog_device_settings_wifi_policy)).show();
			}
			if (!app_.isBackgroundDataSettingsOk() && !app_.isBackgroundDataSettingsWarningShowed()) {
				app_.setIsBackgroundDataSettingsWarningShowed(true);
				Dialogs.createDeviceSettingsWarning(app_, this, getString(R.string.dialog_device_settings_background_data)).show();
			}
		}
		showNextSystemWarning();
	}

	private void showNextSystemWarning() {
		// While one warning is on screen the rest stay queued in the application.
		if (systemWarningDialog_ != null && systemWarningDialog_.isShowing()) {
			return;
		}
		// pop removes the warning from the queue and gives null once it is empty.
		JSONObject warning = app_.popOldestSystemWarningJO();
		if (warning != null) {
			Log.i(TAG, "Showing system warning " + warning.toString() + ".");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.main_system_warning_title);
			builder.setMessage(getErrorDetails(warning));
			builder.setPositiveButton(android.R.string.ok, null);
			systemWarningDialog_ = builder.create();
			systemWarningDialog_.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing one warning shows the next only in the foreground; otherwise the
					// rest wait for the next syncGUI.
					if (isForeground_) {
						showNextSystemWarning();
					}
				}
			});
			systemWarningDialog_.show();
		}
	}

	/**
	 * Wires the incoming call prompt and the dial box to the conferences handler, which calls
	 * through the application's line.
	 */
	private void createCallViews() {
		// Final so the click listeners below can capture it.
		final ConferencesHandler conf = app_.getConferencesHandler();
		incomingPanel_ = findViewById(R.id.main_incoming);
		incomingNames_ = (TextView)findViewById(R.id.main_incoming_names);
		endPlusAnswerButton_ = findViewById(R.id.main_incoming_endplusanswer);
		findViewById(R.id.main_incoming_answer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				conf.answer();
			}
		});
		findViewById(R.id.main_incoming_drop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				conf.drop();
			}
		});
		endPlusAnswerButton_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				conf.endPlusAnswer();
			}
		});

		dialPanel_ = findViewById(R.id.main_dial);
		dialStringEditBox_ = (EditText)findViewById(R.id.main_dial_string);
		callButton_ = (ImageButton)findViewById(R.id.main_dial_call);
		customCallButton_ = (Button)findViewById(R.id.main_dial_custom);
		callButton_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The typed text is trimmed, so a blank box counts as empty in onCallButton.
				onCallButton(dialStringEditBox_.getText().toString().trim());
			}
		});
		customCallButton_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The configured value is dialled as it is; syncCallViews hides this button when
				// there is none and disables it when the value is empty.
				onCallButton(app_.getCustomCallButtonValue());
			}
		});
	}

	/**
	 * As ChatsActivity's call button: a free line calls; a busy one adds the party when the call
	 * can grow into a conference, and otherwise drops.
	 */
	private void onCallButton(String dialString) {
		ConferencesHandler conf = app_.getConferencesHandler();
		// On a free line a non-empty string calls and an empty one does nothing. On a busy line,
		// when conferencing, escalation and a connected conference are all true, a non-empty
		// string adds a participant; if any of the three is false, the call is dropped.
		if (app_.getLineHandler().getStatus() == LineHandler.LineStatus.FREE) {
			if (dialString.length() > 0)
				conf.addPartecipant(dialString, dialString);
		} else if (!app_.isConferencingEnabled() || !conf.isCallEscalationEnabled() || !conf.isConferenceConnected()) {
			conf.drop();
		} else if (dialString.length() > 0) {
			conf.addPartecipant(dialString, dialString);
		}
	}

	/**
	 * Once initialized: the dial box with its call button in the line's state, the custom call
	 * button when one is configured, and the prompt while a call or conference is offered.
	 */
	private void syncCallViews() {
		// Nothing but the incoming prompt's hiding is done before initialization succeeds.
		boolean ready = app_.getStatus() == MiroidApplication.Status.INITIALIZATION_SUCCESSFUL;
		ConferencesHandler conf = app_.getConferencesHandler();
		boolean incoming = ready && conf.isIncomingConference();
		incomingPanel_.setVisibility(incoming ? View.VISIBLE : View.GONE);
		if (incoming) {
			List<String> names = conf.getParticipantNames();
			// Names are joined with ", ", so [Ann, Bob] gives "Ann, Bob"; with no names the
			// conference name shows.
			incomingNames_.setText((names != null && names.size() > 0) ? TextUtils.join(", ", names) : conf.getConferenceName());
			// The end-and-answer button shows only when the conference can migrate.
			endPlusAnswerButton_.setVisibility(conf.canMigrate() ? View.VISIBLE : View.GONE);
		}

		dialPanel_.setVisibility(ready ? View.VISIBLE : View.GONE);
		if (!ready) {
			return;
		}
		// An alphanumeric dial string gets a text keyboard without suggestions; otherwise the
		// phone keypad.
		int inputType = app_.isDialstringDefaultAlphanumeric() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_CLASS_PHONE;
		// Compared first, so a repeated sync leaves an unchanged box alone.
		if (dialStringEditBox_.getInputType() != inputType) {
			dialStringEditBox_.setInputType(inputType);
		}
		if (!app_.getLineHandler().isFree()) {
			// Same condition as onCallButton, so the icon shows what a tap does: plus adds a
			// participant, drop ends the call.
			if (app_.isConferencingEnabled() && conf.isCallEscalationEnabled() && conf.isConferenceConnected()) {
				callButton_.setImageResource(R.drawable.ic_plus);
				callButton_.setBackgroundResource(R.color.call_button_bg_green);
			} else {
				callButton_.setImageResource(R.drawable.ic_drop);
				callButton_.setBackgroundResource(R.color.color_drop_red_light);
			}
			// On a busy line the button is always enabled, since a tap either adds or drops.
			callButton_.setEnabled(true);
		} else {
			callButton_.setBackgroundResource(R.drawable.call_button_bg_selector);
			callButton_.setImageResource(R.drawable.ic_call_enabled);
			// On a free line calls are possible only once the endpoint is registered.
			callButton_.setEnabled(app_.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED);
		}
		String custom = app_.getCustomCallButtonValue();
		customCallButton_.setVisibility(custom != null ? View.VISIBLE : View.GONE);
		if (custom != null) {
			customCallButton_.setText(custom);
			// Enabled only for a non-empty value and only when the main call button is, so it
			// follows registration and the line state.
			customCallButton_.setEnabled(custom.length() > 0 && callButton_.isEnabled());
		}
	}

	/**
	 * The error event's details as text: its message, or the whole details object.
	 */
	private String getErrorDetails(JSONObject jsonError) {
		// {"details":{"message":"m"}} gives "m"; details without a message give their JSON text;
		// no details, or a null error, give "".
		JSONObject details = (jsonError != null) ? jsonError.optJSONObject("details") : null;
		return (details == null) ? "" : details.optString("message", details.toString());
	}

	public void selectTab(String tabId) {
		tabHost_.setCurrentTabByTag(tabId);
	}

	/**
	 * A call being dialled or connected shows the view tab.
	 */
	@Override
	public void onEvent(String event, JSONObject jsonDetails, String rawEvent) {
		if (event.equals("callNotification")) {
			String type = jsonDetails.optString("type");
			// Only dialling and connecting bring the view tab forward; other call states leave the
			// current tab.
			if (type.equals("STATE_DIALTONE") || type.equals("STATE_CONNECTED")) {
				selectTab(TABID_VIEW);
			}
		}
	}

	@Override
	public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
	}

	public void dismissQuittingDialog() {
		if (quittingDialog_ != null) {
			quittingDialog_.dismiss();
			quittingDialog_ = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Quit and logoff show the progress dialog first; it stays until dismissQuittingDialog or
		// onDestroy.
		if (item.getItemId() == R.id.menu_main_quit) {
			showQuittingDialog();
			// "USER_QUIT" becomes the last quit reason that syncGUI shows after the next start.
			app_.quit(false, "USER_QUIT", "");
			return true;
		} else if (item.getItemId() == R.id.menu_main_logoff) {
			showQuittingDialog();
			app_.logoff();
			return true;
		} else if (item.getItemId() == R.id.menu_main_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (item.getItemId() == R.id.menu_main_about) {
			Dialogs.createAboutDialog(app_, this).show();
			return true;
		} else if (item.getItemId() == R.id.menu_contactlist_add && app_.getContactListActivity() != null) {
			return app_.getContactListActivity().handleMenuContactListAdd(item);
		} else if (item.getItemId() == R.id.menu_history_clear && app_.getHistoryActivity() != null) {
			// Cleared once confirmed.
			return app_.getHistoryActivity().handleMenuClearHistory(item);
		} else if (item.getItemId() == R.id.menu_main_search) {
			// Searches the list of the current tab, contacts or history.
			showSearchDialog(TABID_HISTORY.equals(tabHost_.getCurrentTabTag()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Contacts and history: their items show on their tab.
		String tab = tabHost_.getCurrentTabTag();
		// Add-contact shows only on the contacts tab, clear-history only on the history tab,
		// search on either.
		menu.findItem(R.id.menu_contactlist_add).setVisible(TABID_CONTACTS.equals(tab));
		menu.findItem(R.id.menu_history_clear).setVisible(TABID_HISTORY.equals(tab));
		menu.findItem(R.id.menu_main_search).setVisible(TABID_CONTACTS.equals(tab) || TABID_HISTORY.equals(tab));
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks for the string the contacts (or history) list is searched for; an empty string or
	 * "show all" brings the whole list back.
	 */
	private void showSearchDialog(final boolean history) {
		final EditText searchText = new EditText(this);
		searchText.setSingleLine();
		// Prefilled with the running search, so it can be edited or cleared.
		searchText.setText(history ? app_.getHistoryHandler().getLastSearchString() : app_.getContactsHandler().getLastSearchString());
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Any button but the positive one, that is "show all", searches "", which ends the
				// search; a positive press with a blank box does the same.
				String text = (which == DialogInterface.BUTTON_POSITIVE) ? searchText.getText().toString() : "";
				if (history) {
					app_.getHistoryHandler().search(text);
				} else {
					app_.getContactsHandler().search(text);
				}
			}
		};
		// There is no negative button: dismissing with back calls neither branch and keeps the
		// current search.
		new AlertDialog.Builder(this).setTitle(R.string.menu_main_search).setView(searchText)
				.setPositiveButton(R.string.menu_main_search, listener)
				.setNeutralButton(R.string.main_search_show_all, listener).show();
	}

	private void showQuittingDialog() {
		// Created once, indeterminate and not cancelable, so repeated quit or logoff taps reuse
		// it.
		if (quittingDialog_ == null) {
			quittingDialog_ = ProgressDialog.show(this, "", getString(R.string.main_quitting), true, false);
		}
	}

	private void appendTab(Class<?> klass, String tabId, int titleId) {
		// Inflated with a null root, as TabSpec.setIndicator attaches the view itself.
		View view = LayoutInflater.from(this).inflate(R.layout.startup_tabs_bg, null);
		TextView tv = (TextView)view.findViewById(R.id.tabText);
		tv.setText(getString(titleId));

		TabHost.TabSpec spec = tabHost_.newTabSpec(tabId);
		spec.setIndicator(view);
		// Each tab hosts its own activity, started from this intent.
		spec.setContent(new Intent(this, klass));
		tabHost_.addTab(spec);
	}
}
