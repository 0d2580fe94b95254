/*
 * Holds the geometry of the in-call video and answers the view layer about it. Each setter of area
 * size, orientation, call state, remote size or PIP placement stores its value under the instance
 * lock and calls updatePositions, which feeds everything to the position engine and then moves the
 * PIP to its corner or its moved place; the getters hand out copies of the resulting rectangles.
 * Changes of call state and PIP layout also force the current VideoLayout to lay out again. The
 * menu part keeps the saved button names and the menu settings and maps a tap in the bottom row to
 * a button id.
 */
package com.mellera.dylogicmmandroid;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.VideoLayout;
import com.mellera.softphone.core.VideoLayoutPositionEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Composes the in-call picture: remote video, PIP, H.239 and the OpenGL in-call menu. It places
 * them in the area the VideoLayout gives (the sizes come from a VideoLayoutPositionEngine; in a
 * call the PIP goes to the corner the call layout names, or where it was moved) and renders them,
 * through OpenGL or, when isFastOpenGL() is false, into a buffer the VideoLayout draws. No video
 * decoder feeds it here, so there is no remote picture to render. Created once by
 * MelleraSDK.initSDK.
 */
public class VideoComposerBridge {

	private static final String TAG = "MelleraSDK.VideoComposerBridge";
	/** Height of the OpenGL menu's row of buttons along the bottom of the area. */
	private static final int MENU_BUTTON_SIZE = 128;
	/**
	 * When an OpenGL menu button shows: its texture name, then the menu setting and the value it
	 * needs. The H.239 switch shows while H.239 is received, even with the menu closed.
	 */
	private static final String[][] MENU_BUTTON_CONDITIONS = {
			{ "incall_fecc", "hasDataChannelOut", "Y" },
			{ "incall_mic_off", "isMicMuted", "Y" },
			{ "incall_mic_on", "isMicMuted", "N" },
			{ "incall_videoout_off", "isPrivacyModeOn", "Y" },
			{ "incall_videoout_on", "isPrivacyModeOn", "N" },
			{ "incall_camera_switch", "isUsingOnlyBackCamera", "N" },
			{ "incall_pip_on", "isPIPOn", "Y" },
			{ "incall_pip_off", "isPIPOn", "N" } };

	/**
	 * Set by each constructor; the last bridge built is the one getInstance returns.
	 */
	private static volatile VideoComposerBridge instance_ = null;

	private Application app_;
	/**
	 * The volatile fields are read and written without the lock; the others are guarded by the
	 * instance lock, as updatePositions reads them together.
	 */
	private volatile boolean quitting_ = false;
	private volatile boolean localVideoVisible_ = true;
	private volatile boolean h239Rendering_ = false;
	private volatile boolean cameraSurfaceShowsPiP_ = false;
	private volatile boolean remoteRenderingEnabled_ = true;
	private volatile int backgroundColor_ = Color.BLACK;

	private final VideoLayoutPositionEngine positions_ = new VideoLayoutPositionEngine();
	private int areaWidth_ = 0;
	private int areaHeight_ = 0;
	private int orientation_ = Configuration.ORIENTATION_LANDSCAPE;
	private boolean inCall_ = false;
	private ApplicationHandler.CallLayoutConfiguration pipCorner_ = ApplicationHandler.CallLayoutConfiguration.BottomRight;
	/** Where the PIP was moved in this call, null while it is in its corner. */
	private Point pipPlace_ = null;
	/**
	 * Filled in place by updatePositions and only handed out as copies, so callers cannot change
	 * them.
	 */
	private final Rect localPosition_ = new Rect();
	private final Rect remotePosition_ = new Rect();
	private int remoteWidth_ = 0;
	private int remoteHeight_ = 0;

	private volatile boolean menuVisible_ = false;
	private JSONObject menuSettings_ = new JSONObject();
	/** The OpenGL menu's button names by menu id, in the order they were saved. */
	private final Map<Integer, String> menuTextures_ = new LinkedHashMap<Integer, String>();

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

