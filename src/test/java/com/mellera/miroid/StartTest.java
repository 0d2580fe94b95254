/*
 * Robolectric tests of the app's start-up path, with the application built from the manifest
 * before each test. Most tests start the service with AppStarter and then feed engine events,
 * through AppStarter.deliverEvent or directly through CoreEngine.getCurrent().sendEvent. They
 * check the application's status, the commands AppStarter recorded as sent, and the status text of
 * a MainActivity set up afterwards. Effects that come from queued work are only asserted after
 * AppStarter.idle().
 */
package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import com.mellera.enginestub.CoreEngine;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.ProgressOverlay;
import com.mellera.miroid.ui.SettingsActivity;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The cast fails with ClassCastException if main_status_text is ever given to a view that is
	 * not a TextView.
	 */
	private static String statusText(MainActivity activity) {
		return ((TextView)activity.findViewById(R.id.main_status_text)).getText().toString();
	}

	@Test
	public void applicationComesUpFromTheManifestAndMainActivityLaunches() {
		MiroidApplication app = (MiroidApplication)RuntimeEnvironment.getApplication();
		assertEquals("Miroid", app.getProductName());
		SharedPreferences prefs = app.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
		assertEquals("Bottom Right", prefs.getString("internalMirialsdk_pip_position", ""));
		assertTrue(prefs.getBoolean("internalMirialsdk_ringtone_audio", false));
		assertNotNull(app.getConferencesHandler());
		assertEquals(MiroidApplication.Status.WAITING_SERVICE_STARTUP, app.getStatus());
		// peekNextStartedService leaves the intent queued, and the check shows the application
		// requested MiroidService on its own, before any AppStarter call.
		assertEquals(MiroidService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Setting up the activity registers it with the application; showVideoTab below works
		// through that registration.
		assertSame(activity, app.getMainActivity());
		assertEquals(MainActivity.TABID_CONTACTS, activity.getTabHost().getCurrentTabTag());
		app.showVideoTab();
		assertEquals(MainActivity.TABID_VIEW, activity.getTabHost().getCurrentTabTag());
	}

	@Test
	public void startReachesInitializingCoreOnTheStandInWithProgressShown() throws Exception {
		MiroidApplication app = AppStarter.startService();
		// Straight after startService the status is already past WAITING_SERVICE_STARTUP, the
		// state the first test sees without it.
		assertEquals(MiroidApplication.Status.INITIALIZING_CORE, app.getStatus());
		// No core settings yet: no hardware H.264 decoder.
		assertFalse(app.isHardwareCodecH264DecoderEnabled());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressOverlay);
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.main_status_starting), statusText(activity));
	}

	@Test
	public void loadSuccessfulAsksForInfoAndSendsTranslations() throws Exception {
		MiroidApplication app = AppStarter.startService();
		// The event name and its JSON text are passed separately; a loadSuccessful notification
		// makes the app send getAppInfo and getLicenseInfo once each.
		AppStarter.deliverEvent(app, "startupLicenseNotification", "{\"notification\":\"loadSuccessful\"}");
		assertEquals(1, AppStarter.sent("getAppInfo").size());
		assertEquals(1, AppStarter.sent("getLicenseInfo").size());
		// The translation key is the upper-case form of the string resource name incall_menu_drop.
		assertEquals(app.getString(R.string.incall_menu_drop),
				AppStarter.lastParams("setCoreTranslations").getJSONObject("translations").getString("INCALL_MENU_DROP"));

		// The version only shows up after idle, so the getAppInfo answer is handled as queued work
		// rather than during deliverEvent.
		AppStarter.idle();
		assertEquals("00001", app.getAppInfo().getString("version"));
	}

	@Test
	public void licenceRefusalQuitsWithLicenseErrorShownAfterRestart() throws Exception {
		MiroidApplication app = AppStarter.startService();
		AppStarter.deliverEvent(app, "startupLicenseNotification", "{\"notification\":\"licenseExpired\"}");
		assertTrue(app.isQuitting());
		assertEquals("LICENSE_ERROR", app.getLastQuitReason());
		assertEquals(1, AppStarter.sent("quit").size());

		// The counter is read before idle so the check below expects exactly one refused exit
		// during it.
		int exits = AppStarter.getExitsRefused();
		try {
			// idle may pass on the SecurityException from the refused exit; it is swallowed and
			// the counter is checked instead.
			AppStarter.idle();
		} catch (SecurityException refused) {
		}
		assertEquals(exits + 1, AppStarter.getExitsRefused());

		// A MainActivity built after the quit stands for the screen after a restart and must name
		// LICENSE_ERROR.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(statusText(activity).contains("LICENSE_ERROR"));
	}

	@Test
	public void logoffFromTheMenuQuitsAndSchedulesARestartWithoutAutologin() throws Exception {
		MiroidApplication app = AppStarter.startService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_main_logoff));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("USER_LOGOFF", app.getLastQuitReason());
		assertEquals(1, AppStarter.sent("quit").size());

		try {
			AppStarter.idle();
		} catch (SecurityException refused) {
		}
		assertTrue(controller.get().isFinishing());
		// Defaulting to true means the test only passes if autologin was explicitly stored as
		// false.
		assertFalse(app.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE).getBoolean(app.getString(R.string.key_login_autologin), true));
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// Only checks that some alarm is scheduled; its time and intent are not checked.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void unsupportedCpuStopsBeforeTheCoreWithAWarning() {
		String[] abis = Build.SUPPORTED_ABIS;
		// SUPPORTED_ABIS is a static final field, so it is replaced by reflection; the finally
		// block restores it for the other tests in the same JVM.
		ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"mips"});
		try {
			CoreEngine before = CoreEngine.getCurrent();
			MiroidApplication app = AppStarter.startService();
			assertEquals(MiroidApplication.Status.UNSUPPORTED_ARCH_WARNING, app.getStatus());
			// The same engine instance before and after shows that start-up created no new engine.
			assertSame(before, CoreEngine.getCurrent());
			// With no core running, a command is refused with -1.
			assertEquals(-1, app.processCommand(new JSONObject()));

			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(app.getString(R.string.main_status_unsupported_arch), statusText(activity));
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
		}
	}

	@Test
	public void theEngineBringsTheMainScreenToTheFrontAndAnUnknownPositionChangesNothing() throws Exception {
		MiroidApplication app = AppStarter.startService();
		// An unknown position value must start no activity, which the null check below confirms.
		AppStarter.deliverEvent(app, "applicationNotification", "{\"notification\":\"guiPositionChanged\",\"value\":\"SIDE\"}");
		assertNull(shadowOf(app.getMiroidService()).getNextStartedActivity());
		AppStarter.deliverEvent(app, "applicationNotification", "{\"notification\":\"guiPositionChanged\",\"value\":\"FRONT\"}");
		assertEquals(MainActivity.class.getName(), shadowOf(app.getMiroidService()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void systemErrorFromTheEngineReplacesTheProgressWithItsDetails() throws Exception {
		MiroidApplication app = AppStarter.startService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sent straight through the engine rather than deliverEvent, so the checks wait for idle
		// to run the app's handling.
		CoreEngine.getCurrent().sendEvent("systemError", new JSONObject().put("message", "Audio device failure"));
		AppStarter.idle();
		assertEquals(MiroidApplication.Status.SYSTEM_ERROR, app.getStatus());
		// Whatever dialog was shown last is no longer showing, and the status text carries the
		// engine's message instead.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(statusText(activity).contains("Audio device failure"));
	}
}
