/*
 * Listens for SCO audio state broadcasts and reports connected or not connected to the
 * application's AudioHandler. onBluetoothScoStatus records the state that isScoConnected returns
 * and switches AudioManager's bluetooth SCO routing to match.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Follows the bluetooth SCO audio connection for the AudioHandler: when the link to a bluetooth
 * headset comes up or goes down, the AudioHandler is told, and the call's audio is routed to the
 * link while it is up.
 */
public class BluetoothHandler {

	private static final String TAG = "MelleraSDK.BluetoothHandler";

	private AudioManager audioManager_;
	private boolean scoConnected_ = false;

	public BluetoothHandler(Application app) {
		// The receiver below reaches the AudioHandler through ApplicationHandler, so a broadcast
		// must not arrive before that handler is published.
		audioManager_ = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as an error; error and disconnected both report false.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
				// Connecting is no change: the link is only up once connected.
				if (state != AudioManager.SCO_AUDIO_STATE_CONNECTING)
					ApplicationHandler.getApplicationHandler().getAudioHandler().setBluetoothScoStatus(state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
			}
		}, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}

	/**
	 * Called when the SCO connection to the bluetooth device is made or lost.
	 */
	public void onBluetoothScoStatus(boolean isConnected) {
		Log.i(TAG, "Bluetooth SCO " + (isConnected ? "connected." : "disconnected."));
		// Recorded before routing changes, so isScoConnected matches the last reported state.
		scoConnected_ = isConnected;
		audioManager_.setBluetoothScoOn(isConnected);
	}

	public boolean isScoConnected() {
		return scoConnected_;
	}
}