	/**
	 * Only NVIDIA Tegra 2 devices decode into a hardware output surface.
	 */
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

	/**
	 * Asks the current video layout to draw the remote picture again.
	 */
	public void requestRender() {
		VideoLayout layout = VideoLayout.getLastInstance();
		if (layout != null && !quitting_)
			layout.updateRemoteVideo();
	}

	/**
	 * Copies the last remote frame into buffer and its size into widthAndHeight, which comes in
	 * as the buffer's capacity in pixels. A size of 0 means there is no frame: no decoder gives
	 * one here, and none is rendered while the hardware output surface shows the video.
	 */
	public void onRenderToBuffer(int[] widthAndHeight, ByteBuffer buffer) {
		widthAndHeight[0] = 0;
		widthAndHeight[1] = 0;
	}

	/**
	 * The remote picture's pixel aspect ratio, 0 while its size is unknown.
	 */
	public float getAspectRatioH264() {
		// Pixels are taken as square, so once both sides are known the ratio is exactly 1.
		return (remoteWidth_ > 0 && remoteHeight_ > 0) ? 1.0f : 0.0f;
	}

	/**
	 * The size of the decoded remote picture.
	 */
	public synchronized void setRemoteVideoSize(int width, int height) {
		remoteWidth_ = width;
		remoteHeight_ = height;
		updatePositions();
	}

	/**
	 * Off while the hardware output surface shows the remote video instead of the bridge.
	 */
	public void setRemoteImageRenderingEnabled(boolean enabled) {
		remoteRenderingEnabled_ = enabled;
	}

	public synchronized void setAreaSize(int width, int height) {
		areaWidth_ = width;
		areaHeight_ = height;
		updatePositions();
	}

	/**
	 * 1 for portrait, 0 for landscape.
	 */
	public synchronized void setOrientation(int orientation) {
		// Any value other than 1 counts as landscape.
		orientation_ = (orientation == 1) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		updatePositions();
	}

	/**
	 * In a call the remote video shows and the PIP goes to its corner; out of one the local
	 * preview takes the area.
	 */
	public void setInCall(boolean inCall) {
		synchronized (this) {
			inCall_ = inCall;
			updatePositions();
		}
		// The forced layout is asked for after the synchronized block, so the bridge's lock is not
		// held while the layout works.
		relayout();
	}

	public void setInCallBackgroundColor(int a, int r, int g, int b) {
		backgroundColor_ = Color.argb(a, r, g, b);
	}

	public int getInCallBackgroundColor() {
		return backgroundColor_;
	}

	/**
	 * Places the PIP for a new call: in the configuration's corner (RememberLast starts bottom
	 * right, until the remembered place is set), hidden for Hidden.
	 */
	public void setLocalVideoLayout(ApplicationHandler.CallLayoutConfiguration configuration) {
		synchronized (this) {
			pipCorner_ = configuration;
			pipPlace_ = null;
			// Every other configuration keeps the PIP shown; its corner is chosen in
			// updatePositions.
			localVideoVisible_ = (configuration != ApplicationHandler.CallLayoutConfiguration.Hidden);
			updatePositions();
		}
		relayout();
	}

	/**
	 * Moves the PIP's top left corner there for the rest of the call.
	 */
	public synchronized void setLocalVideoPosition(int x, int y) {
		// Only setLocalVideoLayout clears this place.
		pipPlace_ = new Point(x, y);
		updatePositions();
	}

	public synchronized Rect getLocalVideoPosition() {
		return new Rect(localPosition_);
	}

	public synchronized Rect getRemoteVideoPosition() {
		return new Rect(remotePosition_);
	}

	public synchronized void setLocalVideoVisible(boolean visible) {
		localVideoVisible_ = visible;
		updatePositions();
	}

	public boolean getLocalVideoVisible() {
		return localVideoVisible_;
	}

