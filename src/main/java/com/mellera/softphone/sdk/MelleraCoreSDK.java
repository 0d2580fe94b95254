/*
 * The application's handle on the core: it registers listeners for the core's output, starts the
 * core and passes commands as JSON strings.
 */
package com.mellera.softphone.sdk;

/**
 * The core as the application sees it: JSON commands in, events and responses out through the
 * registered listeners.
 */
public interface MelleraCoreSDK {

	void processCommand(String jsonCommand);

	/**
	 * Returns the listener's id, sent as "appID" with each of its commands.
	 */
	int registerListener(MelleraCoreSDKListener listener);

	boolean start();
}
