package com.mellera.dylogicmmandroid;

import android.app.Application;
import android.view.SurfaceHolder;

import com.mellera.android.utils.CameraInfo;
import com.mellera.softphone.core.VideoLayout;

/**
 * Captures the local video from the device camera (android.hardware.Camera) and previews it on the
 * surface the VideoLayout gives. Created once by MelleraSDK.initSDK.
 */
public class CapturerVideo_Camera {

	private static volatile CapturerVideo_Camera instance_ = null;

	private Application app_;
	private boolean useBackCamera_ = false;

	/**
	 * The new capturer becomes the one returned by getInstance().
	 */
	public CapturerVideo_Camera(Application app) {
		app_ = app;
		instance_ = this;
	}

	public static synchronized CapturerVideo_Camera getInstance() {
		return instance_;
	}

	/**
	 * Same as getInstance() without taking the class lock.
	 */
	public static CapturerVideo_Camera getInstanceNotSynchronized() {
		return instance_;
	}

	/**
	 * The camera used when no other is asked for: CameraInfo.FRONT_CAMERA or
	 * CameraInfo.BACK_CAMERA.
	 */
	public int getMainCameraInfo() {
		return CameraInfo.FRONT_CAMERA;
	}

	public void requestJavaStart() {
	}

	public void requestJavaStop() {
	}

	/**
	 * Sets the preview target; null detaches the preview.
	 */
	public void setPreviewDisplay(SurfaceHolder holder) {
	}

	/**
	 * Adapts the capture to the screen layout and rotation.
	 */
	public void setLayout(VideoLayout.Layout layout, int displayRotation, int naturalOrientation,
			boolean deviceSupportsRotationChange, boolean useCameraSurfaceToShowPiP, boolean isNVidia2Impl) {
	}

	public void setLayout(VideoLayout.Layout layout, int displayRotation, int naturalOrientation,
			boolean deviceSupportsRotationChange, boolean useOpenGL) {
	}

	public synchronized void useBackCamera(boolean useBackCamera) {
		useBackCamera_ = useBackCamera;
	}

	public synchronized boolean usingBackCamera() {
		return useBackCamera_;
	}
}
