/*
 * Robolectric tests of the in-call screen, plus the helpers that InCallRulesTest reuses. call
 * registers two cameras, signs in and dials from the main screen, then builds InCallActivity.
 * shown walks every window Robolectric's window manager holds to find visible text views by their
 * text; menuShows and choose use it to read and click the options menu that a tap opens. Results
 * are read from the engine stub (lastParams, Media, line state), VideoComposerBridge, and the
 * camera and audio shadows, with idle after each action so replies arrive first.
 */
package com.mellera.miroid;

import static com.mellera.miroid.AppStarter.idle;
import static com.mellera.miroid.AppStarter.lastParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.mellera.dylogicmmandroid.CapturerAudio_AudioRecord;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.enginestub.CoreEngine;
import com.mellera.enginestub.Media;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.softphone.core.InCallActivity;
import com.mellera.softphone.core.MelleraCoreJNI;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {

	/**
	 * A phone with a back (0) and a front (1) camera, signed in, calling carol from the dial box;
	 * then the view tab's in-call screen, built as the tab would.
	 */
	static ActivityController<InCallActivity> call() throws Exception {
		// Camera ids 0 and 1 are registered with facing equal to the id; the call's PIP opens
		// camera 1.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			camera.facing = facing;
			ShadowCamera.addCameraInfo(facing, camera);
		}
		AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText)main.findViewById(R.id.main_dial_string)).setText("carol@example.org");
		// Clicking call with the address in the dial box places the call through the app, and idle
		// lets it connect before the in-call screen is built.
		main.findViewById(R.id.main_dial_call).performClick();
		idle();
		// This host's device settings warnings are closed: while a dialog shows, Robolectric's
		// display keeps its size.
		for (Dialog warning : ShadowDialog.getShownDialogs()) {
			warning.dismiss();
		}
		// The controller is returned rather than the activity, so tests can pause and resume the
		// screen.
		return Robolectric.buildActivity(InCallActivity.class).setup();
	}

	static Media media() {
		return CoreEngine.getCurrent().getMedia();
	}

	static VideoComposerBridge bridge() {
		return VideoComposerBridge.getInstance();
	}

	static void touch(InCallActivity activity, long downTime, int action, int x, int y) {
		// Both events of a tap carry the same down time and an event time 40 ms later, so they
		// read as one short press.
		activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 40, action, x, y, 0));
	}

	static void tap(InCallActivity activity, long time, int x, int y) {
		touch(activity, time, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, time, MotionEvent.ACTION_UP, x, y);
		// idle after the up lets the activity act on the finished tap before the caller checks.
		idle();
	}

	/**
	 * The text views shown with that text, the last window's first.
	 */
	static List<TextView> shown(String text) {
		List<TextView> found = new ArrayList<TextView>();
		List<View> windows = ((ShadowWindowManagerImpl)Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
		// Walks windows from the last added to the first, so matches in the topmost window come
		// first and get(0) in callers picks from it.
		for (int i = windows.size() - 1; i >= 0; i--) {
			find(text, windows.get(i), found);
		}
		return found;
	}

	private static void find(String text, View view, List<TextView> found) {
		// isShown also needs every ancestor visible, so text in hidden parts of a window never
		// matches; view groups are searched depth-first.
		if (view instanceof TextView && ((TextView)view).getText().toString().equals(text) && view.isShown()) {
			found.add((TextView)view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			find(text, ((ViewGroup)view).getChildAt(i), found);
		}
	}

	/**
	 * The titles among those that the options menu, opened by a tap, shows first.
	 */
	static List<String> menuShows(InCallActivity activity, String... titles) {
		// Taps near the top left, away from the PIP in its default bottom-right corner, and closes
		// the menu afterwards so the next call starts with it closed.
		tap(activity, SystemClock.uptimeMillis(), 5, 5);
		List<String> shownTitles = new ArrayList<String>();
		for (String title : titles) {
			if (!shown(title).isEmpty()) {
				shownTitles.add(title);
			}
		}
		activity.closeOptionsMenu();
		idle();
		return shownTitles;
	}

	/**
	 * Taps the screen, which opens the options menu, and chooses the item of that title, under
	 * "More" when it is not among the first.
	 */
	static void choose(InCallActivity activity, String title) {
		tap(activity, SystemClock.uptimeMillis(), 5, 5);
		// A title missing from the first page is reached by clicking "More" first.
		if (shown(title).isEmpty()) {
			shown("More").get(0).performClick();
			idle();
		}
		View item = shown(title).get(0);
		// Climbs from the text view to the row that sits directly in an AbsListView. An item in a
		// list is clicked through performItemClick, so the list's item-click listener runs, and
		// any other item is clicked as a plain view.
		while (!(item.getParent() instanceof AbsListView) && item.getParent() instanceof View) {
			item = (View)item.getParent();
		}
		if (item.getParent() instanceof AbsListView) {
			AbsListView list = (AbsListView)item.getParent();
			list.performItemClick(item, list.getPositionForView(item), 0);
		} else {
			shown(title).get(0).performClick();
		}
		idle();
	}

	static View localView(InCallActivity activity) {
		ViewGroup layout = activity.getVideoLayout();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// The PIP is the layout's SurfaceView child; the remote video is the other child.
			if (layout.getChildAt(i) instanceof SurfaceView) {
				return layout.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void theInCallScreenShowsTheCallAndShowInCallActivityOpensItWithItsMenu() throws Exception {
		InCallActivity activity = call().get();
		ViewGroup layout = activity.getVideoLayout();
		// The remote view's height matches the height the bridge reports for the remote video.
		assertEquals(bridge().getRemoteVideoPosition().height(), layout.getChildAt(0).getHeight());
		// The PIP, the front camera's preview, is in the bottom right corner.
		View local = localView(activity);
		assertEquals(layout.getWidth(), local.getRight());
		assertEquals(layout.getHeight(), local.getBottom());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// showInCallActivity starts the screen through the application. A second activity built
		// from that intent shows "Hang up" with a top drawable (index 1), and clicking it frees
		// the line and finishes the screen.
		MelleraCoreJNI.getInstance().showInCallActivity(true);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		InCallActivity shown = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
		idle();
		TextView drop = shown("Hang up").get(0);
		assertNotNull(drop.getCompoundDrawables()[1]);
		drop.performClick();
		idle();
		assertEquals("FREE", CoreEngine.getCurrent().getCalls().getLineState());
		assertTrue(shown.isFinishing());
	}

	@Test
	public void theMenuMutesHidesTheCameraTurnsThePipAndSwitchesTheCameraPerTheEnginesAnswers() throws Exception {
		InCallActivity activity = call().get();
		// The first page shows only the current states "Mic on" and "Camera on"; "PiP on" is not
		// among the first items and is reached through "More".
		assertEquals(Arrays.asList("Hang up", "Camera control", "Keypad", "Mic on", "Camera on", "More"),
				menuShows(activity, "Hang up", "Camera control", "Keypad", "Mic on", "Mic off", "Camera on", "Camera off", "PiP on", "More"));

		// Choosing "Mic on" sends setMicMuted true, and the item then reads "Mic off", which
		// unmutes.
		choose(activity, "Mic on");
		assertTrue(lastParams("setMicMuted").getBoolean("micMuted"));
		choose(activity, "Mic off");
		assertFalse(lastParams("setMicMuted").getBoolean("micMuted"));

		// Choosing "Camera on" hides the local view, and the item becomes "Camera off", which
		// shows it again.
		choose(activity, "Camera on");
		assertEquals(View.GONE, localView(activity).getVisibility());
		assertEquals(Arrays.asList("Camera off"), menuShows(activity, "Camera on", "Camera off"));
		choose(activity, "Camera off");
		assertEquals(View.VISIBLE, localView(activity).getVisibility());

		choose(activity, "PiP on");
		assertFalse(bridge().getLocalVideoVisible());
		choose(activity, "PiP off");
		assertTrue(bridge().getLocalVideoVisible());

		// "Switch camera" moves from the front camera to camera 0.
		choose(activity, "Switch camera");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void theH239SwitchShowsWhileTheFarEndSendsContent() throws Exception {
		InCallActivity activity = call().get();
		// "Switch content" shows only while the far end sends H.239 content. The first choice asks
		// the engine to show the stream and the bridge renders it; the second stops the rendering.
		assertTrue(menuShows(activity, "Switch content").isEmpty());
		media().startH239();
		idle();
		choose(activity, "Switch content");
		assertTrue(lastParams("showH239Stream").getBoolean("show"));
		assertTrue(bridge().getH239Rendering());
		choose(activity, "Switch content");
		assertFalse(bridge().getH239Rendering());

		media().stopH239();
		idle();
		assertTrue(menuShows(activity, "Switch content").isEmpty());
	}

	@Test
	public void theKeypadSendsDtmfAndTheDpadMovesTheFarEndCamera() throws Exception {
		InCallActivity activity = call().get();
		choose(activity, "Keypad");
		for (String digit : new String[] { "5", "#" }) {
			// The keypad's keys are clicked as text views, and the digits reach the engine as one
			// DTMF string.
			shown(digit).get(0).performClick();
		}
		idle();
		assertEquals("5#", media().getDtmf());
		// The keypad dialog is dismissed so the camera control dialog becomes the latest.
		ShadowDialog.getLatestDialog().dismiss();

		choose(activity, "Camera control");
		Dialog dpad = ShadowDialog.getLatestDialog();
		ViewGroup table = (ViewGroup)((ViewGroup)dpad.findViewById(android.R.id.content)).getChildAt(0);
		// The camera control dialog's content holds a table, and the second cell of its first row
		// is expected to be zoom in; a down and an up give its start and stop.
		View zoomIn = ((ViewGroup)table.getChildAt(0)).getChildAt(1);
		long now = SystemClock.uptimeMillis();
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		assertEquals(Arrays.asList("FECC_ACTION_ZOOMIN start", "FECC_ACTION_ZOOMIN stop"), media().getFecc());
	}

	@Test
	public void backAsksWhetherToDropOrReturn() throws Exception {
		InCallActivity activity = call().get();
		activity.onBackPressed();
		idle();
		// Back asks first: "Return to call" keeps the line connected and the screen open, and "End
		// call" frees the line and finishes the screen.
		assertNotNull(shown("A call is in progress. End the call?").get(0));
		shown("Return to call").get(0).performClick();
		idle();
		assertEquals("STATE_CONNECTED", CoreEngine.getCurrent().getCalls().getLineState());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		idle();
		shown("End call").get(0).performClick();
		idle();
		assertEquals("FREE", CoreEngine.getCurrent().getCalls().getLineState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingTheScreenTurnsPrivacyOnAndComingBackOffOnlyIfItWasTheScreensDoing() throws Exception {
		ActivityController<InCallActivity> controller = call();
		controller.pause();
		idle();
		assertTrue(lastParams("setCameraPrivacyMode").getBoolean("privacyMode"));
		assertEquals(0, lastParams("activity_onPause").getInt("lineNum"));
		controller.resume();
		idle();
		assertFalse(lastParams("setCameraPrivacyMode").getBoolean("privacyMode"));

		// Once the camera is turned off from the menu, a pause and resume send no privacy command
		// and the local view stays hidden.
		choose(controller.get(), "Camera on");
		int privacyCommands = AppStarter.sent("setCameraPrivacyMode").size();
		controller.pause().resume();
		idle();
		assertEquals(privacyCommands, AppStarter.sent("setCameraPrivacyMode").size());
		assertEquals(View.GONE, localView(controller.get()).getVisibility());
	}

	@Test
	public void theSpeakerphoneFollowsTheHeadsetAndBluetoothAndTheAudioRunsWhileConnected() throws Exception {
		AudioManager audio = (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		List<Byte> played = new ArrayList<Byte>();
		// Registered before the call so the first track is caught; records each track written and
		// the first byte of each buffer.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			tracks.add(track);
			played.add(data[0]);
		});
		call();
		assertTrue(audio.isSpeakerphoneOn());
		// Plugging in a headset turns the speakerphone off. After unplugging, a connected
		// Bluetooth SCO state keeps it off and turns SCO on.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertFalse(audio.isSpeakerphoneOn());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		idle();
		assertFalse(audio.isSpeakerphoneOn());
		assertTrue(audio.isBluetoothScoOn());

		// The microphone's buffers reach the engine; the far end's speech reaches the track when
		// it asks for more (the platform's periodic notification).
		for (int i = 0; i < 50 && media().getCapturedBytes() == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(media().getCapturedBytes() > 0);
		media().speak(new byte[] { 42, 42 });
		// Posts to the first track, through reflection, the platform event that the comment above
		// calls the periodic notification, so the far end's queued bytes are written and the last
		// byte played is 42.
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<AudioTrack>(tracks.get(0))), ClassParameter.from(int.class, 4),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
		idle();
		assertEquals(Byte.valueOf((byte)42), played.get(played.size() - 1));

		CoreEngine.getCurrent().getCalls().hangUp();
		idle();
		// Hanging up stops the audio capture.
		assertFalse(CapturerAudio_AudioRecord.getInstance().isRunning());
	}

	@Test
	public void softwareFramesUpTo1280x1024DrawEachTimeAndAnUpperPipKeepsThePictureOnTheScreen() throws Exception {
		ViewGroup layout = call().get().getVideoLayout();
		// No decoder gives frames here: the layout's bridge reports the largest the buffer takes.
		ReflectionHelpers.setField(layout, "bridge_", new VideoComposerBridge(RuntimeEnvironment.getApplication()) {
			@Override
			public void onRenderToBuffer(int[] widthAndHeight, ByteBuffer buffer) {
				widthAndHeight[0] = 1280;
				widthAndHeight[1] = 1024;
			}
		});
		MiroidApplication.getInstance().setPIPPositionPreference("Upper Left");
		// The remote view is whichever of the first two children is not the PIP's SurfaceView.
		View remote = layout.getChildAt(layout.getChildAt(0) instanceof SurfaceView ? 1 : 0);
		for (int i = 0; i < 2; i++) {
			// Drawing twice checks that each draw, not just the first, takes the frame; with the
			// PIP in the upper left, the remote view still ends at the layout's bottom.
			remote.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		}
		assertEquals(layout.getHeight(), remote.getBottom());
	}

	@Test
	public void anUnregisteredListenerHearsNoMoreEvents() throws Exception {
		AppStarter.startService();
		List<String> heard = new ArrayList<String>();
		MelleraCoreSDKListener listener = new MelleraCoreSDKListener() {
			public void onEvent(String event, String jsonEvent) {
				heard.add(event);
			}

			public void onResponse(String command, String jsonResponse) {
			}
		};
		MelleraCoreJNI.getInstance().registerListener(listener);
		// The listener is removed before the event is sent, so an event sent afterwards reaches no
		// listener.
		MelleraCoreJNI.getInstance().unregisterListener(listener);
		CoreEngine.getCurrent().sendEvent("anEvent", new JSONObject());
		idle();
		assertTrue(heard.isEmpty());
	}
}
