/*
 * Mirrors the core's contact list into one ContactsAdapter and turns the user's contact actions
 * into core commands. The getContacts, addContact, updateContact and deleteContact commands go out
 * as {command, params} objects through MiroidApplication.processCommand. Their answers arrive
 * later in onResponse, where a getContacts result replaces the adapter's rows on the main thread.
 * The search state is guarded by this object's lock and is read again by sync each time it builds
 * a request, so a search stays in force for every later refresh until an empty string ends it.
 */
package com.mellera.miroid;

import android.util.Log;

import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.ContactsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the contact list of the core in its ContactsAdapter, which outlives ContactListActivity.
 * The list is asked again (getContacts, with the search string while a search runs) after
 * registration, after invalidateSync and when the core tells of a contact added, changed or
 * deleted; a new presence is applied to the list in place.
 */
public class ContactsHandler implements CoreEventReceiver, CoreResponseReceiver {

	private String TAG;
	private MiroidApplication app_;
	private ContactListActivity activity_;
	private ContactsAdapter adapter_;
	/**
	 * Changed together in search under this lock; isSearchInprogress_ is true exactly when
	 * lastSearchString_ is non-empty.
	 */
	private boolean isSearchInprogress_ = false;
	private String lastSearchString_ = "";

	public ContactsHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_ContactsHandler";
		// Created once and kept for the handler's whole life, so the rows outlive any activity;
		// setActivity only changes which activity the adapter points at.
		adapter_ = new ContactsAdapter(app_);
	}

	/**
	 * Returns "" when the contact has no name to show.
	 */
	public static String getDisplayNameFromContact(JSONObject contact) {
		// For example name "Eve" and surname "Adams" give "Eve Adams".
		return (contact.optString("name", "") + " " + contact.optString("surname", "")).trim();
	}

	/**
	 * Passes the same activity on to the adapter, so the handler and the adapter always point at
	 * the one currently shown.
	 */
	public synchronized void setActivity(ContactListActivity activity) {
		activity_ = activity;
		adapter_.setActivity(activity);
	}

	public ContactsAdapter getAdapter() {
		return adapter_;
	}

	/**
	 * Never null: an unknown id gives an empty contact.
	 */
	public synchronized JSONObject getContact(int id) {
		// Linear scan over the adapter's rows, comparing each row's item id with id; the first
		// match is returned, so with duplicate ids the earliest row wins.
		for (int i = 0; i < adapter_.getCount(); i++) {
			if (adapter_.getItemId(i) == id) {
				return (JSONObject) adapter_.getItem(i);
			}
		}
		return new JSONObject();
	}

	/**
	 * Returns null when no contact matches the participant.
	 */
	public synchronized JSONObject getContactByChatParticipant(ChatParticipant participant) {
		for (int i = 0; i < adapter_.getCount(); i++) {
			// Each row's id is turned into a participant "contact:<id>", so id 7 gives
			// "contact:7", and it is compared with equals; only participants built in that form
			// can match.
			if (participant.equals(new ChatParticipant("contact:" + adapter_.getItemId(i)))) {
				return (JSONObject) adapter_.getItem(i);
			}
		}
		return null;
	}

	public void deleteContact(int id) {
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("id", id);
			sendCommand("deleteContact", jsonParams);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	/**
	 * id -1 saves a new contact.
	 */
	public void saveContact(int id, JSONObject contact) {
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("contact", contact);
			// -1 sends addContact without an "id"; any other value sends updateContact, and only
			// then is "id" added next to "contact".
			if (id == -1) {
				sendCommand("addContact", jsonParams);
			} else {
				jsonParams.put("id", id);
				sendCommand("updateContact", jsonParams);
			}
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	/**
	 * Shows only the contacts matching searchString; an empty or null string ends the search and
	 * brings the whole list back.
	 */
	public void search(String searchString) {
		synchronized (this) {
			// Trimming first makes a blank string end the search: "  bob " becomes "bob" and a
			// search runs, while "   " becomes "" and the whole list returns.
			lastSearchString_ = (searchString != null) ? searchString.trim() : "";
			isSearchInprogress_ = lastSearchString_.length() > 0;
		}
		// sync runs outside the lock and reads both fields back through the synchronized getters.
		sync();
	}

	public synchronized boolean isSearchInprogress() {
		return isSearchInprogress_;
	}

	/**
	 * Never null.
	 */
	public synchronized String getLastSearchString() {
		return lastSearchString_;
	}

	/**
	 * The list may be out of date: it is asked again at once when registered, else it comes with
	 * the registration.
	 */
	public void invalidateSync() {
		// Before registration nothing is sent, since the STATUS_REGISTERED event in onEvent calls
		// sync anyway.
		if (app_.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED) {
			sync();
		}
	}

	private void sync() {
		try {
			JSONObject jsonParams = new JSONObject();
			// Without a running search no "searchString" key is sent, so the request asks for the
			// whole list.
			if (isSearchInprogress()) {
				jsonParams.put("searchString", getLastSearchString());
			}
			sendCommand("getContacts", jsonParams);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	/**
	 * Builds {"command": command, "params": jsonParams}; onResponse later tells the answers apart
	 * by this command name.
	 */
	private void sendCommand(String command, JSONObject jsonParams) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("command", command);
		json.put("params", jsonParams);
		app_.processCommand(json);
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
		try {
			// getString throws JSONException when "type" is missing, which the catch below logs
			// instead of refreshing.
			if (event.equals("endpointNotification") && details.getString("type").equals("STATUS_REGISTERED")) {
				sync();
			} else if (event.equals("contactsNotification")) {
				String type = details.getString("type");
				// optJSONObject gives null when the event carries no contact; only the presence
				// path uses it.
				final JSONObject contact = details.optJSONObject("contact");
				if (type.equals("PRESENCE_CHANGED")) {
					// The adapter is changed only on the main thread; contact is final so the
					// Runnable can capture it.
					app_.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							adapter_.updateContact(contact);
							adapter_.notifyDataSetChanged();
						}
					});
				} else {
					// The new list says where a contact goes, whether it matches the search, and
					// what the empty list's text says.
					sync();
				}
			}
		} catch (JSONException ex) {
			Log.e(TAG, "Error processing event " + event + ": " + ex.getMessage());
		}
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
		if (result.has("error")) {
			// Errors are logged only for getContacts and commands whose name ends in "Contact"
			// (addContact, updateContact, deleteContact); other commands' errors pass silently.
			if (command.equals("getContacts") || command.endsWith("Contact")) {
				Log.w(TAG, "Failed " + command + ", returned error \"" + result.optString("error") + "\".");
			}
		} else if (command.equals("getContacts")) {
			// A missing "contacts" array gives null, which the loop guard handles, so the list is
			// simply cleared to empty.
			final JSONArray contacts = result.optJSONArray("contacts");
			app_.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Clearing and then adding rebuilds the rows from scratch, and a single
					// notifyDataSetChanged at the end redraws the list once.
					adapter_.clear();
					for (int i = 0; contacts != null && i < contacts.length(); i++) {
						adapter_.addContact(contacts.optJSONObject(i));
					}
					adapter_.notifyDataSetChanged();
				}
			});
		}
	}
}
