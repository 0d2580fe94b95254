/*
 * Robolectric tests of the in-call input and layout rules. Keys, swipes and taps on InCallActivity
 * turn into far-end camera (FECC) commands, DTMF digits, camera switches or the menu, and the
 * picture-in-picture follows a corner preference, drags and display rotation. Each in-call test
 * starts from InCallTest.call, a connected call on the in-call screen, and reads results from the
 * engine stub's Media recordings, VideoComposerBridge positions and Robolectric's camera shadow.
 * VideoLayoutPositionEngine is also run on its own to check that both videos fit inside their
 * area.
 */
package com.mellera.miroid;

import static com.mellera.miroid.AppStarter.idle;
import static com.mellera.miroid.InCallTest.bridge;
import static com.mellera.miroid.InCallTest.call;
import static com.mellera.miroid.InCallTest.media;
import static com.mellera.miroid.InCallTest.shown;
import static com.mellera.miroid.InCallTest.tap;
import static com.mellera.miroid.InCallTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.mellera.enginestub.CoreEngine;
import com.mellera.softphone.core.InCallActivity;
import com.mellera.softphone.core.VideoLayoutPositionEngine;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InCallRulesTest {

	/**
	 * Sends a down and then an up for the key, so a FECC move shows both its start and its stop.
	 */
	private static void press(InCallActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static MotionEvent at(float x, float y) {
		// Down time and event time are zero, so only the position differs between events built
		// here.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
	}

	private static void redial(String pipPosition) throws Exception {
		MiroidApplication app = MiroidApplication.getInstance();
		// Hangs up and sets the preference before dialing again, so the new call's layout places
		// the PIP by that preference.
		CoreEngine.getCurrent().getCalls().hangUp();
		idle();
		app.setPIPPositionPreference(pipPosition);
		app.getLineHandler().makeCall("carol@example.org", null, null);
		idle();
	}

	@Test
	public void dpadKeysMoveTheFarEndCameraAndTypedDtmfCharactersAreSent() throws Exception {
		InCallActivity activity = call().get();
		press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		press(activity, KeyEvent.KEYCODE_DPAD_UP);
		// G is pressed as well but is not in the expected DTMF string, while the digit, A, E,
		// pound and star are.
		for (int key : new int[] { KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_STAR }) {
			press(activity, key);
		}
		idle();
		assertEquals(Arrays.asList("FECC_ACTION_LEFT start", "FECC_ACTION_LEFT stop", "FECC_ACTION_UP start", "FECC_ACTION_UP stop"), media().getFecc());
		assertEquals("7AE#*", media().getDtmf());
	}

	@Test
	public void aSwipeMovesTheFarEndCameraAlongTheAxisThatMovedLessThanTheTolerance() throws Exception {
		InCallActivity activity = call().get();
		// The last two arguments are the scroll distances. 30 sideways with 5 the other way starts
		// a right move.
		assertTrue(activity.onScroll(at(10, 10), at(100, 14), 30, 5));
		// Turning stops the first move before the second starts.
		assertTrue(activity.onScroll(at(10, 10), at(104, 60), 5, 25));
		// Diagonal, or too little on both axes: no move.
		assertFalse(activity.onScroll(at(10, 10), at(130, 90), 25, 25));
		// Scroll distances of 19 on both axes start no move, just as 25 on both do.
		assertFalse(activity.onScroll(at(10, 10), at(131, 91), 19, 19));
		// 30 vertically with 4 sideways starts an up move, and the fling that follows stops it,
		// giving the last start and stop pair.
		activity.onScroll(at(10, 80), at(9, 20), 4, 30);
		activity.onFling(at(10, 80), at(9, 20), 0, 0);
		idle();
		assertEquals(Arrays.asList("FECC_ACTION_RIGHT start", "FECC_ACTION_RIGHT stop", "FECC_ACTION_DOWN start",
				"FECC_ACTION_DOWN stop", "FECC_ACTION_UP start", "FECC_ACTION_UP stop"), media().getFecc());

		// A slow drag, lifted without a fling, stops its move too.
		long now = SystemClock.uptimeMillis();
		touch(activity, now, MotionEvent.ACTION_DOWN, 10, 100);
		touch(activity, now + 1000, MotionEvent.ACTION_MOVE, 100, 102);
		touch(activity, now + 2000, MotionEvent.ACTION_UP, 100, 102);
		idle();
		List<String> fecc = media().getFecc();
		// subList(6) skips the six records of the swipes above, leaving only the drag's right
		// start and stop.
		assertEquals(Arrays.asList("FECC_ACTION_RIGHT start", "FECC_ACTION_RIGHT stop"), fecc.subList(6, fecc.size()));
	}

	@Test
	public void threeQuickTapsOnThePipSwitchTheCameraAndFewerOpenTheMenu() throws Exception {
		InCallActivity activity = call().get();
		Rect pip = bridge().getLocalVideoPosition();
		long now = SystemClock.uptimeMillis();
		// Three taps on the PIP centre within 380 ms; idleFor lets the tap window run out before
		// the checks. The switch opens camera 0, the back camera that call registered, and the
		// menu stays closed.
		for (long time : new long[] { now, now + 200, now + 380 }) {
			tap(activity, time, pip.centerX(), pip.centerY());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shown("Hang up").isEmpty());

		// A gap over 250 ms starts the count again: two taps are a single tap.
		for (long time : new long[] { now + 1000, now + 1300, now + 1500 }) {
			tap(activity, time, pip.centerX(), pip.centerY());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(shown("Hang up").isEmpty());
	}

	@Test
	public void thePipCornerFollowsThePreferenceAndADraggedPipStaysInsideAndIsRemembered() throws Exception {
		InCallActivity activity = call().get();
		// The layout size is read once and used for every expected rectangle below.
		int width = activity.getVideoLayout().getWidth();
		int height = activity.getVideoLayout().getHeight();
		redial("Upper Left");
		Rect pip = bridge().getLocalVideoPosition();
		assertEquals(new Rect(0, 0, pip.width(), pip.height()), pip);
		redial("Hidden");
		assertFalse(bridge().getLocalVideoVisible());
		// Before any drag, "Remember Last" puts the PIP in the bottom right corner, the same place
		// call's default shows it.
		redial("Remember Last");
		assertEquals(new Rect(width - pip.width(), height - pip.height(), width, height), bridge().getLocalVideoPosition());

		// Dragging is OpenGL's (which does not run here): the PIP follows the finger, kept inside.
		ReflectionHelpers.setField(activity, "isUsingOpenGL_", true);
		long now = SystemClock.uptimeMillis();
		touch(activity, now, MotionEvent.ACTION_DOWN, width - 10, height - 10);
		Thread.sleep(20);
		// The finger ends left of and below the layout, and the PIP is expected flush with the
		// left and bottom edges.
		touch(activity, now, MotionEvent.ACTION_MOVE, 40, height + 300);
		touch(activity, now, MotionEvent.ACTION_UP, 40, height + 300);
		Rect dragged = new Rect(0, height - pip.height(), pip.width(), height);
		assertEquals(dragged, bridge().getLocalVideoPosition());
		// Redialing with "Remember Last" puts the PIP back where it was dragged.
		redial("Remember Last");
		assertEquals(dragged, bridge().getLocalVideoPosition());

		// Three quick taps on the PIP are no drag: they switch the camera.
		for (long time : new long[] { now + 1000, now + 1200, now + 1400 }) {
			tap(activity, time, dragged.centerX(), dragged.centerY());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void theLayoutTurnsWithTheDisplayFromItsNaturalOrientation() throws Exception {
		InCallActivity activity = call().get();
		ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
		// A phone, portrait by nature, turned a quarter: landscape.
		display.setRotation(Surface.ROTATION_90);
		activity.checkUpdatedLayout();
		// On a portrait-natured display turned 90 degrees, the remote video fills the 320 height
		// with an 11:9 width.
		assertEquals(new Rect(0, 0, 320 * 11 / 9, 320), bridge().getRemoteVideoPosition());
		// Display and layout are set to the same landscape size, so the next check sees the
		// rotated size as it stands.
		display.setWidth(470);
		display.setHeight(320);
		activity.getVideoLayout().layout(0, 0, 470, 320);
		activity.checkUpdatedLayout();

		// A tablet, landscape by nature, turned a quarter: portrait.
		activity.naturalOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
		display.setRotation(Surface.ROTATION_270);
		activity.checkUpdatedLayout();
		assertEquals(new Rect(0, 0, 320, 320 * 9 / 11), bridge().getRemoteVideoPosition());
	}

	private static void assertInside(int width, int height, int orientation, float remoteAspectRatio) {
		// A fresh engine is set up with its area, then its status (video on, orientation, remote
		// aspect ratio), and only then asked for positions, which the two rectangles are read
		// from.
		VideoLayoutPositionEngine engine = new VideoLayoutPositionEngine();
		engine.setArea(0, 0, width, height);
		engine.updateStatus(true, orientation, remoteAspectRatio);
		engine.updatePositions();
		assertTrue(new Rect(0, 0, width, height).contains(engine.getRemotePosition()));
		assertTrue(new Rect(0, 0, width, height).contains(engine.getLocalPosition()));
	}

	@Test
	public void theRemoteVideoAndThePipFitInsideTheArea() {
		// Widescreen video in a 4:3 landscape area.
		assertInside(400, 300, Configuration.ORIENTATION_LANDSCAPE, 16f / 9);
		// Portrait: the strip below the remote is wider than tall, but by less than the PIP's 11:9.
		assertInside(320, 560, Configuration.ORIENTATION_PORTRAIT, 11f / 9);
	}
}
