package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Helper class for handling the audio output selection (i.e. hands-free vs. speakerphone).
 */
public class AudioHandler {

	private static final String TAG = "MelleraSDK.AudioHandler";
	
	private AudioManager audioManager_;
	private BluetoothHandler bluetoothHandler_;
	private Application app_;
	
	private boolean headsetPlugged_ = false;
	
	/**
	 * Constructor for creating a new handler.
	 * 
	 * @param app The global application object.
	 * @param btHandler The bluetooth handler.
	 */
	public AudioHandler(Application app, BluetoothHandler btHandler) {
		app_ = app;
		audioManager_ = (AudioManager) app_.getSystemService(Context.AUDIO_SERVICE);
		bluetoothHandler_ = btHandler;
	}
	
	/**
	 * Called when the BluetoothHandler has either connected or disconnected from the bluetooth device.
	 */
	public void setBluetoothScoStatus(boolean isConnected) {
		// The bluetooth handler gets the new status before the audio routing is synced again.
		bluetoothHandler_.onBluetoothScoStatus(isConnected);
		syncAudio();
	}
	
	public void setHeadsetPlugged(boolean headsetPlugged) {
		headsetPlugged_ = headsetPlugged;
		syncAudio();
	}
	
	public void syncAudio() {
		// Calls from other threads are re-posted to the main thread, so the audio changes happen
		// later there, not before this call returns.
		if (!ApplicationHandler.isMainThread()) {
			ApplicationHandler.runOnMainThread(new Runnable(){
				public void run() {
					syncAudio();
				}
			});
		} else {
			boolean isSpeakerOutputEnabled = audioManager_.isSpeakerphoneOn();
			// A plugged headset or a bluetooth SCO link always turns the speakerphone off; with
			// neither it is always turned on.
			if (headsetPlugged_ || bluetoothHandler_.isScoConnected()) {
				if (isSpeakerOutputEnabled) {
					audioManager_.setSpeakerphoneOn(false);
				}
				Log.i(TAG, "Disabled speakerphone.");
			} else {
				if (!isSpeakerOutputEnabled) {
					audioManager_.setSpeakerphoneOn(true);
				}
				Log.i(TAG, "Enabled speakerphone.");
			}
			
			// audio mode for the acoustic echo cancellation, chosen by the line status
			// An unknown parameter may read as null (as on this host), which means no.
			if ("ec_supported=yes".equalsIgnoreCase(audioManager_.getParameters("ec_supported")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ApplicationHandler applicationHandler = ApplicationHandler.getApplicationHandler();
				// A busy line that is not ringing uses communication mode, a ringing line uses
				// ringtone mode, and a free line returns to normal mode.
				if (!applicationHandler.getLineHandler().isFree()) {
					if (applicationHandler.getLineHandler().getStatus() != LineHandler.LineStatus.INCOMING) {
						if (audioManager_.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
							audioManager_.setMode(AudioManager.MODE_IN_COMMUNICATION);
						}
					} else if (applicationHandler.getLineHandler().getStatus() == LineHandler.LineStatus.INCOMING) {
						if (audioManager_.getMode() != AudioManager.MODE_RINGTONE) {
							audioManager_.setMode(AudioManager.MODE_RINGTONE);	
						}
					}
				} else {
					if (audioManager_.getMode() != AudioManager.MODE_NORMAL) {
						audioManager_.setMode(AudioManager.MODE_NORMAL);
					}
				}
			}
		}
	}
}
