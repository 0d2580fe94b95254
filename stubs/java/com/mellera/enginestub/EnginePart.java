/*
 * Part of the engine stand-in (see CoreEngine): one area of the engine, with its own state and
 * commands.
 */
package com.mellera.enginestub;

import org.json.JSONException;
import org.json.JSONObject;

abstract class EnginePart {

	protected final CoreEngine engine_;

	EnginePart(CoreEngine engine) {
		engine_ = engine;
	}

	/**
	 * Carries out the command when it is this part's, putting what it answers into result.
	 * Returns false when the command is not this part's.
	 */
	abstract boolean answer(String name, JSONObject params, JSONObject result) throws JSONException;

	/**
	 * The call on the line changed state: type is the callNotification type, call holds
	 * remoteParty, remoteDisplayName, incoming and answered.
	 */
	void onCallState(String type, JSONObject call) throws JSONException {
	}
}