	/**
	 * The remote view shows in a call, unless the hardware output surface shows the video.
	 */
	public synchronized boolean getRemoteVideoVisible() {
		return inCall_ && remoteRenderingEnabled_;
	}

	/**
	 * True when the camera's own preview surface shows the PIP, so the bridge draws none.
	 */
	public void useCameraSurfaceToShowPiP(boolean value) {
		cameraSurfaceShowsPiP_ = value;
	}

	/**
	 * The camera's privacy mode: the local view hides while it is on.
	 */
	public void setPrivacyMode(boolean enable) {
		VideoLayout layout = VideoLayout.getLastInstance();
		if (layout != null)
			layout.setPrivacyMode(enable);
	}

	/**
	 * True while an H.239 stream is being received on the SDK's line.
	 */
	public boolean getH239Rx() {
		ApplicationHandler applicationHandler = ApplicationHandler.getApplicationHandler();
		// False when no application handler exists yet.
		return applicationHandler != null && applicationHandler.getLineHandler().getH239Rx();
	}

	/**
	 * A new call shows no H.239 content until the core says so.
	 */
	public void cleanH239Rx() {
		h239Rendering_ = false;
	}

	/**
	 * Shows the H.239 content instead of the far end's camera, or the camera again.
	 */
	public void setH239Rendering(boolean render) {
		h239Rendering_ = render;
	}

	public boolean getH239Rendering() {
		return h239Rendering_;
	}

	/**
	 * Shows or hides the OpenGL in-call menu; settings is the menu state as JSON ("Y"/"N"
	 * values), which decides the buttons shown.
	 */
	public synchronized void setMenuVisibility(boolean visible, String settings) {
		menuVisible_ = visible;
		try {
			// Hiding the menu drops its settings, so a later show must pass them again.
			menuSettings_ = new JSONObject(visible ? settings : "{}");
		} catch (JSONException e) {
			// Unparsable settings give an empty object, which hides every button listed in
			// MENU_BUTTON_CONDITIONS.
			menuSettings_ = new JSONObject();
		}
	}

	/**
	 * Returns the id of the menu button at the tapped point, 0 when none. The buttons shown share
	 * a row along the bottom of the area.
	 */
	public synchronized int sendTouchEventReceiveButtonTapped(int x, int y) {
		// Collects the ids of the shown buttons in the order they were saved; the array is sized
		// for all saved buttons but only count entries are filled.
		Integer[] buttons = new Integer[menuTextures_.size()];
		int count = 0;
		for (Map.Entry<Integer, String> texture : menuTextures_.entrySet()) {
			if (isMenuButtonShown(texture.getValue()))
				buttons[count++] = texture.getKey();
		}
		// A tap above the bottom MENU_BUTTON_SIZE pixels, outside the width, or with no shown
		// button hits nothing; areaWidth_ must be positive for the division below.
		if (count == 0 || areaWidth_ <= 0 || y < areaHeight_ - MENU_BUTTON_SIZE || x < 0 || x >= areaWidth_)
			return 0;
		// Each shown button gets an equal slice of the width. Example: width 1280, four buttons, x
		// = 700 gives 700 * 4 / 1280 = 2, the third button.
		return buttons[x * count / areaWidth_];
	}

	private boolean isMenuButtonShown(String name) {
		// The H.239 switch follows the line's H.239 state alone, so it is checked before the
		// menu's visibility.
		if (name.equals("incall_switch_h239"))
			return getH239Rx();
		if (!menuVisible_)
			return false;
		for (String[] condition : MENU_BUTTON_CONDITIONS) {
			if (condition[0].equals(name))
				return menuSettings_.optString(condition[1]).equals(condition[2]);
		}
		// A button not named in the table shows whenever the menu is open.
		return true;
	}

