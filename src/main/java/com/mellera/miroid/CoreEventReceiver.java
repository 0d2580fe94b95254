/*
 * Callback contract through which MiroidApplication hands each core event to the handlers and
 * activities.
 */
package com.mellera.miroid;

import org.json.JSONObject;

/**
 * Receives the events of the core. MiroidApplication parses each event once and forwards its name,
 * its "details" object and the raw JSON text.
 */
public interface CoreEventReceiver {

	void onEvent(String event, JSONObject details, String json);

}
