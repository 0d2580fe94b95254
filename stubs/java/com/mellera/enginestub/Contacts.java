/*
 * Contacts part of the engine stand-in (see CoreEngine): the user's contact list, kept in memory
 * and sorted by name. It answers getContacts (filtered by a search string), addContact,
 * updateContact and deleteContact, and tells every listener of a change with a
 * contactsNotification (CONTACT_ADDED, CONTACT_UPDATED, CONTACT_DELETED, PRESENCE_CHANGED). The
 * public methods play the outside world: a read-only contact coming from the directory, a
 * contact's presence changing.
 */
package com.mellera.enginestub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts extends EnginePart {

	/** Kept by the engine: a save from the app does not change them. */
	private static final String[] ENGINE_KEYS = {"id", "readOnly", "presenceStatus", "supportsInstantMsg", "isExternalEndpoint", "isIdle"};

	private final List<JSONObject> contacts_ = new ArrayList<JSONObject>();
	private int nextId_ = 1;

	Contacts(CoreEngine engine) {
		super(engine);
	}

	@Override
	boolean answer(String name, JSONObject params, JSONObject result) throws JSONException {
		if (name.equals("getContacts")) {
			String search = params.optString("searchString", "").toLowerCase();
			JSONArray found = new JSONArray();
			for (JSONObject contact : contacts_) {
				String text = contact.optString("name") + " " + contact.optString("surname") + " " + contact.optString("sip_id");
				if (text.toLowerCase().contains(search)) {
					found.put(copy(contact));
				}
			}
			result.put("contacts", found);
		} else if (name.equals("addContact")) {
			JSONObject contact = params.getJSONObject("contact");
			if (!hasRequiredFields(contact, result)) {
				return true;
			}
			add(contact, false);
		} else if (name.equals("updateContact")) {
			JSONObject old = find(params.optInt("id", -1));
			JSONObject contact = params.getJSONObject("contact");
			if (old == null) {
				result.put("error", "WrongParameter").put("paramName", "id");
			} else if (old.optBoolean("readOnly")) {
				result.put("error", "ReadOnly");
			} else if (hasRequiredFields(contact, result)) {
				for (String key : ENGINE_KEYS) {
					contact.put(key, old.get(key));
				}
				contacts_.set(contacts_.indexOf(old), contact);
				sort();
				notifyChange("CONTACT_UPDATED", contact);
			}
		} else if (name.equals("deleteContact")) {
			JSONObject old = find(params.optInt("id", -1));
			if (old == null) {
				result.put("error", "WrongParameter").put("paramName", "id");
			} else if (old.optBoolean("readOnly")) {
				result.put("error", "ReadOnly");
			} else {
				contacts_.remove(old);
				notifyChange("CONTACT_DELETED", old);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * A contact of the directory reaches the user's list; the user cannot change or delete it.
	 * Returns its id.
	 */
	public int addFromDirectory(String name, String sipId) throws JSONException {
		synchronized (engine_) {
			return add(new JSONObject().put("name", name).put("sip_id", sipId), true);
		}
	}

	/**
	 * The contacts with sipId publish a new presence: the keys of presence (presenceStatus
	 * UNKNOWN, AVAILABLE or NOT_AVAILABLE, supportsInstantMsg, isExternalEndpoint, isIdle) replace
	 * theirs.
	 */
	public void changePresence(String sipId, JSONObject presence) throws JSONException {
		synchronized (engine_) {
			for (JSONObject contact : contacts_) {
				if (contact.optString("sip_id").equalsIgnoreCase(sipId)) {
					Iterator<String> keys = presence.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						contact.put(key, presence.get(key));
					}
					notifyChange("PRESENCE_CHANGED", contact);
				}
			}
		}
	}

	/**
	 * The presenceStatus of the contact a party "contact:<id>" names; null for any other party.
	 */
	String getPresenceStatus(String party) {
		for (JSONObject contact : contacts_) {
			if (party.equals("contact:" + contact.optInt("id"))) {
				return contact.optString("presenceStatus");
			}
		}
		return null;
	}

	private int add(JSONObject contact, boolean readOnly) throws JSONException {
		int id = nextId_++;
		contact.put("id", id).put("readOnly", readOnly).put("presenceStatus", "UNKNOWN")
				.put("supportsInstantMsg", false).put("isExternalEndpoint", false).put("isIdle", false);
		contacts_.add(contact);
		sort();
		notifyChange("CONTACT_ADDED", contact);
		return id;
	}

	private static boolean hasRequiredFields(JSONObject contact, JSONObject result) throws JSONException {
		for (String key : new String[] {"name", "sip_id"}) {
			if (contact.optString(key).trim().length() == 0) {
				result.put("error", "WrongParameter").put("paramName", key);
				return false;
			}
		}
		return true;
	}

	private JSONObject find(int id) {
		for (JSONObject contact : contacts_) {
			if (contact.optInt("id") == id) {
				return contact;
			}
		}
		return null;
	}

	private void sort() {
		Collections.sort(contacts_, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return (a.optString("name") + " " + a.optString("surname"))
						.compareToIgnoreCase(b.optString("name") + " " + b.optString("surname"));
			}
		});
	}

	private void notifyChange(String type, JSONObject contact) throws JSONException {
		engine_.sendEvent("contactsNotification", new JSONObject().put("type", type).put("contact", copy(contact)));
	}

	private static JSONObject copy(JSONObject json) throws JSONException {
		return new JSONObject(json.toString());
	}
}
