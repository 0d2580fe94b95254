/*
 * Drives one device camera for the local video: requestJavaStart picks and opens a camera, points
 * its preview at the stored surface and starts it, and requestJavaStop stops and releases it. The
 * preview surface, display rotation and back/front choice are stored for the next start and also
 * applied at once to a running camera, the camera switch by a stop and restart. All changes run
 * under the instance lock, and the static accessors return the object constructed last.
 */
package com.mellera.dylogicmmandroid;

import android.app.Application;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.mellera.android.utils.CameraInfo;
import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.VideoLayout;

/**
 * Captures the local video from the device camera (android.hardware.Camera) and previews it on the
 * surface the VideoLayout gives. Created once by MelleraSDK.initSDK.
 */
public class CapturerVideo_Camera {

	private static final String TAG = "MelleraSDK.CapturerVideo_Camera";

	/**
	 * Written by the constructor; volatile so the unsynchronized accessor sees the latest object.
	 */
	private static volatile CapturerVideo_Camera instance_ = null;

	private Application app_;
	private boolean useBackCamera_ = false;
	private Camera camera_ = null;
	/**
	 * Set only after a successful open, before getDisplayOrientation reads it; kept after a stop
	 * for the stop log.
	 */
	private int cameraId_ = -1;
	private SurfaceHolder previewDisplay_ = null;
	private int displayRotation_ = 0;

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
	 * The camera used when no other is asked for: CameraInfo.FRONT_CAMERA when the device has
	 * one, else CameraInfo.BACK_CAMERA.
	 */
	public int getMainCameraInfo() {
		return (findCamera(CameraInfo.FRONT_CAMERA) >= 0) ? CameraInfo.FRONT_CAMERA : CameraInfo.BACK_CAMERA;
	}

	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Returns the lowest id with that facing; with no cameras the loop never runs and the
		// result is -1.
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing)
				return id;
		}
		return -1;
	}

	/**
	 * Opens the back or front camera as asked (the main one when the device has no such camera)
	 * and starts its preview. A camera that cannot be opened is told to the user.
	 */
	public synchronized void requestJavaStart() {
		if (camera_ != null)
			return;
		// Example: the back camera is asked for on a device with only a front one, so findCamera
		// gives -1 and the main camera, the front one, is used instead.
		int id = findCamera(useBackCamera_ ? CameraInfo.BACK_CAMERA : CameraInfo.FRONT_CAMERA);
		if (id < 0)
			id = findCamera(getMainCameraInfo());
		try {
			// Throwing here sends the no-camera case through the same log, cleanup and toast as an
			// open failure.
			if (id < 0)
				throw new RuntimeException("the device has no camera");
			camera_ = Camera.open(id);
			cameraId_ = id;
			camera_.setDisplayOrientation(getDisplayOrientation());
			camera_.setPreviewDisplay(previewDisplay_);
			camera_.startPreview();
			Log.i(TAG, "Camera " + id + " started.");
		} catch (Exception e) {
			Log.e(TAG, "Camera " + id + " cannot be started: " + e.getMessage());
			// Releases a camera that opened but then failed to set its orientation or preview;
			// after a failed open camera_ is still null and this does nothing.
			requestJavaStop();
			// The toast goes through ApplicationHandler.runOnMainThread, so it is shown from the
			// main thread whatever thread called this method.
			ApplicationHandler.runOnMainThread(new Runnable() {
				public void run() {
					Toast.makeText(app_, ApplicationHandler.getApplicationHandler().getCoreTranslationsHandler()
							.getStringFromCoreTranslations("ANDROID_CAMERA_ERROR_NOT_AVAILABLE"), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public synchronized void requestJavaStop() {
		if (camera_ != null) {
			camera_.stopPreview();
			camera_.release();
			camera_ = null;
			Log.i(TAG, "Camera " + cameraId_ + " stopped.");
		}
	}

	/**
	 * Sets the preview target; null detaches the preview.
	 */
	public synchronized void setPreviewDisplay(SurfaceHolder holder) {
		previewDisplay_ = holder;
		if (camera_ != null) {
			try {
				camera_.setPreviewDisplay(holder);
			} catch (Exception e) {
				Log.e(TAG, "Cannot set the preview display: " + e.getMessage());
			}
		}
	}

	/**
	 * Adapts the capture to the screen layout and rotation: the preview turns with the display.
	 */
	public void setLayout(VideoLayout.Layout layout, int displayRotation, int naturalOrientation,
			boolean deviceSupportsRotationChange, boolean useCameraSurfaceToShowPiP, boolean isNVidia2Impl) {
		setLayout(layout, displayRotation, naturalOrientation, deviceSupportsRotationChange, !useCameraSurfaceToShowPiP);
	}

	public synchronized void setLayout(VideoLayout.Layout layout, int displayRotation, int naturalOrientation,
			boolean deviceSupportsRotationChange, boolean useOpenGL) {
		displayRotation_ = displayRotation;
		if (camera_ != null)
			camera_.setDisplayOrientation(getDisplayOrientation());
	}

	/**
	 * The preview's rotation in degrees for the display's rotation (a Surface.ROTATION_* value),
	 * mirrored for a front camera.
	 */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId_, info);
		// Example: a front camera mounted at 270 degrees with the display at ROTATION_90 gives
		// (360 - (270 + 90) % 360) % 360 = 0; a back camera at 90 gives (90 - 90 + 360) % 360 = 0.
		// The outer modulo turns 360 into 0.
		int degrees = displayRotation_ * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * A running capture moves to the other camera at once.
	 */
	public synchronized void useBackCamera(boolean useBackCamera) {
		if (useBackCamera_ != useBackCamera) {
			useBackCamera_ = useBackCamera;
			// A stopped capture only records the choice for its next start; the nested calls reuse
			// the lock this method already holds.
			if (camera_ != null) {
				requestJavaStop();
				requestJavaStart();
			}
		}
	}

	public synchronized boolean usingBackCamera() {
		return useBackCamera_;
	}
}
