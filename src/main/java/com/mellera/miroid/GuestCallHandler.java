package com.mellera.miroid;

/**
 * Keeps the state of a guest login: whether the current login is a guest one, the guest's display
 * name and the last dial string a guest call used.
 */
public class GuestCallHandler {

	private String TAG;
	private MiroidApplication app_;
	private boolean isGuestLogin_ = false;
	private String guestDisplayName_ = "";
	private String lastGuestDialString_ = "";
	private boolean lastRestartWasAfterGuestCall_ = false;

	public GuestCallHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_GuestCallHandler";
	}

	public synchronized boolean isGuestLogin() {
		return isGuestLogin_;
	}

	public synchronized void setGuestLogin(boolean isGuestLogin) {
		isGuestLogin_ = isGuestLogin;
	}

	/**
	 * Never null: a null name is kept as "".
	 */
	public synchronized String getGuestDisplayName() {
		return guestDisplayName_;
	}

	public synchronized void setGuestDisplayName(String name) {
		guestDisplayName_ = (name != null) ? name : "";
	}

	/**
	 * Never null: a null dial string is kept as "".
	 */
	public synchronized String getLastGuestDialString() {
		return lastGuestDialString_;
	}

	public synchronized void setLastGuestDialString(String dialString) {
		lastGuestDialString_ = (dialString != null) ? dialString : "";
	}

	public synchronized boolean lastRestartWasAfterGuestCall() {
		return lastRestartWasAfterGuestCall_;
	}

	/**
	 * The additional message stored with the last quit reason (MiroidApplication.getLastErrorMsg),
	 * never null.
	 */
	public String lastRestartErrorMsg() {
		return app_.getLastErrorMsg();
	}
}
