/*
 * Callback pair for the core's output: one for events the core raises itself and one for answers
 * to commands, each named by its event or command.
 */
package com.mellera.softphone.sdk;

/**
 * Receives what the core sends: events go to every registered listener, a command's response only
 * to the listener whose appID sent it. Both carry the whole message as a JSON string.
 */
public interface MelleraCoreSDKListener {

	void onEvent(String event, String jsonEvent);

	void onResponse(String command, String jsonResponse);
}
