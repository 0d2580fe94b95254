/*
 * Callback contract through which the core's answers to commands sent via
 * MiroidApplication.processCommand reach the handlers and activities.
 */
package com.mellera.miroid;

import org.json.JSONObject;

/**
 * Receives the responses of the core. MiroidApplication parses each response once and forwards the
 * command name, its "seqN", its "result" object and the raw JSON text.
 */
public interface CoreResponseReceiver {

	void onResponse(String command, int seqN, JSONObject result, String json);

}
