/*
 * Holds the guest-login flag in memory and keeps the guest's display name and last dial string in
 * the shared preferences named by SettingsActivity.getConfigureName. LineHandler reads the flag
 * and the name to label guest calls, and to end the session with GUEST_CALL_QUIT_REASON when the
 * call is over. After the restart that follows, lastRestartWasAfterGuestCall and
 * lastRestartErrorMsg read back that reason and its message.
 */
package com.mellera.miroid;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellera.miroid.ui.SettingsActivity;

/**
 * Keeps the state of a guest login: whether the current login is a guest one, the guest's display
 * name and the last dial string a guest call used. The name and the dial string are kept in the
 * preferences, since a guest session ends in a restart back to the guest tab.
 */
public class GuestCallHandler {

	/**
	 * The quit reason of the restart that ends a guest session.
	 */
	public static final String GUEST_CALL_QUIT_REASON = "GUEST_CALL_ENDED";

	private static final String KEY_GUEST_DISPLAY_NAME = "guestcall_display_name";
	private static final String KEY_LAST_GUEST_DIAL_STRING = "guestcall_last_dial_string";

	private String TAG;
	private MiroidApplication app_;
	/**
	 * Kept in memory only, so it starts false again in every new process.
	 */
	private boolean isGuestLogin_ = false;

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
	 * Never null: "" until a name is set.
	 */
	public String getGuestDisplayName() {
		return getPreferences().getString(KEY_GUEST_DISPLAY_NAME, "");
	}

	public void setGuestDisplayName(String name) {
		// null is stored as "", so getGuestDisplayName never returns null; commit writes
		// synchronously before returning.
		getPreferences().edit().putString(KEY_GUEST_DISPLAY_NAME, (name != null) ? name : "").commit();
	}

	/**
	 * Never null: "" until a dial string is set.
	 */
	public String getLastGuestDialString() {
		return getPreferences().getString(KEY_LAST_GUEST_DIAL_STRING, "");
	}

	public void setLastGuestDialString(String dialString) {
		// Same null-to-"" rule as the display name, so getLastGuestDialString never returns null.
		getPreferences().edit().putString(KEY_LAST_GUEST_DIAL_STRING, (dialString != null) ? dialString : "").commit();
	}

	/**
	 * True when the application last quit because a guest call ended, until the next login
	 * clears the quit reason.
	 */
	public boolean lastRestartWasAfterGuestCall() {
		return app_.getLastQuitReason().equals(GUEST_CALL_QUIT_REASON);
	}

	/**
	 * The additional message stored with the last quit reason (MiroidApplication.getLastErrorMsg),
	 * never null.
	 */
	public String lastRestartErrorMsg() {
		return app_.getLastErrorMsg();
	}

	private SharedPreferences getPreferences() {
		// Both keys live in the same preferences file as the settings, opened in MODE_PRIVATE so
		// it is private to this application.
		return app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
	}
}
