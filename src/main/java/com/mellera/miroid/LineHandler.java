package com.mellera.miroid;

import org.json.JSONObject;

/**
 * The application's call line. It sends its commands through MiroidApplication.processCommand and
 * is fed by the application's onEvent/onResponse. It does not extend
 * com.mellera.softphone.core.LineHandler, which registers with the core in its constructor, before
 * the core exists.
 */
public class LineHandler implements CoreEventReceiver, CoreResponseReceiver {

	public static enum LineStatus {
		FREE,
		INCOMING,
		CONNECTED,
	}

	private String TAG;
	private MiroidApplication app_;
	private int lineNum_;
	private LineStatus status_ = LineStatus.FREE;
	private String lastCaller_ = "";
	private String redirectDestination_;
	private String redirectCtx_;
	private String pendingCallDialString_;

	public LineHandler(MiroidApplication app, int lineNum) {
		app_ = app;
		lineNum_ = lineNum;
		TAG = app_.getProductName() + "_LineHandler";
	}

	public synchronized LineStatus getStatus() {
		return status_;
	}

	public synchronized boolean isFree() {
		return status_ == LineStatus.FREE;
	}

	public void makeCall(String dialString, String redirectCtx, String callerDisplayName) {
	}

	/**
	 * Calls dialString once the current call is gone.
	 */
	public void postMakeCall(String dialString) {
	}

	public void answerCall() {
	}

	public void dropCall(boolean busy) {
	}

	public void setCallOnHold(boolean onHold) {
	}

	/**
	 * Never null: "" until a caller is known.
	 */
	public synchronized String getLastCaller() {
		return lastCaller_;
	}

	public synchronized void setRedirectDestination(String destination) {
		redirectDestination_ = destination;
	}

	public synchronized void setRedirectCtx(String ctx) {
		redirectCtx_ = ctx;
	}

	/**
	 * null clears the pending call.
	 */
	public synchronized void setPendingCallDialString(String dialString) {
		pendingCallDialString_ = dialString;
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
	}
}
