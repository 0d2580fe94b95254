/*
 * Chats part of the engine stand-in (see CoreEngine): the instant-message service,
 * which cannot be had here. sendInstantMsg hands the user's message to each party of "to"
 * ("contact:<id>" for a contact, else the party's address) while instant messages are enabled and
 * no party is NOT_AVAILABLE (a contact's presence is kept by the contacts part). The public methods
 * play the other parties for tests and tries: a party sends a message (instantMsgReceived).
 */
package com.mellera.enginestub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chats extends EnginePart {

	private final Map<String, List<String>> received_ = new HashMap<String, List<String>>();

	Chats(CoreEngine engine) {
		super(engine);
	}

	@Override
	boolean answer(String name, JSONObject params, JSONObject result) throws JSONException {
		if (!name.equals("sendInstantMsg")) {
			return false;
		}
		JSONArray to = params.optJSONArray("to");
		String text = params.optString("text", "");
		if (!isEnabled()) {
			result.put("error", "InstantMsgDisabled");
		} else if (to == null || to.length() == 0) {
			result.put("error", "WrongParameter").put("paramName", "to");
		} else if (text.length() == 0) {
			result.put("error", "WrongParameter").put("paramName", "text");
		} else {
			for (int i = 0; i < to.length(); i++) {
				if ("NOT_AVAILABLE".equals(engine_.getContacts().getPresenceStatus(to.getString(i)))) {
					result.put("error", "NotAvailable").put("paramName", to.getString(i));
					return true;
				}
			}
			for (int i = 0; i < to.length(); i++) {
				getReceived(to.getString(i)).add(text);
			}
		}
		return true;
	}

	private boolean isEnabled() {
		return engine_.getCoreSettings().optBoolean("enableInstantMsg", false);
	}

	/**
	 * The messages the party got from the user, oldest first.
	 */
	public List<String> getReceived(String party) {
		synchronized (engine_) {
			if (!received_.containsKey(party)) {
				received_.put(party, new ArrayList<String>());
			}
			return received_.get(party);
		}
	}

	/**
	 * A party sends the user a message; nothing arrives while instant messages are disabled.
	 */
	public void sendMessage(String from, String displayName, String text) throws JSONException {
		synchronized (engine_) {
			if (isEnabled()) {
				engine_.sendEvent("instantMsgReceived", new JSONObject().put("from", from).put("displayName", displayName).put("text", text));
			}
		}
	}
}
