/*
 * Tracks one endpoint's registration state from endpointNotification events and mirrors it into
 * the notification bar. Other code reads getRegisterStatus to decide whether to ask the core at
 * once, as ContactsHandler.invalidateSync and MainActivity's call button do.
 */
package com.mellera.miroid;

import android.util.Log;

import com.mellera.miroid.ui.RegisterNotifier;

import org.json.JSONObject;

/**
 * Follows the registration of one endpoint type ("sip") from the core's endpointNotification
 * events, and shows it in the notification bar through a RegisterNotifier.
 */
public class EndpointHandler implements CoreEventReceiver, CoreResponseReceiver {

	/**
	 * The notification types are these names prefixed with "STATUS_"; any other type is ERROR.
	 */
	public static enum EndpointStatus {
		NOT_REGISTERED,
		REGISTERING,
		REGISTERED,
		ERROR,
		OK_NO_GK,
	}

	private String TAG;
	private MiroidApplication app_;
	private String type_;
	/**
	 * NOT_REGISTERED until the first matching notification; written under this lock in onEvent.
	 */
	private EndpointStatus status_ = EndpointStatus.NOT_REGISTERED;
	private RegisterNotifier registerNotifier_;

	public EndpointHandler(MiroidApplication app, String type) {
		app_ = app;
		type_ = type;
		TAG = app_.getProductName() + "_EndpointHandler";
		registerNotifier_ = new RegisterNotifier(app_);
	}

	public synchronized EndpointStatus getRegisterStatus() {
		return status_;
	}

	public void stop() {
		registerNotifier_.clear();
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
		// An event without "endpointType" is taken as this handler's own type, so it applies.
		if (event.equals("endpointNotification") && details.optString("endpointType", type_).equals(type_)) {
			EndpointStatus status;
			try {
				// For example "STATUS_REGISTERING" gives REGISTERING; an unknown or missing type
				// makes valueOf throw, which falls to ERROR.
				status = EndpointStatus.valueOf(details.optString("type").replaceFirst("^STATUS_", ""));
			} catch (IllegalArgumentException e) {
				status = EndpointStatus.ERROR;
			}
			Log.i(TAG, "Endpoint " + type_ + " is " + status + ".");
			synchronized (this) {
				status_ = status;
			}
			// Maps by name, so RegisterNotifier.RegisterStatus needs a constant for every
			// EndpointStatus name, or valueOf throws here.
			registerNotifier_.notify(RegisterNotifier.RegisterStatus.valueOf(status.name()));
		}
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
	}
}
