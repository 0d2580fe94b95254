package com.mellera.softphone.core;

import android.app.Application;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.mellera.softphone.sdk.MelleraSDK;

/**
 * The SDK side of the application: its line, audio and translations handlers, the in-call
 * preferences and the main thread. Created once by MelleraSDK.initSDK.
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

	private static volatile ApplicationHandler applicationHandler_ = null;
	private static final Handler mainHandler_ = new Handler(Looper.getMainLooper());

	private Application app_;
	private LineHandler lineHandler_ = null;
	private AudioHandler audioHandler_;
	private CoreTranslationsHandler coreTranslationsHandler_;
	private Rect lastPIPPosition_ = null;

	/**
	 * The new handler becomes the one returned by getApplicationHandler().
	 */
	public ApplicationHandler(Application app) {
		app_ = app;
		audioHandler_ = new AudioHandler(app, new BluetoothHandler());
		coreTranslationsHandler_ = new CoreTranslationsHandler();
		applicationHandler_ = this;
	}

	public static ApplicationHandler getApplicationHandler() {
		return applicationHandler_;
	}

	/**
	 * Runs the task at once on the main thread, otherwise posts it there.
	 */
	public static void runOnMainThread(Runnable task) {
		if (isMainThread())
			task.run();
		else
			mainHandler_.post(task);
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * The line is created on first use, since it registers with the core, which does not exist yet
	 * when this handler is created.
	 */
	public synchronized LineHandler getLineHandler() {
		if (lineHandler_ == null)
			lineHandler_ = new LineHandler(app_, MelleraSDK.getMelleraCoreSDK(), 0);
		return lineHandler_;
	}

	public AudioHandler getAudioHandler() {
		return audioHandler_;
	}

	public CoreTranslationsHandler getCoreTranslationsHandler() {
		return coreTranslationsHandler_;
	}

	public CallLayoutConfiguration getCallLayoutConfiguration() {
		return CallLayoutConfiguration.BottomRight;
	}

	/**
	 * The PIP corner saved when the last call closed, null if none.
	 */
	public synchronized Rect getLastPIPPositionPreference() {
		return lastPIPPosition_;
	}

	public synchronized void setLastPIPPositionPreference(Rect position) {
		lastPIPPosition_ = position;
	}

	/**
	 * The in-call background as four values for the bridge's setInCallBackgroundColor; empty when
	 * none is set.
	 */
	public int[] getInCallBackgroundColorsPreference() {
		return new int[0];
	}
}
