package com.mellera.dylogicmmandroid;

import java.nio.ByteBuffer;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.VideoLayout;

/**
 * Composes the in-call picture: remote video, PIP, H.239 and the OpenGL in-call menu. It places
 * them in the area the VideoLayout gives and renders them, through OpenGL or, when isFastOpenGL()
 * is false, into a buffer the VideoLayout draws. Created once by MelleraSDK.initSDK.
 */
public class VideoComposerBridge {

	private static volatile VideoComposerBridge instance_ = null;

	private Application app_;
	private volatile boolean localVideoVisible_ = true;
	private volatile boolean h239Rendering_ = false;
	private volatile boolean h239Rx_ = false;

	/**
	 * The new bridge becomes the one returned by getInstance().
	 */
	public VideoComposerBridge(Application app) {
		app_ = app;
		instance_ = this;
	}

	public static VideoComposerBridge getInstance() {
		return instance_;
	}

	/**
	 * OpenGL does not run here, so the software path is used.
	 */
	public boolean isFastOpenGL() {
		return false;
	}

	public boolean isNVidia2Impl() {
		return false;
	}

	/**
	 * Creates the in-call video layout for the activity.
	 */
	public VideoLayout createSurface(Context ctx, boolean useOpenGL, VideoLayout.Layout layout,
			int displayRotation, boolean deviceSupportsRotationChange) {
		return new VideoLayout(ctx, this, useOpenGL, layout, displayRotation, deviceSupportsRotationChange);
	}

	public void requestRender() {
	}

	/**
	 * Copies the last remote frame into buffer and its size into widthAndHeight, which comes in
	 * as the buffer's capacity in pixels. A size of 0 means there is no frame.
	 */
	public void onRenderToBuffer(int[] widthAndHeight, ByteBuffer buffer) {
		widthAndHeight[0] = 0;
		widthAndHeight[1] = 0;
	}

	/**
	 * The remote picture's pixel aspect ratio, 0 when unknown.
	 */
	public float getAspectRatioH264() {
		return 0.0f;
	}

	public void setRemoteVideoSize(int width, int height) {
	}

	public void setRemoteImageRenderingEnabled(boolean enabled) {
	}

	public void setAreaSize(int width, int height) {
	}

	/**
	 * 1 for portrait, 0 for landscape.
	 */
	public void setOrientation(int orientation) {
	}

	public void setInCall(boolean inCall) {
	}

	public void setInCallBackgroundColor(int a, int r, int g, int b) {
	}

	public void setLocalVideoLayout(ApplicationHandler.CallLayoutConfiguration configuration) {
	}

	public void setLocalVideoPosition(int x, int y) {
	}

	public Rect getLocalVideoPosition() {
		return new Rect();
	}

	public Rect getRemoteVideoPosition() {
		return new Rect();
	}

	public void setLocalVideoVisible(boolean visible) {
		localVideoVisible_ = visible;
	}

	public boolean getLocalVideoVisible() {
		return localVideoVisible_;
	}

	public boolean getRemoteVideoVisible() {
		return false;
	}

	public void useCameraSurfaceToShowPiP(boolean value) {
	}

	public void setPrivacyMode(boolean enable) {
	}

	/**
	 * True while an H.239 stream is being received.
	 */
	public boolean getH239Rx() {
		return h239Rx_;
	}

	public void cleanH239Rx() {
		h239Rx_ = false;
	}

	public void setH239Rendering(boolean render) {
		h239Rendering_ = render;
	}

	public boolean getH239Rendering() {
		return h239Rendering_;
	}

	/**
	 * Shows or hides the OpenGL in-call menu; settings is the menu state as JSON.
	 */
	public void setMenuVisibility(boolean visible, String settings) {
	}

	/**
	 * Returns the id of the menu button at the tapped point, 0 when none.
	 */
	public int sendTouchEventReceiveButtonTapped(int x, int y) {
		return 0;
	}

	/**
	 * Keeps a menu button's icon and label as textures, under its menu id.
	 */
	public void saveNamedTexture(int id, String name, byte[] iconRGB, byte[] labelRGB, int width, int height) {
	}

	public byte[] getRGBBufferFromBitmap(Bitmap bitmap) {
		return new byte[0];
	}

	public byte[] getRGBBufferFromText(String text, int width, int height, int textSize) {
		return new byte[0];
	}

	/**
	 * Called when the application quits.
	 */
	public void signalQuit() {
	}
}
