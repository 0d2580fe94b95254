/*
 * Mirrors the core's call history into one HistoryAdapter and sends the history commands through
 * MiroidApplication.processCommand. Only a getHistory answer changes the adapter, which is rebuilt
 * on the main thread. A delete changes nothing locally: the rows change only when a later
 * getHistory answer arrives, such as the one a historyChanged event triggers. The search state
 * follows the same rules as in ContactsHandler and is read again on every sync.
 */
package com.mellera.miroid;

import android.util.Log;

import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.HistoryAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the call history of the core in its HistoryAdapter, which outlives HistoryActivity.
 * The history is asked again (getHistory, with the search string while a search runs) after
 * registration, after invalidateSync and whenever the core tells it changed.
 */
public class HistoryHandler implements CoreEventReceiver, CoreResponseReceiver {

	private String TAG;
	private MiroidApplication app_;
	private HistoryActivity activity_;
	private HistoryAdapter adapter_;
	/**
	 * Changed together in search under this lock; isSearchInprogress_ is true exactly when
	 * lastSearchString_ is non-empty.
	 */
	private boolean isSearchInprogress_ = false;
	private String lastSearchString_ = "";

	public HistoryHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_HistoryHandler";
		// Created once and kept for the handler's life, so the history rows outlive
		// HistoryActivity.
		adapter_ = new HistoryAdapter();
	}

	public synchronized void setActivity(HistoryActivity activity) {
		activity_ = activity;
		adapter_.setContext(activity);
	}

	public HistoryAdapter getAdapter() {
		return adapter_;
	}

	/**
	 * Never null: an unknown id gives an empty entry.
	 */
	public JSONObject getEntry(int id) {
		// The lookup by id is the adapter's; a null from it is turned into an empty object.
		JSONObject entry = adapter_.getEntry(id);
		return (entry != null) ? entry : new JSONObject();
	}

	public void deleteHistory() {
		// deleteHistory takes no parameters, so params is an empty object.
		sendCommand("deleteHistory", new JSONObject());
	}

	public void deleteHistoryEntry(int id) {
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("id", id);
			sendCommand("deleteHistoryEntry", jsonParams);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	/**
	 * Shows only the entries matching searchString; an empty or null string ends the search and
	 * brings the whole history back.
	 */
	public void search(String searchString) {
		synchronized (this) {
			// Trimming makes a blank string end the search: "  5551 " searches "5551", while "  "
			// shows the whole history.
			lastSearchString_ = (searchString != null) ? searchString.trim() : "";
			isSearchInprogress_ = lastSearchString_.length() > 0;
		}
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
	 * The history may be out of date: it is asked again at once when registered, else it comes
	 * with the registration.
	 */
	public void invalidateSync() {
		if (app_.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED) {
			sync();
		}
	}

	private void sync() {
		try {
			JSONObject jsonParams = new JSONObject();
			// Without a running search no "searchString" is sent, so the core returns the whole
			// history.
			if (isSearchInprogress()) {
				jsonParams.put("searchString", getLastSearchString());
			}
			sendCommand("getHistory", jsonParams);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	/**
	 * Catches the JSONException itself, so callers such as deleteHistory need no try block.
	 */
	private void sendCommand(String command, JSONObject jsonParams) {
		try {
			JSONObject json = new JSONObject();
			json.put("command", command);
			json.put("params", jsonParams);
			app_.processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
		// optString gives "" for a missing type, so such a notification is ignored without
		// throwing.
		if ((event.equals("endpointNotification") && details.optString("type").equals("STATUS_REGISTERED"))
				|| event.equals("historyChanged")) {
			sync();
		}
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
		// Only getHistory and the two delete commands, which both start with "deleteHistory", are
		// handled; any other command returns at once.
		if (!command.equals("getHistory") && !command.startsWith("deleteHistory")) {
			return;
		}
		if (result.has("error")) {
			Log.w(TAG, "Failed " + command + ", returned error \"" + result.optString("error") + "\".");
		} else if (command.equals("getHistory")) {
			// A missing "history" array gives null, which the loop guard handles, leaving an empty
			// list.
			final JSONArray history = result.optJSONArray("history");
			app_.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Clearing and then adding rebuilds all rows, and a single
					// notifyDataSetChanged redraws them once.
					adapter_.clear();
					for (int i = 0; history != null && i < history.length(); i++) {
						adapter_.addEntry(history.optJSONObject(i));
					}
					adapter_.notifyDataSetChanged();
				}
			});
		}
	}
}
