/*
 * Static entry point that checks the device's ABIs and creates the single native core. initSDK
 * must succeed before getMelleraCoreSDK returns anything but null. The application, video composer
 * and camera bridges are created once, right after the core.
 */
package com.mellera.softphone.sdk;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.MelleraCoreJNI;

import java.util.Arrays;
import java.util.List;

/**
 * Entry point of the SDK: checks the CPU, creates the native core and the SDK's own handlers.
 */
public class MelleraSDK {

	private static final String TAG = "MelleraSDK";

	/**
	 * The ABIs the native core is built for.
	 */
	private static final List<String> SUPPORTED_ABIS = Arrays.asList("armeabi-v7a", "arm64-v8a", "x86", "x86_64");

	private static MelleraCoreJNI core_;

	/**
	 * True when one of the device's ABIs is one the native core is built for.
	 */
	public static boolean isSupportedCPU() {
		// Build.SUPPORTED_ABIS lists every ABI the device runs, and one match is enough; for
		// example, an arm64 device passes on arm64-v8a alone.
		for (String abi : Build.SUPPORTED_ABIS) {
			if (SUPPORTED_ABIS.contains(abi)) {
				return true;
			}
		}
		Log.e(TAG, "Unsupported CPU, ABIs " + Arrays.toString(Build.SUPPORTED_ABIS) + ".");
		return false;
	}

	/**
	 * Creates the core and runs its native initialization, then the SDK side. Returns false when the
	 * native core cannot be loaded. A second call after a success does nothing.
	 */
	public static synchronized boolean initSDK(Application application) {
		// Because this null check runs under the class lock, two threads calling at once cannot
		// create two cores.
		if (core_ == null) {
			MelleraCoreJNI core = new MelleraCoreJNI(application);
			if (!core.startNativeInitialization()) {
				return false;
			}
			// core_ is set only after native initialization succeeds, so a failed call leaves it
			// null and a later call tries again with a new core.
			core_ = core;
			new ApplicationHandler(application);
			new VideoComposerBridge(application);
			new CapturerVideo_Camera(application);
		}
		return true;
	}

	public static MelleraCoreSDK getMelleraCoreSDK() {
		// Null until initSDK has succeeded.
		return core_;
	}
}
