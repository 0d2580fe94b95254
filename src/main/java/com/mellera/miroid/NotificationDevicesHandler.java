/*
 * Rings for an incoming call with whichever of the ringer, vibrator and flash both the device and
 * the user allow. start reads the stored getNotificationDevices reply, so until that reply arrives
 * devices_ is empty and nothing rings. callNotification events drive start and stop, and started_
 * makes each of them do nothing when repeated.
 */
package com.mellera.miroid;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the ringer, the vibrator and the flash while an incoming call or conference is offered.
 * The core tells which of them the device has (getNotificationDevices); the preferences tell which
 * the user wants.
 */
public class NotificationDevicesHandler implements CoreEventReceiver, CoreResponseReceiver {

	/**
	 * Wait 0 ms, vibrate 1000 ms, pause 1000 ms; with repeat index 1 the on/off pair loops until
	 * cancel.
	 */
	private static final long[] VIBRATION_PATTERN = {0, 1000, 1000};

	private String TAG;
	private MiroidApplication app_;
	/**
	 * Replaced by the whole getNotificationDevices result; optBoolean gives false for any missing
	 * key, so an empty object enables nothing.
	 */
	private JSONObject devices_ = new JSONObject();
	private boolean started_ = false;
	private Ringtone ringtone_;
	private String flashCameraId_;

	public NotificationDevicesHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_NotificationDevicesHandler";
	}

	/**
	 * Asks the core which notification devices the device has.
	 */
	public void getNotificationDevices() {
		try {
			JSONObject json = new JSONObject();
			json.put("command", "getNotificationDevices");
			json.put("params", new JSONObject());
			app_.processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	/**
	 * Starts the devices the device has and the ring preferences enable; a second start while
	 * they run does nothing.
	 */
	public synchronized void start() {
		if (started_) {
			return;
		}
		started_ = true;
		if (devices_.optBoolean("ringer") && app_.isAudioRingEnabled()) {
			ringtone_ = RingtoneManager.getRingtone(app_, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			// getRingtone can return null; then the ringer is skipped and the other devices still
			// start.
			if (ringtone_ != null) {
				ringtone_.play();
			}
		}
		if (devices_.optBoolean("vibrator") && app_.isVibratorRingEnabled()) {
			((Vibrator) app_.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_PATTERN, 1);
		}
		if (devices_.optBoolean("flash") && app_.isFlashRingEnabled()) {
			// optString gives "" when the reply has no "flashCameraId"; the id is kept so stop
			// turns off the same torch.
			flashCameraId_ = devices_.optString("flashCameraId");
			setTorch(true);
		}
	}

	public synchronized void stop() {
		if (!started_) {
			return;
		}
		started_ = false;
		if (ringtone_ != null) {
			ringtone_.stop();
			ringtone_ = null;
		}
		((Vibrator) app_.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
		if (flashCameraId_ != null) {
			setTorch(false);
			flashCameraId_ = null;
		}
	}

	private void setTorch(boolean on) {
		try {
			((CameraManager) app_.getSystemService(Context.CAMERA_SERVICE)).setTorchMode(flashCameraId_, on);
		} catch (CameraAccessException e) {
			// A torch failure is only logged; the ringer and vibrator keep going.
			Log.w(TAG, "Flash not available: " + e.getMessage());
		}
	}

	/**
	 * An incoming call starts the devices; any other state of the call stops them.
	 */
	@Override
	public void onEvent(String event, JSONObject details, String json) {
		if (event.equals("callNotification")) {
			String type = details.optString("type");
			if (type.equals("STATE_INCOMING")) {
				start();
			} else if (type.startsWith("STATE_")) {
				stop();
			}
		}
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
		// An error reply keeps the devices known before.
		if (command.equals("getNotificationDevices") && !result.has("error")) {
			synchronized (this) {
				devices_ = result;
			}
		}
	}
}
