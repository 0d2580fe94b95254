/*
 * Counts the device's cameras, guarding against platforms without the counting call and against
 * camera service failures.
 */
package com.mellera.android.utils;

import android.hardware.Camera;
import android.os.Build;

public class CameraUtils {
	/**
	 * The number of cameras on the device, -1 when it cannot be known (before API 9, or when the
	 * camera service fails).
	 */
	public static int getNumberOfCameras() {
		// Camera.getNumberOfCameras exists only from API 9, so older platforms never reach it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return -1;
		try {
			return Camera.getNumberOfCameras();
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
