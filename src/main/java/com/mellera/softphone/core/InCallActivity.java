/*
 * Runs the full-screen video screen of a call. It hosts the VideoLayout surface made by
 * VideoComposerBridge and turns touches, keys and menu picks into LineHandler actions: DTMF,
 * far-end camera control (FECC), mute, camera privacy, PiP and dropping the call. With OpenGL the
 * bridge draws the in-call menu as textures and reports which item id a tap hits; otherwise the
 * system options menu plays that role. Taps on the PiP are grouped by TripleTapRunner: three
 * within 250 ms gaps switch the camera, while one or two act as a single tap. In fast OpenGL mode
 * a 100 ms timer polls rotation and camera and re-lays the surface in two steps; otherwise the
 * screen stays landscape and a 66 ms timer asks the bridge to render. The lifecycle callbacks keep
 * isForeground_ and the screen wake lock in step, and send pause and resume commands to the SDK
 * core.
 */
package com.mellera.softphone.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.mellera.android.utils.CameraInfo;
import com.mellera.android.utils.CameraUtils;
import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.softphone.sdk.MelleraSDK;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself with MelleraCoreJNI in onCreate and unregisters in onDestroy; it is its own
 * GestureDetector listener, so tap, scroll and fling callbacks arrive here.
 */
public class InCallActivity extends Activity implements OnGestureListener, VideoActivity {
	/**
	 * One keypad key: every click sends its single digit string as DTMF through the shared
	 * LineHandler.
	 */
	static class KeypadButton extends Button implements View.OnClickListener {
		private LineHandler lineHandler_;
		private String digit_;

		public KeypadButton(Context context, String digit, LineHandler lineHandler) 
		{
			super(context);
			digit_ = digit;
			setText(digit_);
			setWidth(80);

			setOnClickListener(this);
			lineHandler_ = lineHandler;
		}

		@Override
		public void onClick(View v) 
		{
			lineHandler_.sendDTMF(digit_);
		}
	}

	/**
	 * A far-end camera control button: a press or a move starts its action with sendFECC(action,
	 * true), and a lift or cancel stops it with false. Each ACTION_MOVE event sends the start
	 * again.
	 */
	static class DpadButton extends ImageButton {
		private FECCAction action_;
		private LineHandler lineHandler_;

		public DpadButton(Context context, Drawable drawable, FECCAction action, LineHandler lineHandler) 
		{
			super(context);
			action_ = action;
			setImageDrawable(drawable);
			lineHandler_ = lineHandler;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
			{
				lineHandler_.sendFECC(action_, true);
			}
			else
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				lineHandler_.sendFECC(action_, false);
			}

