/*
 * Holds the two camera-facing constants that CapturerVideo_Camera compares with the facing of each
 * device camera.
 */
package com.mellera.android.utils;

/**
 * Which camera a capturer uses; the values are those of android.hardware.Camera.CameraInfo's
 * CAMERA_FACING_BACK and CAMERA_FACING_FRONT.
 */
public class CameraInfo {
	public static final int BACK_CAMERA = 0;
	public static final int FRONT_CAMERA = 1;
}
