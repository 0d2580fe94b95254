package com.mellera.miroid;

import org.json.JSONObject;

/**
 * Follows the registration of one endpoint type ("sip") from the core's endpointNotification
 * events.
 */
public class EndpointHandler implements CoreEventReceiver, CoreResponseReceiver {

	public static enum EndpointStatus {
		NOT_REGISTERED,
		REGISTERED,
	}

	private String TAG;
	private MiroidApplication app_;
	private String type_;
	private EndpointStatus status_ = EndpointStatus.NOT_REGISTERED;

	public EndpointHandler(MiroidApplication app, String type) {
		app_ = app;
		type_ = type;
		TAG = app_.getProductName() + "_EndpointHandler";
	}

	public synchronized EndpointStatus getRegisterStatus() {
		return status_;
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
