/*
 * Registers with the core as a listener and keeps its translations table. When the core reports
 * initCompleted, it sends a getCoreTranslations command tagged with its listener id and a sequence
 * number. The response replaces the whole table, which lookups then read. Until that response
 * arrives, every lookup gives "".
 */
package com.mellera.softphone.core;

import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texts the application gives the core with setCoreTranslations, for the in-call screen. They
 * are asked of the core (getCoreTranslations) once its initialization is completed, after the
 * application has set them.
 */
public class CoreTranslationsHandler implements MelleraCoreSDKListener {

	private static final String TAG = "MelleraSDK.CoreTranslationsHandler";

	private MelleraCoreSDK core_;
	private int appID_;
	private int seqNum_ = 0;
	/**
	 * Replaced as a whole object rather than edited, so readers on any thread see either the old
	 * table or the new one.
	 */
	private volatile JSONObject translations_ = new JSONObject();

	public CoreTranslationsHandler(MelleraCoreSDK core) {
		core_ = core;
		// The id the core gives this listener, sent as appID in every command.
		appID_ = core_.registerListener(this);
	}

	/**
	 * Returns the text for the given key, "" when there is none.
	 */
	public String getStringFromCoreTranslations(String key) {
		return translations_.optString(key, "");
	}

	@Override
	public void onEvent(String eventName, String eventJSON) {
		try {
			// Other events are ignored; an event without a "details" object throws and is logged.
			if (eventName.equals("applicationNotification")
					&& new JSONObject(eventJSON).getJSONObject("details").optString("notification").equals("initCompleted")) {
				JSONObject jsonCmd = new JSONObject();
				jsonCmd.put("command", "getCoreTranslations");
				jsonCmd.put("params", new JSONObject());
				jsonCmd.put("appID", appID_);
				// Post-increment, so the first command carries seqN 0 and the next 1.
				jsonCmd.put("seqN", seqNum_++);
				core_.processCommand(jsonCmd.toString());
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}

	@Override
	public void onResponse(String commandName, String responseJSON) {
		try {
			// Every response passes here; one without a "result" object is logged and leaves the
			// table unchanged.
			JSONObject result = new JSONObject(responseJSON).getJSONObject("result");
			// A result without "translations" also keeps the current table.
			if (commandName.equals("getCoreTranslations") && result.has("translations"))
				translations_ = result.getJSONObject("translations");
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
}