	/**
	 * Keeps a menu button's icon and label as textures, under its menu id. The renderer draws
	 * them; the bridge keeps which button is where.
	 */
	public synchronized void saveNamedTexture(int id, String name, byte[] iconRGB, byte[] labelRGB, int width, int height) {
		// Saving an id again replaces its name but keeps its place in the row, as a LinkedHashMap
		// keeps the first insertion order; the pixel arrays are not kept.
		menuTextures_.put(id, name);
	}

	/**
	 * The bitmap's pixels as RGBA bytes.
	 */
	public byte[] getRGBBufferFromBitmap(Bitmap bitmap) {
		// The copy in ARGB_8888 makes every pixel four bytes whatever the source's config, so a 64
		// x 64 bitmap gives 16384 bytes.
		Bitmap pixels = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		ByteBuffer buffer = ByteBuffer.allocate(pixels.getByteCount());
		pixels.copyPixelsToBuffer(buffer);
		return buffer.array();
	}

	/**
	 * The text drawn in white, centred, into a width x height picture, as RGBA bytes.
	 */
	public byte[] getRGBBufferFromText(String text, int width, int height, int textSize) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// With centre alignment the x of width / 2 centres the text; the baseline sits textSize
		// above the bottom, e.g. at 44 for a height of 64 and a size of 20.
		new Canvas(bitmap).drawText(text, width / 2, height - textSize, paint);
		return getRGBBufferFromBitmap(bitmap);
	}

	/**
	 * Called when the application quits: nothing is rendered any more and the camera stops.
	 */
	public void signalQuit() {
		// Once set, requestRender no longer asks the layout to draw; nothing clears it.
		quitting_ = true;
		CapturerVideo_Camera camera = CapturerVideo_Camera.getInstance();
		if (camera != null)
			camera.requestJavaStop();
	}

	private void relayout() {
		VideoLayout layout = VideoLayout.getLastInstance();
		if (layout != null)
			layout.requestForcedLayout();
	}

	/**
	 * The remote video and the PIP's size come from the position engine; in a call the PIP goes
	 * to its corner of the area, or where it was moved.
	 */
	private void updatePositions() {
		positions_.setArea(0, 0, areaWidth_, areaHeight_);
		positions_.setLocalVideoVisible(localVideoVisible_);
		// Example: a 1280 x 720 remote picture gives 1.0 * 1280 / 720, about 1.78; with no height
		// yet the engine gets 0.
		float remoteAspectRatio = (remoteHeight_ > 0) ? getAspectRatioH264() * remoteWidth_ / remoteHeight_ : 0;
		positions_.updateStatus(inCall_, orientation_, remoteAspectRatio);
		positions_.updatePositions();
		remotePosition_.set(positions_.getRemotePosition());
		localPosition_.set(positions_.getLocalPosition());
		// Out of a call, or with the PIP hidden, the engine's local rectangle is kept as is.
		if (inCall_ && localVideoVisible_) {
			// Only the left and upper configurations move the PIP there; BottomRight and any other
			// value put it bottom right.
			boolean left = pipCorner_ == ApplicationHandler.CallLayoutConfiguration.BottomLeft
					|| pipCorner_ == ApplicationHandler.CallLayoutConfiguration.UpperLeft;
			boolean upper = pipCorner_ == ApplicationHandler.CallLayoutConfiguration.UpperLeft
					|| pipCorner_ == ApplicationHandler.CallLayoutConfiguration.UpperRight;
			// A moved place wins over the corner. offsetTo keeps the engine's PIP size; example: a
			// 320 x 180 PIP in a 1280 x 720 area at bottom right goes to (960, 540).
			if (pipPlace_ != null)
				localPosition_.offsetTo(pipPlace_.x, pipPlace_.y);
			else
				localPosition_.offsetTo(left ? 0 : areaWidth_ - localPosition_.width(), upper ? 0 : areaHeight_ - localPosition_.height());
		}
		Log.d(TAG, "Remote video at " + remotePosition_.toShortString() + ", PIP at " + localPosition_.toShortString() + ".");
	}
}
