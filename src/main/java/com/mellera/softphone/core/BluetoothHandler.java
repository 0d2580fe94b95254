package com.mellera.softphone.core;

/**
 * Follows the bluetooth SCO audio connection for the AudioHandler.
 */
public class BluetoothHandler {

	/**
	 * Called when the SCO connection to the bluetooth device is made or lost.
	 */
	public void onBluetoothScoStatus(boolean isConnected) {
	}
}
