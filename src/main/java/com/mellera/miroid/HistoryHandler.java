package com.mellera.miroid;

import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.HistoryAdapter;

import org.json.JSONObject;

/**
 * Keeps the call history of the core in its HistoryAdapter, which outlives HistoryActivity.
 */
public class HistoryHandler implements CoreEventReceiver, CoreResponseReceiver {

	private String TAG;
	private MiroidApplication app_;
	private HistoryActivity activity_;
	private HistoryAdapter adapter_;

	public HistoryHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_HistoryHandler";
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
		JSONObject entry = adapter_.getEntry(id);
		return (entry != null) ? entry : new JSONObject();
	}

	public void deleteHistory() {
	}

	public void deleteHistoryEntry(int id) {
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
