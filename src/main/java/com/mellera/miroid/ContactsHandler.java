package com.mellera.miroid;

import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.ContactsAdapter;

import org.json.JSONObject;

/**
 * Keeps the contact list of the core in its ContactsAdapter, which outlives ContactListActivity.
 */
public class ContactsHandler implements CoreEventReceiver, CoreResponseReceiver {

	private String TAG;
	private MiroidApplication app_;
	private ContactListActivity activity_;
	private ContactsAdapter adapter_;

	public ContactsHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_ContactsHandler";
		adapter_ = new ContactsAdapter(app_);
	}

	/**
	 * Returns "" when the contact has no name to show.
	 */
	public static String getDisplayNameFromContact(JSONObject contact) {
		return "";
	}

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
		return new JSONObject();
	}

	/**
	 * Returns null when no contact matches the participant.
	 */
	public synchronized JSONObject getContactByChatParticipant(ChatParticipant participant) {
		return null;
	}

	public void deleteContact(int id) {
	}

	/**
	 * id -1 saves a new contact.
	 */
	public void saveContact(int id, JSONObject contact) {
	}

	public synchronized boolean isSearchInprogress() {
		return false;
	}

	/**
	 * Never null.
	 */
	public synchronized String getLastSearchString() {
		return "";
	}

	public void invalidateSync() {
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
	}
}
