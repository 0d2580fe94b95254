package com.mellera.miroid;

import org.json.JSONObject;

/**
 * Drives the ringer, the vibrator and the flash while an incoming call or conference is offered.
 */
public class NotificationDevicesHandler implements CoreEventReceiver, CoreResponseReceiver {

	private String TAG;
	private MiroidApplication app_;

	public NotificationDevicesHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_NotificationDevicesHandler";
	}

	public void getNotificationDevices() {
	}

	public void start() {
	}

	public void stop() {
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
	}
}
