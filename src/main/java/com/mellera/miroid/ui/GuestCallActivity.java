/*
 * Collects a guest display name and a party@server address, then logs in as a freshly generated
 * guest user and leaves the call pending until login succeeds. onCreate fills both fields from the
 * pending call URI or the last guest dial string, and shows any error left from a restart after a
 * guest call. onClick rebuilds a dial string using the original scheme and dialing options, checks
 * it with DialStringURI, and starts authentication while a progress dialog shows; onLoginFailed
 * closes that dialog, shows the error and clears the pending call. Back and the quit menu item
 * both quit the whole application.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mellera.android.utils.DialStringURI;
import com.mellera.miroid.GuestCallHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.security.SecureRandom;

public class GuestCallActivity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener {
	/**
	 * Supplies the random part of each generated guest username.
	 */
	private static final SecureRandom GUEST_RANDOM = new SecureRandom();
	/**
	 * Static, so each newly created instance overwrites the tag with its own product name and
	 * identity hash.
	 */
	private static String TAG;
	private MiroidApplication app_;

	private ProgressDialog loginProgressDialog_;
	private EditText displayNameEditBox_, calledPartyEditBox_;
	private TextView error_;

	private Button callGuestButton_;

	private Dialog aboutDialog_;

	@Override
	protected void onCreate(Bundle icicle) {
		Log.i(TAG, "CREATING");
		app_ = MiroidApplication.getInstance();
		TAG = app_.getProductName() + "_GuestCallActivity@" + Integer.toHexString(System.identityHashCode(this));
		super.onCreate(icicle);
		setContentView(R.layout.guest_call);

		loginProgressDialog_ = new ProgressDialog(this);
		loginProgressDialog_.setTitle("");
		loginProgressDialog_.setMessage(getString(R.string.msg_login_inprogressdialog));
		loginProgressDialog_.setIndeterminate(true);
		loginProgressDialog_.setCancelable(false);

		error_ = (TextView) findViewById(R.id.textview_guestcall_error);

		displayNameEditBox_ = (EditText) findViewById(R.id.edittext_guestcall_displayname);
		calledPartyEditBox_ = (EditText) findViewById(R.id.edittext_guestcall_calledname);
		displayNameEditBox_.setOnEditorActionListener(this);
		calledPartyEditBox_.setOnEditorActionListener(this);

		displayNameEditBox_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		calledPartyEditBox_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// extract URI
		String pendingDialString = "";
		// A pending call's URI takes priority; otherwise the dial string from the previous guest
		// attempt is reused so the user can retry.
		if (app_.isPendingCall()) {
			pendingDialString = app_.getOriginalPendingURI().toString().trim();
		} else {
			pendingDialString = app_.getGuestCallHandler().getLastGuestDialString();
		}
		String dialingOptions = "";
		DialStringURI dialUri = new DialStringURI(pendingDialString);

		// Only party@server is put in the box; dialing options are kept aside and re-read from the
		// original pending URI in onClick.
		if (dialUri.isValid()) {
			calledPartyEditBox_.setText(dialUri.getCalledParty() + "@" + dialUri.getCalledServer());
			dialingOptions = dialUri.getDialingOptions();
		} else {
			calledPartyEditBox_.setText("");
		}

		// determine guest name
		String guestName = app_.getGuestCallHandler().getGuestDisplayName();

		// A "guest=" option overrides the stored name only for a pending call. For options
		// "x=1;guest=Visitor;y=2" the text after "guest=" is "Visitor;y=2", cut at the first ';'
		// to "Visitor", which is also stored as the new default. An empty value falls back to the
		// stored name.
		if ((dialingOptions.contains("guest=")) && (app_.isPendingCall())) {
			guestName = dialingOptions.substring(dialingOptions.indexOf("guest=") + 6);
			if (guestName.contains(";")) {
				guestName = guestName.substring(0, guestName.indexOf(";"));
			}
			if (guestName.length() > 0) {
				app_.getGuestCallHandler().setGuestDisplayName(guestName);
			} else {
				guestName = app_.getGuestCallHandler().getGuestDisplayName();
			}
		}

		// The name shown is capped at 32 characters.
		if (guestName.length() > 32) {
			guestName = guestName.substring(0, 32);
		}

		displayNameEditBox_.setText(guestName);

		callGuestButton_ = (Button) findViewById(R.id.button_guestcall_call);
		callGuestButton_.setOnClickListener(this);

		// show the error left over from a restart after a guest call
		if (app_.getGuestCallHandler().lastRestartWasAfterGuestCall()) {
			String errorMsg = app_.getGuestCallHandler().lastRestartErrorMsg();
			if (errorMsg.length() > 0) {
				showErrorMsg(errorMsg);
			}
		}

		app_.setGuestCallActivity(this);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "DESTROYED");
		super.onDestroy();

		// The progress dialog is dismissed so its window is not left attached to a destroyed
		// activity.
		if (loginProgressDialog_ != null && loginProgressDialog_.isShowing()) {
			loginProgressDialog_.dismiss();
		}
	}

	public void onLoginFailed(String error) {
		Log.w(TAG, "Login FAILED. Error=\"" + error + "\",");
		if (loginProgressDialog_ != null) {
			loginProgressDialog_.dismiss();
		}
		showErrorMsg(error);
		// Clearing the pending dial string means a later successful login will not place the
		// failed call.
		app_.getLineHandler().setPendingCallDialString(null);
	}

	public void showErrorMsg(String msg) {
		// Posted to the UI thread so the method can be called from a thread that may not touch
		// views.
		runOnUiThread(new Runnable() {
			public void run() {
				error_.setVisibility(View.VISIBLE);
				error_.setText(msg);
			}
		});
	}

	@Override
	public void onClick(View view) {
		GuestCallHandler gcHandler = app_.getGuestCallHandler();
		gcHandler.setGuestLogin(true);

		gcHandler.setGuestDisplayName(displayNameEditBox_.getText().toString().trim());

		String editedDialString = calledPartyEditBox_.getText().toString().trim();
		String editedParty = "";
		String editedServer = "";

		if (editedDialString.contains("@")) {
			editedParty = editedDialString.substring(0, editedDialString.indexOf("@"));
			editedServer = editedDialString.substring(editedDialString.indexOf("@") + 1);
		}

		String dialingOptions = "";
		String scheme = "";
		DialStringURI dialUri = new DialStringURI(app_.getOriginalPendingURI());

		if (dialUri.isValid()) {
			dialingOptions = dialUri.getDialingOptions();
			scheme = dialUri.getScheme();
		}

		// Scheme and options come from the original pending URI, not from the edit box; with no
		// valid URI the scheme defaults to "app".
		if (scheme.length() == 0) {
			scheme = "app";
		}

		String pendingDialString = scheme + "://" + editedParty + "@" + editedServer;
		if (dialingOptions.length() > 0) {
			pendingDialString = pendingDialString + ";" + dialingOptions;
		}
		// The username joins the absolute millisecond count and a random int with no separator,
		// e.g. 123456 and 789 give "__guest__123456789".
		int currentMillis = Math.abs((int) System.currentTimeMillis());
		int randomPart = GUEST_RANDOM.nextInt(Integer.MAX_VALUE);

		DialStringURI uriCheck = new DialStringURI(pendingDialString);

		if (uriCheck.isValid()) {
			String username = "__guest__" + currentMillis + randomPart;
			// The password is the md5 of the username with a constant string appended, so it
			// follows from the username alone.
			String password = MiroidApplication.md5(username + "GUEST_PASSWORD_SALT");
			// Only the party part is stored as the pending call, while the full dial string is
			// saved for the next visit; authentication then targets the edited server.
			app_.getLineHandler().setPendingCallDialString(editedParty);
			app_.getGuestCallHandler().setLastGuestDialString(pendingDialString);
			app_.performAuthentication(username, password, editedServer);
			loginProgressDialog_.show();
		} else {
			showErrorMsg(getString(R.string.guestcall_invalid_dialstring));
			app_.getLineHandler().setPendingCallDialString(null);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Quit finishes this screen and then shuts down the application; the About dialog is built
		// once and reused on later selections.
		if (item.getItemId() == R.id.menu_login_quit) {
			finish();
			app_.quit(false, "USER_QUIT", "");
		} else if (item.getItemId() == R.id.menu_login_about) {
			if (aboutDialog_ == null) {
				aboutDialog_ = Dialogs.createAboutDialog(app_, this);
			}
			aboutDialog_.show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back ends the whole application, not just this screen.
		finish();
		app_.quit(false, "USER_QUIT", "");
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returning true consumes the editor action, so the keyboard closes and no default action
		// such as moving focus follows; the call is made only by the Call button.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return true;
	}

}
