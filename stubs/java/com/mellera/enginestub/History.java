/*
 * History part of the engine stand-in (see CoreEngine): the call history, kept in memory, newest
 * first. An entry is made when a call on the line ends: outgoing, incoming, or missed when an
 * incoming call ended unanswered; is_guest when the remote party is a guest. It answers
 * getHistory (filtered by a search string), deleteHistoryEntry and deleteHistory, and sends
 * historyChanged whenever the history changes.
 */
package com.mellera.enginestub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends EnginePart {

	private static final String GUEST_PREFIX = "__guest__";

	private final List<JSONObject> entries_ = new ArrayList<JSONObject>();
	private int nextId_ = 1;

	History(CoreEngine engine) {
		super(engine);
	}

	@Override
	boolean answer(String name, JSONObject params, JSONObject result) throws JSONException {
		if (name.equals("getHistory")) {
			String search = params.optString("searchString", "").toLowerCase();
			JSONArray found = new JSONArray();
			for (JSONObject entry : entries_) {
				String text = entry.getString("remote_party") + " " + entry.getString("remote_display_string");
				if (text.toLowerCase().contains(search)) {
					found.put(new JSONObject(entry.toString()));
				}
			}
			result.put("history", found);
		} else if (name.equals("deleteHistoryEntry")) {
			JSONObject entry = null;
			for (JSONObject e : entries_) {
				if (e.getInt("id") == params.optInt("id", -1)) {
					entry = e;
				}
			}
			if (entry == null) {
				result.put("error", "WrongParameter").put("paramName", "id");
			} else {
				entries_.remove(entry);
				engine_.sendEvent("historyChanged", new JSONObject());
			}
		} else if (name.equals("deleteHistory")) {
			entries_.clear();
			engine_.sendEvent("historyChanged", new JSONObject());
		} else {
			return false;
		}
		return true;
	}

	@Override
	void onCallState(String type, JSONObject call) throws JSONException {
		if (!type.equals("STATE_TERMINATED")) {
			return;
		}
		String remoteParty = call.optString("remoteParty", "");
		String callType = !call.optBoolean("incoming") ? "outgoing" : call.optBoolean("answered") ? "incoming" : "missed";
		entries_.add(0, new JSONObject().put("id", nextId_++).put("remote_party", remoteParty)
				.put("remote_display_string", call.optString("remoteDisplayName", ""))
				.put("end_date", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()))
				.put("call_type", callType).put("is_guest", remoteParty.contains(GUEST_PREFIX)));
		engine_.sendEvent("historyChanged", new JSONObject());
	}
}
