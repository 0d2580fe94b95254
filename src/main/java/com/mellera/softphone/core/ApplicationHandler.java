/*
 * Holds the SDK's process-wide handlers and its in-call preferences. The constructor publishes
 * itself in a static field and builds the audio handler with its bluetooth handler, then the
 * translations and line handlers against the core. It also registers a headset-plug receiver that
 * forwards the plug state to the audio handler. The preferences live in the file SettingsActivity
 * names, so a PIP position chosen there is read here. A static Handler on the main looper lets
 * runOnMainThread move work onto the UI thread from any thread.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mellera.miroid.ui.SettingsActivity;
import com.mellera.softphone.sdk.MelleraSDK;

/**
 * The SDK side of the application: its line, audio and translations handlers, the in-call
 * preferences and the main thread. Created once by MelleraSDK.initSDK, once the core exists.
 */
public class ApplicationHandler {

	/**
	 * Where the PIP goes when a call starts. The names are those of
	 * VideoLayout.CallLayoutConfiguration, which maps this enum by name.
	 */
	public static enum CallLayoutConfiguration {
		BottomLeft,
		BottomRight,
		UpperLeft,
		UpperRight,
		RememberLast,
		Hidden
	}

	private static final String TAG = "MelleraSDK.ApplicationHandler";
	// The SDK's preferences, kept in the application's preferences file. The PIP position is
	// stored as the settings show it: "Bottom Right", ..., "Remember Last", "Hidden".
	private static final String PREF_PIP_POSITION = "internalMirialsdk_pip_position";
	private static final String PREF_LAST_PIP_POSITION = "internalMirialsdk_last_pip_position";
	private static final String PREF_INCALL_BACKGROUND_COLORS = "internalMirialsdk_incall_background_colors";

	/**
	 * Null until the constructor runs; volatile so other threads see the published instance.
	 */
	private static volatile ApplicationHandler applicationHandler_ = null;
	/**
	 * Static and bound to the main looper, whichever thread first loads the class.
	 */
	private static final Handler mainHandler_ = new Handler(Looper.getMainLooper());

	private Application app_;
	private LineHandler lineHandler_;
	private AudioHandler audioHandler_;
	private CoreTranslationsHandler coreTranslationsHandler_;

	/**
	 * The new handler becomes the one returned by getApplicationHandler(). Its line and
	 * translations handlers register with the core, which must exist.
	 */
	public ApplicationHandler(Application app) {
		app_ = app;
		// Published before the handlers are built, so the BluetoothHandler receiver can reach this
		// instance through getApplicationHandler.
		applicationHandler_ = this;
		audioHandler_ = new AudioHandler(app, new BluetoothHandler(app));
		coreTranslationsHandler_ = new CoreTranslationsHandler(MelleraSDK.getMelleraCoreSDK());
		lineHandler_ = new LineHandler(app, MelleraSDK.getMelleraCoreSDK(), 0);

		// A plugged headset takes the call's audio off the speakerphone.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The "state" extra is nonzero when plugged; a missing extra counts as unplugged.
				audioHandler_.setHeadsetPlugged(intent.getIntExtra("state", 0) != 0);
			}
		}, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	public static ApplicationHandler getApplicationHandler() {
		return applicationHandler_;
	}

	/**
	 * Runs the task at once on the main thread, otherwise posts it there.
	 */
	public static void runOnMainThread(Runnable task) {
		// Running inline on the main thread keeps the caller's order; from any other thread the
		// task runs later, after what is already queued.
		if (isMainThread())
			task.run();
		else
			mainHandler_.post(task);
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public LineHandler getLineHandler() {
		return lineHandler_;
	}

	public AudioHandler getAudioHandler() {
		return audioHandler_;
	}

	public CoreTranslationsHandler getCoreTranslationsHandler() {
		return coreTranslationsHandler_;
	}

	private SharedPreferences getPreferences() {
		return app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
	}

	/**
	 * The PIP position preference as a configuration: "Upper Left" gives UpperLeft. An unknown
	 * value gives BottomRight.
	 */
	public CallLayoutConfiguration getCallLayoutConfiguration() {
		String position = getPreferences().getString(PREF_PIP_POSITION, "Bottom Right");
		try {
			// Removing the spaces maps the stored text to a constant, e.g. "Remember Last" becomes
			// RememberLast; valueOf is case-sensitive, so "bottom right" falls back to
			// BottomRight.
			return CallLayoutConfiguration.valueOf(position.replace(" ", ""));
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unknown PIP position \"" + position + "\", using Bottom Right.");
			return CallLayoutConfiguration.BottomRight;
		}
	}

	/**
	 * The PIP corner saved when the last call closed, null if none.
	 */
	public Rect getLastPIPPositionPreference() {
		String position = getPreferences().getString(PREF_LAST_PIP_POSITION, null);
		// The stored text comes from flattenToString, e.g. "10 20 110 80"; a string that does not
		// match that form also gives null.
		return (position != null) ? Rect.unflattenFromString(position) : null;
	}

	public void setLastPIPPositionPreference(Rect position) {
		// position must not be null; commit writes synchronously.
		getPreferences().edit().putString(PREF_LAST_PIP_POSITION, position.flattenToString()).commit();
	}

	/**
	 * The in-call background as alpha, red, green and blue for the bridge's
	 * setInCallBackgroundColor, stored as "a,r,g,b"; opaque black when none is set.
	 */
	public int[] getInCallBackgroundColorsPreference() {
		// "128, 0, 0, 255" gives {128, 0, 0, 255} because each entry is trimmed; the array has as
		// many entries as the string, and a non-number throws NumberFormatException.
		String[] values = getPreferences().getString(PREF_INCALL_BACKGROUND_COLORS, "255,0,0,0").split(",");
		int[] colors = new int[values.length];
		for (int i = 0; i < values.length; i++)
			colors[i] = Integer.parseInt(values[i].trim());
		return colors;
	}
}
