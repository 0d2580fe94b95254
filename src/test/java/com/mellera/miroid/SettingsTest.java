/*
 * Robolectric tests of the settings screen and of the system broadcasts that change what the
 * application tells the core engine. The settings screen is reached the way a user reaches it: a
 * menu click on MainActivity, then the intent that click started is used to build
 * SettingsActivity. What reached the engine is read back with AppStarter's sent() and
 * lastParams(), which give the messages sent under a name and the parameters of the newest one.
 * Each check therefore follows the action that should have caused it, usually after idle().
 */
package com.mellera.miroid;

import static com.mellera.miroid.AppStarter.idle;
import static com.mellera.miroid.AppStarter.lastParams;
import static com.mellera.miroid.AppStarter.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.mellera.enginestub.CoreEngine;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Builds a fresh main screen when only the settings screen matters, as when reopening it after
	 * finish().
	 */
	private static SettingsActivity openSettings() {
		return openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/**
	 * Uses the exact intent the menu click started, so the settings screen gets whatever the main
	 * screen put on it; clickMenuItem returning false fails the test first.
	 */
	private static SettingsActivity openSettings(MainActivity main) {
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_main_settings));
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
	}

	private static CheckBox box(SettingsActivity settings, int id) {
		return (CheckBox)settings.findViewById(id);
	}

	/**
	 * idle() follows every broadcast, so its receivers have run before the test reads what they
	 * sent.
	 */
	private static void broadcast(MiroidApplication app, Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	/**
	 * ACTION_HEADSET_PLUG carries its state as an int extra: the tests below use 1 for plugged in
	 * and 0 for unplugged.
	 */
	private static Intent headset(int state) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
	}

	/**
	 * Reads useAEC from the newest setCoreSettings message only; getJSONObject and getBoolean
	 * throw JSONException if the key is missing, which fails the test.
	 */
	private static boolean aecSent() throws Exception {
		return lastParams("setCoreSettings").getJSONObject("coreSettings").getBoolean("useAEC");
	}

	/**
	 * Ring options are read by the application at once after a click, while the picture-in-picture
	 * position and echo cancellation are read after idle(); a reopened screen must show all stored
	 * values.
	 */
	@Test
	public void settingsScreenChangesWhatTheApplicationReads() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		SettingsActivity settings = openSettings(main.get());
		assertSame(settings, app.getSettingsActivity());
		// Over the main screen, the settings make the application bring it to the front.
		main.pause();
		// With the main screen paused, showMainActivity(false) must start it with
		// FLAG_ACTIVITY_REORDER_TO_FRONT, which brings the existing instance forward instead of
		// stacking a new one.
		app.showMainActivity(false);
		assertTrue((shadowOf(main.get()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(box(settings, R.id.settings_ring_audio).isChecked());
		assertFalse(box(settings, R.id.settings_ring_flash).isChecked());
		assertFalse(box(settings, R.id.settings_software_aec).isChecked());

		// Each click toggles its box: audio goes from on to off and flash from off to on, and
		// vibrator ends on, so it started off.
		box(settings, R.id.settings_ring_audio).performClick();
		box(settings, R.id.settings_ring_flash).performClick();
		box(settings, R.id.settings_ring_vibrator).performClick();
		assertFalse(app.isAudioRingEnabled());
		assertTrue(app.isFlashRingEnabled());
		assertTrue(app.isVibratorRingEnabled());

		((Spinner)settings.findViewById(R.id.settings_pip_position)).setSelection(5);
		idle();
		assertEquals("Hidden", app.getPIPPositionPreference());

		// Turning echo cancellation on sends useAEC true in setCoreSettings, and the engine's own
		// core settings then hold true too.
		box(settings, R.id.settings_software_aec).performClick();
		idle();
		assertTrue(aecSent());
		assertTrue(CoreEngine.getCurrent().getCoreSettings().getBoolean("useAEC"));

		// Opened again, the screen shows what was stored.
		settings.finish();
		SettingsActivity again = openSettings();
		assertFalse(box(again, R.id.settings_ring_audio).isChecked());
		assertTrue(box(again, R.id.settings_software_aec).isChecked());
		assertEquals(5, ((Spinner)again.findViewById(R.id.settings_pip_position)).getSelectedItemPosition());
	}

	/**
	 * While a headset is plugged in, useAEC is sent false whatever the setting; once it is
	 * unplugged, the stored choice is sent again.
	 */
	@Test
	public void aHeadsetKeepsEchoCancellationOffWhateverTheSetting() throws Exception {
		MiroidApplication app = AppStarter.startService();
		// Before the application is up nothing is sent; the login's first settings apply the rule.
		broadcast(app, headset(1));
		// The plug event before login sends no core settings at all.
		assertTrue(sent("setCoreSettings").isEmpty());
		AppStarter.passLicence(app);
		app.performAuthentication("alice", "wonderland", "");
		idle();
		assertFalse(aecSent());

		SettingsActivity settings = openSettings();
		box(settings, R.id.settings_software_aec).performClick();
		// The count is still one after the click, so with the headset in, the setting change sends
		// nothing on its own; the unplug below is what sends true.
		assertEquals(1, sent("setCoreSettings").size());

		broadcast(app, headset(0));
		assertTrue(aecSent());
		broadcast(app, headset(1));
		assertFalse(aecSent());

		// Quitting with the headset in gives the core the user's choice back.
		app.quit(false, "USER_QUIT", "");
		// quit() sends the user's choice back at once, before idleThroughExit() runs the exit.
		assertTrue(aecSent());
		AppStarter.idleThroughExit();
	}

	/**
	 * Screen off marks the application idle and blocks publishing. Idle time counts from the first
	 * screen off and is resent when core settings are saved; USER_PRESENT, not screen on, ends the
	 * idle state.
	 */
	@Test
	public void screenOffAndOnTellTheEngineIdleTimeAndBlockPublishing() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		// Registering sent the state of an awake screen.
		assertFalse(lastParams("notifyIdle").getBoolean("isIdle"));

		broadcast(app, new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(lastParams("notifyIdle").getBoolean("isIdle"));
		assertTrue(lastParams("setPublishBlocked").getBoolean("block"));

		// The idle time counts from the first screen off; a new registration sends it again.
		Thread.sleep(50);
		// A second screen off 50 ms after the first must report idleMillis of at least 50; that
		// holds only if the start time from the first one is kept rather than reset.
		broadcast(app, new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(lastParams("notifyIdle").getLong("idleMillis") >= 50);
		int notified = sent("notifyIdle").size();
		// Saving core settings, even an empty object, must send exactly one more notifyIdle that
		// still carries the running idle time.
		app.saveCoreSettings(new JSONObject());
		idle();
		assertEquals(notified + 1, sent("notifyIdle").size());
		assertTrue(lastParams("notifyIdle").getLong("idleMillis") >= 50);

		broadcast(app, new Intent(Intent.ACTION_USER_PRESENT));
		// After USER_PRESENT, isIdle is false, idleMillis drops to 0 and publishing is unblocked.
		assertFalse(lastParams("notifyIdle").getBoolean("isIdle"));
		assertEquals(0, lastParams("notifyIdle").getLong("idleMillis"));
		assertFalse(lastParams("setPublishBlocked").getBoolean("block"));
	}
}
