/*
 * Shows the contact list through the adapter held by the ContactsHandler, starts a call when a row
 * is tapped, and opens a per-contact action dialog on long press. onCreate registers the activity
 * with both the handler and the application, and onDestroy removes those links again. The
 * lifecycle callbacks keep a foreground flag that other code reads through isForeground. Responses
 * to "getContacts" change only the empty-list message, and they do so through runOnUiThread.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.android.utils.MenuListAdapter;
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListActivity extends ListActivity implements AdapterView.OnItemLongClickListener, CoreResponseReceiver {
	private final String TAG = "Miroid.ContactListActivity";
	
	/**
	 * True from onStart or onResume until onPause or onStop, so it turns false as soon as the
	 * activity is paused, even while it may still be partly visible.
	 */
	private boolean isForeground_ = false;
	private ContactsHandler handler_;
	private TextView emptyText_;
	private ListView listView_;
	private MiroidApplication app_;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.contactlist);

		emptyText_ = (TextView) findViewById(R.id.contactlist_text_empty_list);

		listView_ = getListView(); 
		listView_.setOnItemLongClickListener(this);
		// The ListView shows this view only while the adapter's count is zero, and emptyText_
		// inside it carries the message.
		listView_.setEmptyView(findViewById(R.id.contactlist_scroll_empty_list));
		registerForContextMenu(listView_);

		app_ = MiroidApplication.getInstance();
		handler_ = app_.getContactsHandler();
		handler_.setActivity(this);
		
		// The adapter is taken from the handler rather than created here, so the instance the
		// handler fills is the one on screen.
		setListAdapter(handler_.getAdapter());

		// set current activity in the overall application
		MiroidApplication.getInstance().setContactListActivity(this);
		
		// If a search is already running when the activity is created, the search-specific empty
		// message is shown at once instead of waiting for the next getContacts response.
		if ( handler_.isSearchInprogress() )
			emptyText_.setText(String.format(getString(R.string.contactlist_empty_search), handler_.getLastSearchString()));

		
		// While this activity has focus, the hardware volume keys change the ringer volume.
		setVolumeControlStream(AudioManager.STREAM_RING);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		isForeground_ = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground_ = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground_ = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isForeground_ = false;
	}

	@Override
	public void onDestroy() {
		// The handler's link is cleared only when the application still points at this instance,
		// so a newer instance that registered itself in its own onCreate keeps its handler link.
		super.onDestroy();

		// remove current activity in the overall application
		if (MiroidApplication.getInstance().getContactListActivity() == this)
			handler_.setActivity(null);
		MiroidApplication.getInstance().setContactListActivity(null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);

		// adds the correct contact to the call manager in order to start a call
		JSONObject contact = handler_.getContact((int) id);
		// The id is the value from ContactsAdapter.getItemId, meaning the contact's JSON "id" and
		// not the row position, or -1 when that field could not be read.
		if (contact != null) {
			String dialString = contact.optString("sip_id");
			// optString returns "" when "sip_id" is missing, so a contact without a SIP id is
			// ignored.
			if (dialString.length() > 0) {
				ConferencesHandler conferencesHandler = app_.getConferencesHandler();

				// While a conference is connected, a tap adds the contact only if call escalation
				// is enabled; otherwise the tap does nothing.
				if (!conferencesHandler.isConferenceConnected() || conferencesHandler.isCallEscalationEnabled())
					conferencesHandler.addPartecipant(dialString, ContactsHandler.getDisplayNameFromContact(contact));
			}
		}

	}

	/**
	 * Returns whether the activity is currently in foreground
	 * @return
	 */
	public boolean isForeground() {
		return isForeground_;
	}

	/**
	 * Handles the "add contact" menu item when it has been pressed by user
	 * @param item
	 * @return
	 */
	public boolean handleMenuContactListAdd(MenuItem item) {
		boolean isHandled = false;

		// all events on options menu of the Contact List Activity can be matched and managed here
		if (item.getItemId() == R.id.menu_contactlist_add) {
			// Any other menu item id returns false, which leaves the item for other code to
			// handle.
			Intent intent = new Intent(this, EditContactActivity.class);
			startActivity(intent);
			isHandled = true;
		}
		return isHandled;
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, final long id) {

		try {

			final JSONObject contact = handler_.getContact((int) id);

			// getBoolean throws when "readOnly" is missing, and the catch below then returns
			// false, so no dialog is shown.
			final boolean readOnly = contact.getBoolean("readOnly");
			// A missing presence status counts as "UNKNOWN", so the chat entry is enabled only for
			// contacts marked AVAILABLE that also support instant messages.
			final boolean isAvailable = contact.optString("presenceStatus", "UNKNOWN").equals("AVAILABLE");
			final boolean supportIM = contact.optBoolean("supportsInstantMsg", false);

			// build menu entries which will be processed in the callback: cannot put logic here
			final MenuListAdapter listAdapter = new MenuListAdapter(this);
			listAdapter.add(listAdapter. new MenuItemListAdapter(getString(R.string.contactlist_row_menu_call),true));
			listAdapter.add(listAdapter. new MenuItemListAdapter(getString(R.string.contactlist_row_menu_copy), true));
			if (app_.isChatEnabled())
				listAdapter.add(listAdapter. new MenuItemListAdapter(getString(R.string.contactlist_row_menu_chat), supportIM && isAvailable));

			// Read-only contacts get a View entry instead of Edit and Delete, and View opens the
			// same edit screen.
			if (readOnly)
				listAdapter.add(listAdapter. new MenuItemListAdapter(getString(R.string.contactlist_row_menu_view),true));
			else {
				listAdapter.add(listAdapter. new MenuItemListAdapter(getString(R.string.contactlist_row_menu_edit), true));
				listAdapter.add(listAdapter. new MenuItemListAdapter(getString(R.string.contactlist_row_menu_delete), true));
			}

			// A contact with id 42 is addressed in chat as "contact:42".
			final String contactUri = "contact:" + contact.optString("id", "");
			final String sipUri = contact.optString("sip_id", "");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(sipUri);
			builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// gets clicked item and compare its title
					MenuListAdapter.MenuItemListAdapter menuItem = (MenuListAdapter.MenuItemListAdapter) listAdapter.getItem(item);
					// The chosen entry is found by its label, not by its index, because the chat,
					// view, edit and delete entries change the list's positions.
					if (menuItem.name.equals(getString(R.string.contactlist_row_menu_call))) {
						if (sipUri.length() > 0) {
	            			app_.getConferencesHandler().addPartecipant(sipUri, ContactsHandler.getDisplayNameFromContact(contact));
	            		}
					} else {
						if (menuItem.name.equals(getString(R.string.contactlist_row_menu_copy))) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(sipUri);

						} else if (menuItem.name.equals(getString(R.string.contactlist_row_menu_chat))) {
							app_.getChatsHandler().startChatWith(new ChatParticipant(contactUri));
							app_.showChatMessage(contactUri);

						} else if (menuItem.name.equals(getString(R.string.contactlist_row_menu_edit)) || 
								menuItem.name.equals(getString(R.string.contactlist_row_menu_view))) {
							
							// start edit activity
							Intent intent = new Intent(ContactListActivity.this, EditContactActivity.class);
							// The contact goes to EditContactActivity as JSON text under
							// "contact", the same key the edit icon in ContactsAdapter uses.
							intent.putExtra("contact", contact.toString());
							startActivity(intent);

						} else if (menuItem.name.equals(getString(R.string.contactlist_row_menu_delete))) {
							// The id captured from the long-pressed row is used, not the dialog
							// item index.
							handler_.deleteContact((int) id);
						}
						
						
					}

					
				}

			});

			AlertDialog alert = builder.create();
			alert.show();

			// Returning true consumes the long press, so onListItemClick does not also start a
			// call.
			return true;
			
		} catch (JSONException ex) {
			Log.e(TAG, "Error occurred handling long press event:" + ex.getMessage());
			return false;
		}

	}
	
	@Override
	public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
		
		// During a search, only an empty or missing "contacts" array changes the text, to the
		// no-results message. Outside a search, every getContacts response clears the text.
		if ( handler_.isSearchInprogress() && command.equals("getContacts") ) {
			// check if empty list
			
			JSONArray contacts = jsonResult.optJSONArray("contacts");
			if ( contacts == null || contacts.length() == 0 ) {
				
				runOnUiThread(new Runnable() {
		
					@Override
					public void run() {
						emptyText_.setText(String.format(getString(R.string.contactlist_empty_search), handler_.getLastSearchString()));
					}
					
				});
				
			}
			
		} else if ( command.equals("getContacts")) {

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					emptyText_.setText("");
				}
				
			});
		}
		

	}
}