			// Passes the event on so the usual ImageButton touch handling still runs.
			return super.onTouchEvent(event);
		}
	}

	private GestureDetector gestureDetector_;

	/**
	 * Created by the bridge in onCreate; some methods check it for null, others assume it is set.
	 */
	private VideoLayout videoLayout_;

	/**
	 * FECC action started by the current scroll gesture, or null. It is stopped when the scroll
	 * changes direction, on a fling and at every finger lift through onTouchEvent.
	 */
	private FECCAction currentScrollAction_;

	private CoreTranslationsHandler translations_;

	private LineHandler lineHandler_;
	private MelleraCoreJNI melleraCoreJNI_;
	/**
	 * Cache keyed by resource name; loadDrawable fills only absent names, so the size used by the
	 * first load of a name is kept.
	 */
	private HashMap<String,Drawable> incall_drawables = new HashMap<String,Drawable>(32);
	/**
	 * Current layout orientation; the keypad and D-pad dialogs also read it for their gravity, but
	 * only when they are first built.
	 */
	private boolean usePortrait_;
	/**
	 * Non-null while the back-button dialog is shown; showInCallDialog builds a new one only when
	 * this is null.
	 */
	private AlertDialog onCallDialog_;
	private Dialog keypadDialog_;
	private Dialog dpadDialog_;

	/**
	 * True between onStart/onResume and onPause/onStop; checkUpdatedLayout does nothing while it
	 * is false.
	 */
	private boolean isForeground_ = false;
	/**
	 * Tracks whichever menu is in use, the bridge-drawn OpenGL menu or the system options menu.
	 */
	private boolean isOptionMenuOpen_ = false;

	/**
	 * True while a drag that began on the PiP is in progress; the two offsets keep the grabbed
	 * point of the PiP under the finger.
	 */
	private boolean isInPIPMovement_ = false;
	private int pipTouchOffsetX_;
	private int pipTouchOffsetY_;
	
	/**
	 * Handlers made with the no-argument constructor bind to the looper of the thread creating the
	 * activity, so their posted runnables run on the UI thread.
	 */
	private Handler updateRotationTimerHandler_ = new Handler();
	private Handler updateVideoTimerHandler_ = new Handler();
	private Handler tripleTapTimerHandler_ = new Handler();

	private boolean isUsingOpenGL_ = false;

	private VideoComposerBridge bridge_;
	private Runnable updateVideoTimerTask_;
	private Runnable updateRotationTimerTask_;

	/**
	 * Rotation and camera of the last finished layout; checkUpdatedLayout re-lays the surface when
	 * either differs from the current value.
	 */
	boolean lastUsingBackCamera_;
	int lastRotation_;
	/**
	 * True between the first layout step in preUpdateLayout and the final step in updateLayout.
	 */
	private boolean orientationChangeStarted_ = false;
	
	/**
	 * Item ids shared by the bridge textures, the system menu and optionMenuTapped; all are
	 * positive, which manageSingleTapUp needs.
	 */
	private static final int MENUID_DROPCALL = 1001;
	private static final int MENUID_MIC_ON = 1002;
	private static final int MENUID_MIC_OFF = 1003;
	private static final int MENUID_PRIVACY_MODE_ON = 1005;
	private static final int MENUID_PRIVACY_MODE_OFF = 1004;
	private static final int MENUID_KEYPAD = 1006;
	private static final int MENUID_PIPON = 1009;
	private static final int MENUID_PIPOFF = 1010;
	private static final int MENUID_DPAD = 1007;
	private static final int MENUID_SWITCHCAMERA = 1008;
	private static final int MENUID_SWITCH_H239 = 1011;
	
	/**
	 * Ids passed to showDialog and answered by onCreateDialog.
	 */
	private static final int DIALOG_KEYPAD = 1;
	private static final int DIALOG_DPAD = 2;

	/**
	 * Intent extra of MelleraCoreJNI.showInCallActivity: the options menu opens once shown.
	 */
	public static final String EXTRA_SHOW_CALL_MENU = "showCallMenu";

	private static final String STRING_PIP_START_HIDDEN_PREF_OPTION = "Hidden";
	private static final String TAG = "MelleraSDK.InCallActivity";
	
	/**
	 * Largest gap in milliseconds between tap-down times for taps to join one series; also the
	 * delay before TripleTapRunner decides.
	 */
	private static final int MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP = 250;
	public long lastTapDownEventTime_;
	/**
	 * Position in the current tap series: 0 for the first tap, 1 for the second, 2 for the third.
	 */
	public int tapDownTimeRecordsIndex_ = 0;
	public long[] tapDownTimeRecords_ = new long[3];

	private TripleTapRunner tripleTapTimerTask_;

	/**
	 * True only in the fast OpenGL path on Froyo or later, where the screen follows the sensor.
	 */
	public boolean deviceSupportsRotationChange_ = false;
	
	/**
	 * Orientation the device shows at Surface.ROTATION_0, worked out in onCreate from the rotation
	 * and display size.
	 */
	public int naturalOrientation_ = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Keeps the screen bright; created in onCreate, acquired in onStart/onResume and released in
	 * onPause/onStop/onDestroy.
	 */
	PowerManager.WakeLock wakeLockScreenBrightness_;
	
	/**
	 * Distance in pixels, per scroll callback, that onScroll uses to tell a straight move from a
	 * small or diagonal one.
	 */
	private static final float GESTURE_DIR_TOLERANCE = 20;

	/**
	 * Maps the four D-pad arrow keys to camera moves and returns null for any other key, which
	 * sends onKeyDown and onKeyUp to their other branches.
	 */
	private FECCAction convKeyEventToFECCAction(KeyEvent event)
	{
		FECCAction action = null;

		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
			action = FECCAction.FECC_ACTION_LEFT;
		else
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
			action = FECCAction.FECC_ACTION_RIGHT;
		else
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
			action = FECCAction.FECC_ACTION_UP;
		else
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
			action = FECCAction.FECC_ACTION_DOWN;

		return action;
	}

	/**
	 * Looks the name up among this package's drawables; getIdentifier returns 0 when there is
	 * none, and then nothing is cached, so a later get returns null. Resizing casts the drawable
	 * to BitmapDrawable.
	 */
	private void loadDrawable(String drawableName, boolean resize, int nativeWidth, int nativeHeight)
	{
		Resources resources = getResources();
		String packageName = this.getPackageName();

		if (!incall_drawables.containsKey(drawableName))
		{
			int id = resources.getIdentifier(drawableName, "drawable", packageName);
			if (id > 0)
				incall_drawables.put(drawableName, resize ? resizeDrawable(resources.getDrawable(id), nativeWidth, nativeHeight) : resources.getDrawable(id));
		}
	}

	/**
	 * The D-pad images are cached at their own size for the D-pad dialog; only the menu icons
	 * follow the resize request, which is 128 x 128 in the OpenGL path.
	 */
	private void loadDrawableResources(boolean resize, int nativeWidth, int nativeHeight)
	{
		loadDrawable("incall_dpad_arrow_down", false, nativeWidth, nativeHeight);
		loadDrawable("incall_dpad_arrow_left", false, nativeWidth, nativeHeight);
		loadDrawable("incall_dpad_arrow_right", false, nativeWidth, nativeHeight);
		loadDrawable("incall_dpad_arrow_up", false, nativeWidth, nativeHeight);
		loadDrawable("incall_dpad_focus_in", false, nativeWidth, nativeHeight);
		loadDrawable("incall_dpad_focus_out", false, nativeWidth, nativeHeight);
		loadDrawable("incall_dpad_zoom_in", false, nativeWidth, nativeHeight);
		loadDrawable("incall_dpad_zoom_out", false, nativeWidth, nativeHeight);

		// Options menu icons, resized only when requested
		loadDrawable("incall_drop", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_fecc", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_keypad", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_mic_off", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_mic_on", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_videoout_off", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_videoout_on", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_camera_switch", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_pip_on", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_pip_off", resize, nativeWidth, nativeHeight);
		loadDrawable("incall_switch_h239", resize, nativeWidth, nativeHeight);
	}

	/**
	 * With OpenGL the bridge reports which drawn menu item, if any, lies under the point, a
	 * positive id meaning a hit. An open menu runs the hit item and then closes whatever was hit.
	 * A closed menu opens, except that while an H.239 stream is received a tap on the H.239 switch
	 * acts at once. Without OpenGL the system menu opens unless already open, and false is
	 * returned so the caller's gesture result reflects that the tap was not consumed here.
	 */
	private boolean manageSingleTapUp(int eventX, int eventY)
	{
		boolean result = false;
		
		if (isUsingOpenGL_)
		{
			int menuItemID = bridge_.sendTouchEventReceiveButtonTapped(eventX, eventY);

			if (isOptionMenuOpen_)
			{
				if (menuItemID > 0)
					optionMenuTapped(menuItemID);
		
				bridge_.setMenuVisibility(false, "");
				isOptionMenuOpen_ = false;
			}
			else
			{
				if (bridge_.getH239Rx())
				{
					if (menuItemID == MENUID_SWITCH_H239)
						optionMenuTapped(menuItemID);
					else
						showOptionsMenuOpenGL();
				}
				else
					showOptionsMenuOpenGL();
			}

			result = true;
		}
		else
		{
			if (!isOptionMenuOpen_)
				openOptionsMenu();
		}

		return result;
	}
	
	/**
	 * First step of a re-layout: applies the target size before the display reports it, passing
	 * false as the last argument where updateLayout passes true.
	 */
	private void preUpdateLayout(int orientation, int rotation, int newWidth, int newHeight)
	{
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (videoLayout_ != null)
			{
				usePortrait_ = false;
				videoLayout_.changeLayout(VideoLayout.Layout.LAYOUT_LANDSCAPE, newWidth, newHeight, rotation, naturalOrientation_, false);
			}
		}
		else
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (videoLayout_ != null)
			{
				usePortrait_ = true;
				videoLayout_.changeLayout(VideoLayout.Layout.LAYOUT_PORTRAIT, newWidth, newHeight, rotation, naturalOrientation_, false);
			}
		}
	}

	/**
	 * Caches the drawables at 128 x 128, then for each menu item decodes its icon, scales it to 72
	 * x 72 and hands the bridge the icon buffer plus its label drawn as text into a 128 x 128
	 * buffer at size 13, stored under the item id.
	 */
	private void prepareMenuImageBuffersForTextures()
	{
		Resources resources = getResources();
		String packageName = this.getPackageName();

		// Load the drawables at the OpenGL texture buffer size
		loadDrawableResources(true, 128, 128);

		// Options menu icon names, ids and labels, saved as textures in the video composer bridge
		String[] menuIconNames = {
				"incall_drop",
				"incall_fecc",
				"incall_keypad",
				"incall_mic_off",
				"incall_mic_on",
				"incall_videoout_off",
				"incall_videoout_on",
				"incall_camera_switch",
				"incall_pip_on",
				"incall_pip_off",
				"incall_switch_h239"
				};

		// This array must stay index-aligned with menuIconNames and menuLabels, because item i pairs
		// an icon, an id and a label. The ids must stay above zero, since manageSingleTapUp treats
		// a positive id as a hit.
		int[] menuIDs = {
				MENUID_DROPCALL,
				MENUID_DPAD,
				MENUID_KEYPAD,
				MENUID_MIC_OFF,
				MENUID_MIC_ON,
				MENUID_PRIVACY_MODE_ON,
				MENUID_PRIVACY_MODE_OFF,
				MENUID_SWITCHCAMERA,
				MENUID_PIPON,
				MENUID_PIPOFF,
				MENUID_SWITCH_H239
		};

		// Labels come from the core translations, one key per item in the same order as the names
		// and ids.
		String[] menuLabels = {
				translations_.getStringFromCoreTranslations("INCALL_MENU_DROP"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_FECC"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_KEYPAD"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_MIC_OFF"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_MIC_ON"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_CAMERA_OFF"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_CAMERA_ON"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_SWITCH_CAMERA"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_PIP_ON"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_PIP_OFF"),
				translations_.getStringFromCoreTranslations("INCALL_MENU_SWITCH_H239")
		};

		// Size of the label text buffer passed to getRGBBufferFromText.
		int nativeWidth = 128;
		int nativeHeight = 128;
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.outWidth = nativeWidth;
		options.outHeight = nativeHeight;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap iconBitmap;

		for (int i = 0; i < menuIconNames.length; i++)
		{
			int id = resources.getIdentifier(menuIconNames[i], "drawable", packageName);
			iconBitmap = BitmapFactory.decodeResource(resources, id, options);

			// decodeResource returns null when there is no such drawable (id 0) or it cannot be
			// decoded; a blank ARGB_8888 bitmap, fully transparent, then takes its place so the
			// item still gets a texture.
			if (iconBitmap == null)
			{
				Log.e(TAG, "Missing menu' icon: " + menuIconNames[i]);
				iconBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			}
			
			if (iconBitmap != null)
			{
				// Whatever the source size, every icon is scaled to 72 x 72, so the width and
				// height passed are 72.
				iconBitmap = resizeBitmap(iconBitmap, 72, 72);
				bridge_.saveNamedTexture(menuIDs[i], menuIconNames[i], bridge_.getRGBBufferFromBitmap(iconBitmap), bridge_.getRGBBufferFromText(menuLabels[i], nativeWidth, nativeHeight, 13), iconBitmap.getWidth(), iconBitmap.getHeight());
			}
		}
	}

	/**
	 * Filtered scaling to exactly the given size; the aspect ratio is not kept.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight)
	{
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Precondition: the drawable must be a BitmapDrawable, or the cast throws ClassCastException.
	 */
	private Drawable resizeDrawable(Drawable drawable, int newWidth, int newHeight)
	{
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		bitmap = resizeBitmap(bitmap, newWidth, newHeight);
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Walks the view tree depth first, detaching background callbacks and emptying each group
	 * after its children are handled. Any exception ends the walk without notice.
	 */
	private void unbindDrawables(View view) {
		try
		{
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * Final step of a re-layout, sized from what the display reports now: the longer side becomes
	 * the width in landscape. Example: a display reporting 720 x 1280 gives 1280 x 720 for
	 * landscape and 720 x 1280 for portrait.
	 */
	private void updateLayout(int orientation, int rotation)
	{
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (videoLayout_ != null)
			{
				int newWidth = Math.max(displayWidth, displayHeight);
				int newHeight = Math.min(displayWidth, displayHeight);

				usePortrait_ = false;
				videoLayout_.changeLayout(VideoLayout.Layout.LAYOUT_LANDSCAPE, newWidth, newHeight, rotation, naturalOrientation_, true);
			}
		}
		else
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (videoLayout_ != null)
			{
				int newWidth = Math.min(displayWidth, displayHeight);
				int newHeight = Math.max(displayWidth, displayHeight);

				usePortrait_ = true;
				videoLayout_.changeLayout(VideoLayout.Layout.LAYOUT_PORTRAIT, newWidth, newHeight, rotation, naturalOrientation_, true);
			}
		}
	}

	/**
	 * Runs every 100 ms from the rotation timer. On a change of rotation or camera it works out
	 * the target layout and size, applies it early through preUpdateLayout once, then waits for
	 * later ticks until both the surface and the display report that size before finishing with
	 * updateLayout. Example: natural portrait, rotation 0 to ROTATION_90, display 720 x 1280: the
	 * target is landscape 1280 x 720, the display still differs, so the pre-layout runs; once both
	 * report 1280 x 720 the layout is finished and the rotation stored.
	 */
	public void checkUpdatedLayout()
	{
		if (videoLayout_ != null && isForeground_)
		{
			int newRotation = getRotation();
			CapturerVideo_Camera camera = CapturerVideo_Camera.getInstanceNotSynchronized();

			// No camera instance means no re-layout on this tick.
			if (camera != null)
			{
				if (lastRotation_ != newRotation || orientationChangeStarted_ || lastUsingBackCamera_ != camera.usingBackCamera())
				{
					int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
					int displayHeight = getWindowManager().getDefaultDisplay().getHeight();

					int newLayoutOrientation = Configuration.ORIENTATION_UNDEFINED;

					// A portrait-natural device is portrait at 0 and 180 degrees; a
					// landscape-natural device is portrait at 90 and 270.
					if (naturalOrientation_ == Configuration.ORIENTATION_PORTRAIT)
					{
						if (newRotation == Surface.ROTATION_0 || newRotation == Surface.ROTATION_180)
							newLayoutOrientation = Configuration.ORIENTATION_PORTRAIT;
						else
							newLayoutOrientation = Configuration.ORIENTATION_LANDSCAPE;
					}
					else
					{
						if (newRotation == Surface.ROTATION_90 || newRotation == Surface.ROTATION_270)
							newLayoutOrientation = Configuration.ORIENTATION_PORTRAIT;
						else
							newLayoutOrientation = Configuration.ORIENTATION_LANDSCAPE;
					}

					int newWidth = 0;
					int newHeight = 0;

					if (newLayoutOrientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						newWidth = Math.max(displayWidth, displayHeight);
						newHeight = Math.min(displayWidth, displayHeight);
					}
					else
					{
						newWidth = Math.min(displayWidth, displayHeight);
						newHeight = Math.max(displayWidth, displayHeight);
					}

					Log.i(TAG, "naturalOrientation is " + (naturalOrientation_ == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE") + ", videoLayout_.getSurfaceWidth()=" + videoLayout_.getSurfaceWidth() + ", newWidth=" + newWidth + ", videoLayout_.getSurfaceHeight()=" + videoLayout_.getSurfaceHeight() + ", newHeight=" + newHeight + ", width=" + displayWidth + ", height=" + displayHeight);

					// Both the surface and the display must already have the target size before
					// the final step runs.
					if (videoLayout_.getSurfaceWidth() == newWidth && videoLayout_.getSurfaceHeight() == newHeight && displayWidth == newWidth && displayHeight == newHeight)
					{
						orientationChangeStarted_ = false;
						lastRotation_ = newRotation;
						lastUsingBackCamera_ = camera.usingBackCamera();

						if (newLayoutOrientation == Configuration.ORIENTATION_LANDSCAPE)
							updateLayout(Configuration.ORIENTATION_LANDSCAPE, newRotation);
						else
							updateLayout(Configuration.ORIENTATION_PORTRAIT, newRotation);
					}
					else
					if (!orientationChangeStarted_)
					{
						orientationChangeStarted_ = true;

						if (newLayoutOrientation == Configuration.ORIENTATION_LANDSCAPE)
							preUpdateLayout(Configuration.ORIENTATION_LANDSCAPE, newRotation, newWidth, newHeight);
						else
							preUpdateLayout(Configuration.ORIENTATION_PORTRAIT, newRotation, newWidth, newHeight);
					}
				}
			}
		}
	}

	/**
	 * Before Froyo the display offers no rotation, so ROTATION_0 is returned.
	 */
	public int getRotation()
	{
		int result = Surface.ROTATION_0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			result = Surface.ROTATION_0;
		}
		else
		{
			result = getWindowManager().getDefaultDisplay().getRotation();
		}
		
		return result;
	}

	/**
	 * Posted to the UI thread; clearing the field lets showInCallDialog build a fresh dialog the
	 * next time.
	 */
	public void hideOnCallDialog()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (onCallDialog_ != null) {
					onCallDialog_.hide();
					onCallDialog_ = null;
				}
			}
		});
	}

	public boolean isForeground()
	{
		return isForeground_;
	}

	public VideoLayout getVideoLayout()
	{
		return videoLayout_;
	}

	/**
	 * The H.239 switch is an item of the in-call menu, so an open menu is shown again.
	 */
	public void setH239ButtonVisible(boolean visible)
	{
		refreshInCallMenu(true);
	}

	/**
	 * Shows the OpenGL in-call menu again with the current state; with onlyIfOpen, only when it is
	 * open. The system options menu is prepared again for the current state.
	 */
	public void refreshInCallMenu(final boolean onlyIfOpen)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (isUsingOpenGL_ && (isOptionMenuOpen_ || !onlyIfOpen))
					showOptionsMenuOpenGL();
				else
				if (!isUsingOpenGL_)
					invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Without OpenGL the system options menu is the in-call menu; each item's order is its index
	 * i. The icon is null when that drawable was not cached.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Without OpenGL the system options menu is the in-call menu: the items of the OpenGL one,
		// with their translated labels and icons, in the same order.
		int[] ids = { MENUID_DROPCALL, MENUID_DPAD, MENUID_KEYPAD, MENUID_MIC_OFF, MENUID_MIC_ON, MENUID_PRIVACY_MODE_ON,
				MENUID_PRIVACY_MODE_OFF, MENUID_SWITCHCAMERA, MENUID_PIPON, MENUID_PIPOFF, MENUID_SWITCH_H239 };
		String[] labels = { "DROP", "FECC", "KEYPAD", "MIC_OFF", "MIC_ON", "CAMERA_OFF", "CAMERA_ON", "SWITCH_CAMERA", "PIP_ON", "PIP_OFF", "SWITCH_H239" };
		String[] icons = { "drop", "fecc", "keypad", "mic_off", "mic_on", "videoout_off", "videoout_on", "camera_switch", "pip_on", "pip_off", "switch_h239" };

		for (int i = 0; i < ids.length; i++)
			menu.add(Menu.NONE, ids[i], i, translations_.getStringFromCoreTranslations("INCALL_MENU_" + labels[i])).setIcon(incall_drawables.get("incall_" + icons[i]));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// As in the OpenGL menu, one item of each pair shows: the one naming the current state.
		// The D-pad needs the data channel, the camera switch a second camera, and the H.239
		// switch a received H.239 stream.
		menu.findItem(MENUID_DPAD).setVisible(lineHandler_.hasDataChannelOut());
		menu.findItem(MENUID_MIC_OFF).setVisible(lineHandler_.isMicMuted());
		menu.findItem(MENUID_MIC_ON).setVisible(!lineHandler_.isMicMuted());
		menu.findItem(MENUID_PRIVACY_MODE_ON).setVisible(lineHandler_.isPrivacyModeOn());
		menu.findItem(MENUID_PRIVACY_MODE_OFF).setVisible(!lineHandler_.isPrivacyModeOn());
		menu.findItem(MENUID_SWITCHCAMERA).setVisible(CameraUtils.getNumberOfCameras() > 1);
		menu.findItem(MENUID_PIPON).setVisible(videoLayout_.isPIPOn());
		menu.findItem(MENUID_PIPOFF).setVisible(!videoLayout_.isPIPOn());
		menu.findItem(MENUID_SWITCH_H239).setVisible(bridge_.getH239Rx());

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Marks the system menu open so single taps do not reopen it and PiP dragging stops.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		isOptionMenuOpen_ = true;
		return super.onMenuOpened(featureId, menu);
	}
	
	/**
	 * Synchronized like onSingleTapUp; reached from TripleTapRunner after three taps on the PiP.
	 */
	public synchronized void manageTripleTap()
	{
		switchCamera();
	}

	/**
	 * Back does not leave the screen: with no parent activity it shows the drop-or-return dialog
	 * and closes an open OpenGL menu. super is not called, so back never finishes the activity
	 * directly.
	 */
	@Override
	public void onBackPressed()
	{
		if (getParent()==null){
			showInCallDialog(lineHandler_);

			if (isOptionMenuOpen_)
			{
				isOptionMenuOpen_ = false;
				bridge_.setMenuVisibility(false, "");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		// Window flags are set before super.onCreate and setContentView: keep the screen on, turn
		// it on and show over the lock screen.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        Log.i(TAG, "onCreate "+hashCode());
		super.onCreate(savedInstanceState);

		// Registration is undone in onDestroy.
		melleraCoreJNI_ = MelleraCoreJNI.getInstance();
		melleraCoreJNI_.addInCallActivity(this);

		lineHandler_ = ApplicationHandler.getApplicationHandler().getLineHandler();
		translations_ = ApplicationHandler.getApplicationHandler().getCoreTranslationsHandler();

		bridge_ = VideoComposerBridge.getInstance();

		lastRotation_ = Surface.ROTATION_0;

		// Reposts itself every 100 ms until onDestroy removes it; checkUpdatedLayout guards
		// against a null layout and a background activity, so it may start before the layout
		// exists.
		updateRotationTimerTask_ = new Runnable()
		{
			public synchronized void run()
	        {
				checkUpdatedLayout();
				updateRotationTimerHandler_.postDelayed(this, 100);
			}
		};

		tripleTapTimerTask_ = new TripleTapRunner(this);

		boolean fastOpenGLMode = bridge_.isFastOpenGL();

		if (fastOpenGLMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			lastRotation_ = getRotation();

			updateRotationTimerHandler_.removeCallbacks(updateRotationTimerTask_);
			updateRotationTimerHandler_.postDelayed(updateRotationTimerTask_, 100);

			int displayHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
			int displayWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

			// Example: rotation ROTATION_90 with a display of 1280 x 720 (wider than tall) means
			// the device is portrait at rotation 0, so natural orientation is portrait.
			if ((lastRotation_ == Surface.ROTATION_0 || lastRotation_ == Surface.ROTATION_180) && displayHeight > displayWidth ||
					(lastRotation_ == Surface.ROTATION_90 || lastRotation_ == Surface.ROTATION_270) && displayWidth > displayHeight)
				naturalOrientation_ = Configuration.ORIENTATION_PORTRAIT;
			else
				naturalOrientation_ = Configuration.ORIENTATION_LANDSCAPE;

			usePortrait_ = displayWidth < displayHeight;
			isUsingOpenGL_ = true;
			deviceSupportsRotationChange_ = true;
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			// Fixed landscape with no rotation polling; isUsingOpenGL_ still follows the bridge's
			// fast mode, so OpenGL can be in use on older versions too.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			usePortrait_ = false;
			isUsingOpenGL_ = fastOpenGLMode;
			deviceSupportsRotationChange_ = false;
		}

		// The D-pad dialog and the system options menu take their icons as drawables.
		if (!isUsingOpenGL_)
			loadDrawableResources(false, 0, 0);

		if (isUsingOpenGL_)
		{
			prepareMenuImageBuffersForTextures();
		}
		else
		{
	        // Without the OpenGL path, asks the bridge to render about every 66 ms, roughly 15
	        // frames per second, until onDestroy removes it.
	        updateVideoTimerTask_ = new Runnable()
	        {
				public synchronized void run()
		        {
					if (bridge_ != null)
					{
						bridge_.requestRender();
					}

					updateVideoTimerHandler_.postDelayed(this, 66);
				}
			};

			updateVideoTimerHandler_.removeCallbacks(updateVideoTimerTask_);
			updateVideoTimerHandler_.postDelayed(updateVideoTimerTask_, 66);
		}

		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		videoLayout_ = bridge_.createSurface(this, isUsingOpenGL_, usePortrait_ ? VideoLayout.Layout.LAYOUT_PORTRAIT : VideoLayout.Layout.LAYOUT_LANDSCAPE, getRotation(), deviceSupportsRotationChange_);
		gestureDetector_ = new GestureDetector(this, this);
		setContentView(videoLayout_);

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen on for a short while after the lock is released.
		wakeLockScreenBrightness_ = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);

		// Lays out the surface once for the starting orientation; later changes go through
		// checkUpdatedLayout.
		if (usePortrait_)
			updateLayout(Configuration.ORIENTATION_PORTRAIT, getRotation());
		else
			updateLayout(Configuration.ORIENTATION_LANDSCAPE, getRotation());

		// With this intent extra the menu opens as a single tap would; posting to the layout runs
		// it after onCreate has finished its setup on the UI thread.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_CALL_MENU, false))
		{
			videoLayout_.post(new Runnable() {
				public void run() {
					manageSingleTapUp(0, 0);
				}
			});
		}
    }

	/**
	 * Each dialog is built once per activity and then reused, so its gravity follows the
	 * orientation at first build. Any key event, down or up, dismisses the dialog and is consumed.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog result = null;
		
		if (id == DIALOG_KEYPAD)
		{
			if (keypadDialog_ == null)
			{
				keypadDialog_ = new Dialog(this, android.R.style.Theme_Light_Panel);

				keypadDialog_.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						dialog.dismiss();
						return true;
					}
				});

				Window window = keypadDialog_.getWindow();
				keypadDialog_.setCanceledOnTouchOutside(true);
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// requestFeature has to come before setContentView on the dialog, which happens
				// after the table is built.
				window.requestFeature(Window.FEATURE_NO_TITLE);
				window.setFeatureInt(Window.FEATURE_NO_TITLE, 0);
				if (usePortrait_)
					window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				else
					window.setGravity(Gravity.TOP | Gravity.RIGHT);

				TableLayout table = new TableLayout(keypadDialog_.getContext());
				table.setPadding(10, 10, 10, 10);

				// Each anonymous TableRow fills itself in its initializer; the four rows give the
				// phone keypad 1-2-3, 4-5-6, 7-8-9 and *-0-#.
				table.addView(new TableRow(keypadDialog_.getContext())
				{
					{
						try
						{
							addView(new KeypadButton(getContext(), "1", lineHandler_));
							addView(new KeypadButton(getContext(), "2", lineHandler_));
							addView(new KeypadButton(getContext(), "3", lineHandler_));
						}
						catch (Exception e)
						{
							Log.e(TAG, "Exception", e);
						}
					}
				});

				table.addView(new TableRow(keypadDialog_.getContext())
				{
					{
						try
						{
							addView(new KeypadButton(getContext(), "4", lineHandler_));
							addView(new KeypadButton(getContext(), "5", lineHandler_));
							addView(new KeypadButton(getContext(), "6", lineHandler_));
						}
						catch (Exception e)
						{
							Log.e(TAG, "Exception", e);
						}
					}
				});

				table.addView(new TableRow(keypadDialog_.getContext())
				{
					{
						try
						{
							addView(new KeypadButton(getContext(), "7", lineHandler_));
							addView(new KeypadButton(getContext(), "8", lineHandler_));
							addView(new KeypadButton(getContext(), "9", lineHandler_));
						}
						catch (Exception e)
						{
							Log.e(TAG, "Exception", e);
						}
					}
				});

				table.addView(new TableRow(keypadDialog_.getContext())
				{
					{
						try
						{
							addView(new KeypadButton(getContext(), "*", lineHandler_));
							addView(new KeypadButton(getContext(), "0", lineHandler_));
							addView(new KeypadButton(getContext(), "#", lineHandler_));
						}
						catch (Exception e)
						{
							Log.e(TAG, "Exception", e);
						}
					}
				});

				keypadDialog_.setContentView(table);
			}
			result = keypadDialog_;
		}
		else
		if (id == DIALOG_DPAD)
		{
			if (dpadDialog_ == null)
			{
				dpadDialog_ = new Dialog(this, android.R.style.Theme_Light_Panel);

				dpadDialog_.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						dialog.dismiss();
						return true;
					}
				});

				Window window = dpadDialog_.getWindow();
				dpadDialog_.setCanceledOnTouchOutside(true);
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.requestFeature(Window.FEATURE_NO_TITLE);
				window.setFeatureInt(Window.FEATURE_NO_TITLE, 0);
				if (usePortrait_)
					window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				else
					window.setGravity(Gravity.TOP | Gravity.RIGHT);

				TableLayout table = new TableLayout(dpadDialog_.getContext());
				table.setPadding(10, 10, 10, 10);

				// Two rows of four: focus in, zoom in, up, zoom out; then focus out, left, down,
				// right. A drawable absent from the cache gives a button with no image.
				table.addView(new TableRow(dpadDialog_.getContext())
				{
					{
						try
						{
							addView(new DpadButton(getContext(), incall_drawables.get("incall_dpad_focus_in"), FECCAction.FECC_ACTION_FOCUSIN, lineHandler_));
							addView(new DpadButton(getContext(), incall_drawables.get("incall_dpad_zoom_in"), FECCAction.FECC_ACTION_ZOOMIN, lineHandler_));
							addView(new DpadButton(getContext(), incall_drawables.get("incall_dpad_arrow_up"), FECCAction.FECC_ACTION_UP, lineHandler_));
							addView(new DpadButton(getContext(), incall_drawables.get("incall_dpad_zoom_out"), FECCAction.FECC_ACTION_ZOOMOUT, lineHandler_));
						}
						catch (Exception e)
						{
							Log.e(TAG, "Exception", e);
						}
					}
				});

				table.addView(new TableRow(dpadDialog_.getContext())
				{
					{
						try
						{
							addView(new DpadButton(getContext(), incall_drawables.get("incall_dpad_focus_out"), FECCAction.FECC_ACTION_FOCUSOUT, lineHandler_));
							addView(new DpadButton(getContext(), incall_drawables.get("incall_dpad_arrow_left"), FECCAction.FECC_ACTION_LEFT, lineHandler_));
							addView(new DpadButton(getContext(), incall_drawables.get("incall_dpad_arrow_down"), FECCAction.FECC_ACTION_DOWN, lineHandler_));
							addView(new DpadButton(getContext(), incall_drawables.get("incall_dpad_arrow_right"), FECCAction.FECC_ACTION_RIGHT, lineHandler_));
						}
						catch (Exception e)
						{
							Log.e(TAG, "Exception", e);
						}
					}
				});

				dpadDialog_.setContentView(table);
			}
			result = dpadDialog_;
		}

        return result;
    }

	/**
	 * Unregisters from the core, tears the layout down, stops all three timers and releases the
	 * wake lock if it is still held.
	 */
	@Override
    protected void onDestroy()
    {
    	Log.i(TAG, "onDestroy "+hashCode());
    	super.onDestroy();

		isForeground_ = false;
		melleraCoreJNI_.removeInCallActivity(this);
		videoLayout_.onDestroy();

		unbindDrawables(videoLayout_);

    	updateVideoTimerHandler_.removeCallbacks(updateVideoTimerTask_);
    	updateRotationTimerHandler_.removeCallbacks(updateRotationTimerTask_);
    	tripleTapTimerHandler_.removeCallbacks(tripleTapTimerTask_);
    	
    	System.gc();
        Runtime.getRuntime().gc();

        if (updateRotationTimerTask_ != null)
        	updateRotationTimerHandler_.removeCallbacks(updateRotationTimerTask_);

        if (wakeLockScreenBrightness_.isHeld())
        	wakeLockScreenBrightness_.release();
    }

	/**
	 * Each gesture starts with no scroll action recorded; a running action is stopped elsewhere,
	 * at the finger lift.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		currentScrollAction_ = null;
		return true;
	}

	/**
	 * Stops the running scroll action. onTouchEvent also calls this with a null first event at
	 * every ACTION_UP.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (currentScrollAction_ != null)
		{
			lineHandler_.sendFECC(currentScrollAction_, false);
			currentScrollAction_ = null;
		}

		return true;
	}

	/**
	 * Arrow keys start a camera move and are consumed. In OpenGL mode the menu key toggles the
	 * drawn menu; that key and all other non-arrow keys then go to super as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		FECCAction action = null;

		if ((action = convKeyEventToFECCAction(event)) != null)
			lineHandler_.sendFECC(action, true);
		else
		{
			if (isUsingOpenGL_)
			{
				if (keyCode == KeyEvent.KEYCODE_MENU)
				{
					if (isOptionMenuOpen_)
					{
						bridge_.setMenuVisibility(false, "");
						isOptionMenuOpen_ = false;
					}
					else
						showOptionsMenuOpenGL();
				}
			}

			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Arrow keys stop the camera move started in onKeyDown. Other keys send DTMF on release when
	 * their character, upper-cased, is 0-9, A-F, # or *; for example 'b' sends "B". Dead keys,
	 * marked by COMBINING_ACCENT, and keys with no character go to super.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = true;
		FECCAction action = null;

		if ((action = convKeyEventToFECCAction(event)) != null)
			lineHandler_.sendFECC(action, false);
		else
		{
			int unicodeChar = event.getUnicodeChar();

			if (unicodeChar != 0 && (unicodeChar & KeyCharacterMap.COMBINING_ACCENT) == 0)
			{
				char c = (char) unicodeChar;
				boolean isDTMF = false;

				c = Character.toUpperCase(c);

				if (c >= '0' && c <= '9')
					isDTMF = true;
				else
				if (c >= 'A' && c <= 'F')
					isDTMF = true;
				else
				if (c == '#' || c == '*')
					isDTMF = true;

				if (isDTMF)
				{
					lineHandler_.sendDTMF(Character.toString(c));
				}
				else
					result = super.onKeyUp(keyCode, event);
			}
			else
				result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		optionMenuTapped(item.getItemId());
    	return super.onOptionsItemSelected(item);
    }

	/**
	 * Runs for the system menu; with OpenGL the drawn menu is hidden as well.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		isOptionMenuOpen_ = false;

		if (isUsingOpenGL_)
			bridge_.setMenuVisibility(false, "");
		else
			invalidateOptionsMenu();	// the panel is built again for the next opening
	}

	/**
	 * Tells the SDK core {"command":"activity_onPause","params":{"lineNum":n}}. If camera privacy
	 * is off it turns it on and records that the screen did so, so onResume undoes only that case
	 * and leaves a privacy mode chosen by the user on.
	 */
	@Override
	protected void onPause()
	{
		Log.i(TAG, "onPause "+hashCode());
		super.onPause();

		isForeground_ = false;
		videoLayout_.onPause();

		try
		{
			JSONObject jsonMainObject = new JSONObject();
			jsonMainObject.put("command", "activity_onPause");
			JSONObject params = new JSONObject();
			jsonMainObject.put("params", params);
			params.put("lineNum", lineHandler_.getLineNum());

			MelleraSDK.getMelleraCoreSDK().processCommand(jsonMainObject.toString());
		} catch (Exception e)
		{
			Log.e(TAG, "JSON error: " + e.getMessage());
		}

		wakeLockScreenBrightness_.release();
		
		if (!lineHandler_.isPrivacyModeOn()) {
			lineHandler_.setInCallRequestedPrivacyModeOn(true);
	    	lineHandler_.setCameraPrivacyMode(true);			
		}
	}

	/**
	 * Mirrors onPause: sends activity_onResume for the line and turns privacy off again only when
	 * onPause had turned it on.
	 */
	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume "+hashCode());
		super.onResume();

		isForeground_ = true;
		videoLayout_.onResume();

		if (!wakeLockScreenBrightness_.isHeld())
			wakeLockScreenBrightness_.acquire();
		
		try
		{
			JSONObject jsonMainObject = new JSONObject();
			jsonMainObject.put("command", "activity_onResume");
			JSONObject params = new JSONObject();
			jsonMainObject.put("params", params);
			params.put("lineNum", lineHandler_.getLineNum());

			MelleraSDK.getMelleraCoreSDK().processCommand(jsonMainObject.toString());
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if (lineHandler_.isInCallRequestedPrivacyModeOn()) {			
			lineHandler_.setCameraPrivacyMode(false);
		    lineHandler_.setInCallRequestedPrivacyModeOn(false);
		}
	}

	/**
	 * Example: distanceX 3, distanceY 25, start y 100, current y 300 gives DOWN. If RIGHT was
	 * running, RIGHT is stopped before DOWN starts. A repeated direction sends its start again on
	 * each qualifying callback.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		boolean result = false;

		float absDistanceX = Math.abs(distanceX);
		float absDistanceY = Math.abs(distanceY);
		FECCAction action = null;

		// The distances are the movement since the previous scroll callback, and at least one axis
		// must move 20 px or more. A move under 20 px on one axis makes the other axis the
		// direction. A move of 20 px or more on both axes, which is diagonal, gives no action. The
		// direction itself comes from the gesture start compared with the current point, not from
		// the sign of the delta. A drag of the PiP gives no action.
		if (!isInPIPMovement_ && !(absDistanceX < GESTURE_DIR_TOLERANCE && absDistanceY < GESTURE_DIR_TOLERANCE))
		{		
			if (e1 != null && e2 != null)
			{
		        float x0 = e1.getX();
		        float y0 = e1.getY();
		        float x1 = e2.getX();
		        float y1 = e2.getY();
	
				// When both distances are under 20 the outer test has already returned, so only
				// one of these two branches can set the action.
				if (absDistanceX < GESTURE_DIR_TOLERANCE)
				{
					if (y0 < y1)
						action = FECCAction.FECC_ACTION_DOWN;
					else
						action = FECCAction.FECC_ACTION_UP;
				}

				if (absDistanceY < GESTURE_DIR_TOLERANCE)
				{
					if (x0 < x1)
						action = FECCAction.FECC_ACTION_RIGHT;
					else
						action = FECCAction.FECC_ACTION_LEFT;
				}
	
		        if (action != null)
		        {
		        	if (currentScrollAction_ != null && action != currentScrollAction_)
						lineHandler_.sendFECC(currentScrollAction_, false);

		        	lineHandler_.sendFECC(action, true);
					result = true;
					currentScrollAction_ = action;
		        }
			}
		}

		return result;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	/**
	 * Taps inside the PiP with no menu open join a series: a gap over 250 ms since the last
	 * tap-down restarts at 0, else the index grows, and the runner is posted again each time.
	 * Example: taps 100 ms apart give 0, 1, 2 and the runner then sees 2 and switches the camera;
	 * a lone tap leaves 0 and acts as a single tap. Other taps reset the series and are handled at
	 * once.
	 */
	@Override
	public synchronized boolean onSingleTapUp(MotionEvent e)
	{
		boolean result;

		if (!isOptionMenuOpen_ && videoLayout_ != null && videoLayout_.isTapInPiP((int) e.getX(), (int) e.getY()))
		{
			if (e.getDownTime() - lastTapDownEventTime_ > MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP)
				tapDownTimeRecordsIndex_ = 0;
			else
				tapDownTimeRecordsIndex_++;

			lastTapDownEventTime_ = e.getDownTime();
			tapDownTimeRecords_[tapDownTimeRecordsIndex_ % 3] = lastTapDownEventTime_;

			if (tripleTapTimerTask_ != null)
			{
				tripleTapTimerHandler_.removeCallbacks(tripleTapTimerTask_);
				tripleTapTimerTask_.setTapDownIndexWhenRunnerPosted(tapDownTimeRecordsIndex_, (int) e.getX(), (int) e.getY());
				tripleTapTimerHandler_.postDelayed(tripleTapTimerTask_, MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP);
			}

			result = true;
		}
		else
		{
			tapDownTimeRecordsIndex_ = 0;
			result = manageSingleTapUp((int) e.getX(), (int) e.getY());
		}

		
		return result;
	}

	/**
	 * Tells the layout the call is starting and redraws it before the wake lock is taken.
	 */
	@Override
	protected void onStart()
	{
		Log.i(TAG, "onStart "+hashCode());

		super.onStart();
		
		if (videoLayout_ != null) {
			videoLayout_.callIsStartingNotification();
			videoLayout_.invalidate();
		}

		isForeground_ = true;
		wakeLockScreenBrightness_.acquire();
	}

	/**
	 * Tells the layout the call is closing and lets the screen dim.
	 */
	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop "+hashCode());
		super.onStop();

		if (videoLayout_ != null)
			videoLayout_.callIsClosingNotification();

		isForeground_ = false;

		if (wakeLockScreenBrightness_.isHeld())
			wakeLockScreenBrightness_.release();
	}

	/**
	 * PiP dragging works only in landscape OpenGL mode with PiP on and no menu open. A down inside
	 * the PiP stores the PiP's top-left minus the touch point, so the PiP follows the finger at
	 * the same grab point. Example: PiP left 100 grabbed at x 130 gives offset -30; moving the
	 * finger to x 400 puts the left edge at 370.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = true;

		if (videoLayout_.isPIPOn() && !isOptionMenuOpen_ && !usePortrait_ && isUsingOpenGL_)
		{
			Rect pipRect = videoLayout_.getCurrentPipPositionOnUI();

			// The gesture detector sees PiP drags too, so it tells a tap on the PiP from a drag;
			// onScroll moves no far-end camera while the PiP is dragged.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
		            if (pipRect.contains((int) event.getX(), (int) event.getY()) && !isInPIPMovement_)
		            {
		            	isInPIPMovement_ = true;
		            	pipTouchOffsetX_ = (int) (pipRect.left - event.getX());
		            	pipTouchOffsetY_ = (int) (pipRect.top - event.getY());
						pipRect.offsetTo((int) event.getX(), (int) event.getY());
						pipRect.offset(pipTouchOffsetX_, pipTouchOffsetY_);
						videoLayout_.setPipPositionOnUI(pipRect, true, true);
						break;
		            }

					// falls through
				case MotionEvent.ACTION_UP:
		            // A down outside the PiP falls into this case; with no drag in progress it
		            // falls on to the move case, which does nothing either.
		            if (isInPIPMovement_)
		            {
		            	isInPIPMovement_ = false;
		            	break;
		            }

					// falls through
				case MotionEvent.ACTION_MOVE:
					if (isInPIPMovement_)
					{
						pipRect.offsetTo((int) event.getX(), (int) event.getY());
						pipRect.offset(pipTouchOffsetX_, pipTouchOffsetY_);
						videoLayout_.setPipPositionOnUI(pipRect, true, true);
						break;
					}

					break;
			}
		}
		else
			isInPIPMovement_ = false;

		// Every event also goes to the gesture detector; only events it does not consume go to
		// super.
		if (!gestureDetector_.onTouchEvent(event))
			result = super.onTouchEvent(event);

		// A scroll lifted without a fling stops its move as a fling does.
		if (event.getAction() == MotionEvent.ACTION_UP)
			onFling(null, event, 0, 0);

		return result;
	}

	/**
	 * Each menu item names the current state and tapping it switches to the other one: MIC_ON (mic
	 * live) mutes, MIC_OFF unmutes, PRIVACY_MODE_OFF turns privacy on, PIPOFF turns the PiP on.
	 */
	public void optionMenuTapped(int itemId)
	{
		if (itemId == MENUID_DROPCALL)
		{
			lineHandler_.dropCall(false);
		}
		else
		if (itemId == MENUID_PRIVACY_MODE_OFF)
		{
			lineHandler_.setCameraPrivacyMode(true);
		}
		else
		if (itemId == MENUID_PRIVACY_MODE_ON)
		{
			lineHandler_.setCameraPrivacyMode(false);
		}
		else
		if (itemId == MENUID_MIC_ON)
		{
			lineHandler_.setMicMuted(true);
		}
		else
		if (itemId == MENUID_MIC_OFF)
		{
			lineHandler_.setMicMuted(false);
		}
		else
		if (itemId == MENUID_KEYPAD)
		{
			showDialog(DIALOG_KEYPAD);
		}
		else
		if (itemId == MENUID_PIPOFF)
		{
			if (videoLayout_ != null)
				videoLayout_.setPIPOn();
		}
		else
		if (itemId == MENUID_PIPON)
		{
			if (videoLayout_ != null)
				videoLayout_.setPIPOff();
		}
		else
		if (itemId == MENUID_DPAD)
		{
			showDialog(DIALOG_DPAD);
		}
		else
		if (itemId == MENUID_SWITCHCAMERA)
		{
			switchCamera();
		}
		else
		if (itemId == MENUID_SWITCH_H239)
		{
			switchRenderH239();
		}
	}

	/**
	 * Shows at most one drop-or-return dialog. Drop hides it, drops the call and finishes the
	 * activity; return only hides it; cancelling it by back or a touch outside clears the field.
	 */
	public void showInCallDialog(final LineHandler lineHandler)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (onCallDialog_ == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(InCallActivity.this);
					builder.setMessage(translations_.getStringFromCoreTranslations("ANDROID_INCALL_BACKBUTTON_DIALOG_MESSAGE"));

					builder.setPositiveButton(translations_.getStringFromCoreTranslations("ANDROID_INCALL_BACKBUTTON_DIALOG_DROP"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							hideOnCallDialog();
							lineHandler.dropCall(false);
							finish();
						}
					});
					builder.setNegativeButton(translations_.getStringFromCoreTranslations("ANDROID_INCALL_BACKBUTTON_DIALOG_RETURN"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							hideOnCallDialog();
						}
					});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							onCallDialog_ = null;
						}
					});

					onCallDialog_ = builder.create();
					onCallDialog_.show();
				}
			}
		});
	}

	/**
	 * Decides a tap series once 250 ms pass with no new tap, by comparing the current tap index
	 * with the one recorded when it was posted.
	 */
	private class TripleTapRunner implements Runnable
	{
		InCallActivity parent_;
		long tapIndexWhenPosted_;
		int tapX;
		int tapY;

		TripleTapRunner(InCallActivity parent)
		{
			parent_ = parent;
		}

		public void run()
		{
			// An index of 2 or more means at least three taps in the series.
			if (parent_.tapDownTimeRecordsIndex_ >= 2)
			{
				parent_.tapDownTimeRecordsIndex_ = 0;
				parent_.manageTripleTap();
			}
			else
			if (parent_.tapDownTimeRecordsIndex_ == tapIndexWhenPosted_)
			{
				parent_.tapDownTimeRecordsIndex_ = 0;

				// While an H.239 stream is received the real tap point is passed so the bridge can
				// check for the H.239 switch; otherwise (0, 0) is passed and a closed menu just
				// opens.
				if (parent_.bridge_.getH239Rx()) 
					parent_.manageSingleTapUp(tapX, tapY);
				else
					parent_.manageSingleTapUp(0, 0);
			}
		}

		public void setTapDownIndexWhenRunnerPosted(long tapDownTimeRecordsIndex, int tapX, int tapY)
		{
			this.tapX = tapX;
			this.tapY = tapY;
			tapIndexWhenPosted_ = tapDownTimeRecordsIndex;
		}
	}

	/**
	 * Sends the bridge the state that decides which item of each pair it draws, as "Y"/"N" flags
	 * in JSON. If any lookup throws, the flags added before it are still sent.
	 */
	public void showOptionsMenuOpenGL()
	{
		if (isUsingOpenGL_)
		{
			isOptionMenuOpen_ = true;
			JSONObject jsonMenuSettings = new JSONObject();

			try
			{
				jsonMenuSettings.put("isMicMuted", lineHandler_.isMicMuted() ? "Y" : "N");
				jsonMenuSettings.put("isPrivacyModeOn", lineHandler_.isPrivacyModeOn() ? "Y" : "N");
				jsonMenuSettings.put("isPIPOn", videoLayout_.isPIPOn() ? "Y" : "N");
				jsonMenuSettings.put("hasDataChannelOut", lineHandler_.hasDataChannelOut() ? "Y" : "N");
				jsonMenuSettings.put("isUsingOnlyBackCamera", (CapturerVideo_Camera.getInstanceNotSynchronized().getMainCameraInfo() == CameraInfo.BACK_CAMERA) ? "Y" : "N");
			}
			catch (Exception ex)	// JSON calls... ignored
			{
			}
			bridge_.setMenuVisibility(true, jsonMenuSettings.toString());
		}
	}

	/**
	 * Toggles between the front and back camera. In fixed-landscape mode it sets the camera layout
	 * to landscape at ROTATION_90 here; with rotation support checkUpdatedLayout sees the camera
	 * change through lastUsingBackCamera_ and re-lays the surface.
	 */
	public void switchCamera()
	{
		CapturerVideo_Camera camera = CapturerVideo_Camera.getInstance();
		camera.useBackCamera(!camera.usingBackCamera());
		
		if (!deviceSupportsRotationChange_)
			camera.setLayout(VideoLayout.Layout.LAYOUT_LANDSCAPE, Surface.ROTATION_90, naturalOrientation_, deviceSupportsRotationChange_, isUsingOpenGL_);
	}

	/**
	 * Flips H.239 rendering in the bridge and tells the line handler whether H.239 is now the
	 * active medium.
	 */
	public void switchRenderH239()
	{
		boolean renderH239 = !bridge_.getH239Rendering();
		
		bridge_.setH239Rendering(renderH239);
		ApplicationHandler.getApplicationHandler().getLineHandler().setIsH239ActiveMedium(renderH239);
	}
}
