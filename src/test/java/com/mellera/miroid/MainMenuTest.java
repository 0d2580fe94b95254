/*
 * Robolectric tests of the main screen's menu, its banner, its warning dialogs and the e-mail
 * helper. Each test starts the application through AppStarter and then drives MainActivity or the
 * application directly. Dialogs are found through ShadowDialog's latest and shown lists, so each
 * check reads whatever the step just before opened, and the order of clicks and idle() calls
 * decides which dialog that is. Core engine state, such as its core settings, is changed through
 * CoreEngine.getCurrent() and then pulled into the application with a request followed by idle().
 */
package com.mellera.miroid;

import static com.mellera.miroid.AppStarter.idle;
import static com.mellera.miroid.AppStarter.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mellera.android.utils.EMailSender;
import com.mellera.enginestub.CoreEngine;
import com.mellera.miroid.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs under RobolectricTestRunner, so the activities, dialogs, alarm manager and connectivity
 * manager are Robolectric shadows, read through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The cast throws ClassCastException if the id names a view that is not a TextView, and
	 * getText() throws NullPointerException if the dialog has no such view; either way the test
	 * fails.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Works only on dialogs that Robolectric shadows as ShadowAlertDialog, which is why alerts()
	 * checks for AlertDialog before calling it.
	 */
	private static String message(Dialog dialog) {
		return ((ShadowAlertDialog)shadowOf(dialog)).getMessage().toString();
	}

	/**
	 * The licence step and idle() come before the activity is built, and the about text must
	 * contain the engine's version string; the licences dialog opens from a button inside the
	 * about dialog, not from the menu.
	 */
	@Test
	public void aboutShowsTheEngineInfoAndOpensTheThirdPartyLicences() {
		MiroidApplication app = AppStarter.startService();
		AppStarter.passLicence(app);
		idle();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_main_about));
		// Nothing else is shown earlier in this test, so the latest dialog is the one the menu
		// click opened.
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(text(about, R.id.about_text).contains("Version 00001"));

		// After this click the licences dialog becomes the latest, so the next lookup no longer
		// returns the about dialog.
		about.findViewById(R.id.third_party_licenses_button).performClick();
		Dialog licences = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_third_party_licenses_text), text(licences, R.id.license_title));
		assertTrue(licences.isShowing());
	}

	/**
	 * Quitting from the menu records USER_QUIT and sends exactly one quit message before any
	 * idling. The activity is finishing only after idleThroughExit(), and no alarm is left, so
	 * nothing is set to start the application again.
	 */
	@Test
	public void quitFromTheMenuEndsWithoutARestart() throws Exception {
		MiroidApplication app = AppStarter.startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_main_quit));
		assertEquals("USER_QUIT", app.getLastQuitReason());
		assertEquals(1, sent("quit").size());
		AppStarter.idleThroughExit();
		assertTrue(main.isFinishing());
		// A null next scheduled alarm means no alarm exists at all.
		assertNull(shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	/**
	 * The banner starts hidden and follows only the bannerText core setting: adding it and
	 * requesting the core settings shows that text, and removing it and requesting again hides the
	 * banner.
	 */
	@Test
	public void bannerFollowsTheCoreSettings() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView banner = (TextView)main.findViewById(R.id.main_banner_text);
		assertEquals(View.GONE, banner.getVisibility());

		// The setting is changed on the engine side; the test expects the application to see it
		// only after requestCoreSettings() and idle().
		CoreEngine.getCurrent().getCoreSettings().put("bannerText", "Maintenance tonight");
		app.requestCoreSettings();
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Maintenance tonight", banner.getText().toString());

		// The key is removed rather than set to an empty text, and that removal is what must hide
		// the banner.
		CoreEngine.getCurrent().getCoreSettings().remove("bannerText");
		app.requestCoreSettings();
		idle();
		assertEquals(View.GONE, banner.getVisibility());
	}

	/**
	 * The messages of the alert dialogs shown so far, oldest first.
	 */
	private static List<String> alerts() {
		// The list is rebuilt on every call. Comparing it with a whole expected list therefore
		// checks both which warnings were shown and that none was shown twice.
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only AlertDialog instances are kept, because message() casts the shadow to
			// ShadowAlertDialog and other dialogs would fail that cast.
			if (dialog instanceof AlertDialog) {
				messages.add(message(dialog));
			}
		}
		return messages;
	}

	/**
	 * Exactly one warning appears for each wrong setting, only once the application is up, and a
	 * dismissed warning never returns when the main screen resumes.
	 */
	@Test
	public void deviceSettingsWarningsShowOnceEachOnlyForWhatIsWrong() {
		// This host reports background data off and the Wi-Fi sleep policy not "never".
		MiroidApplication app = AppStarter.startService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Overrides the host's background-data-off state, so at first only the Wi-Fi sleep policy
		// is wrong. Each change is followed by checkDeviceConfiguration(), as the application is
		// expected to notice it only then.
		shadowOf(cm).setBackgroundDataSetting(true);
		app.checkDeviceConfiguration();
		String wifi = app.getString(R.string.dialog_device_settings_wifi_policy);
		String data = app.getString(R.string.dialog_device_settings_background_data);

		// Nothing while starting; once up, only what is wrong.
		assertTrue(alerts().isEmpty());
		AppStarter.passLicence(app);
		app.performAuthentication("alice", "wonderland", "");
		idle();
		// The list holds only the Wi-Fi warning, showing that the correct background data setting
		// produced none.
		assertEquals(Arrays.asList(wifi), alerts());
		AlertDialog warning = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_device_settings_title), ((ShadowAlertDialog)shadowOf(warning)).getTitle().toString());
		// The warning carries a CheckBox as its view and is closed through its positive button.
		assertTrue(((ShadowAlertDialog)shadowOf(warning)).getView() instanceof CheckBox);
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(warning.isShowing());

		// Not again, however often the main screen comes back; the other one still comes once.
		controller.pause().resume();
		// Background data now becomes a second problem. Even with pause and resume twice
		// afterwards, the full list must hold each warning once, in the order they appeared.
		shadowOf(cm).setBackgroundDataSetting(false);
		app.checkDeviceConfiguration();
		controller.pause().resume();
		controller.pause().resume();
		assertEquals(Arrays.asList(wifi, data), alerts());
	}

	/**
	 * Two warnings arrive while the main screen is paused and none may show until it resumes. They
	 * then come one at a time, oldest first, each only after the previous one is closed.
	 */
	@Test
	public void systemWarningsAreShownOneByOneAsTheyCame() throws Exception {
		MiroidApplication app = AppStarter.startService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause();
		CoreEngine.getCurrent().sendEvent("systemWarning", new JSONObject().put("message", "Camera in use"));
		CoreEngine.getCurrent().sendEvent("systemWarning", new JSONObject().put("message", "Low bandwidth"));
		idle();
		// Counting the dialogs shown so far lets the later checks measure only the warnings this
		// test queued.
		int before = ShadowDialog.getShownDialogs().size();

		controller.resume();
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.main_system_warning_title), ((ShadowAlertDialog)shadowOf(first)).getTitle().toString());
		assertEquals("Camera in use", message(first));
		// before + 1 proves that resuming showed only the first warning, not both at once.
		assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
		((AlertDialog)first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Low bandwidth", message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		// After the second warning closes, the count stays at before + 2, so no further dialog
		// appeared; popOldestSystemWarningJO() returning null means the queue is empty.
		assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
		assertNull(app.popOldestSystemWarningJO());
	}

	/**
	 * Send() returns true and starts a chooser wrapping a message/rfc822 intent, with the subject
	 * and the HTML body passed unchanged.
	 */
	@Test
	public void eMailSenderOpensTheMailChooserOrSaysNoneTakesIt() {
		MiroidApplication app = AppStarter.startService();
		assertTrue(new EMailSender(app, "Log", "<b>call log</b>").Send());
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("<b>call log</b>", mail.getStringExtra(Intent.EXTRA_TEXT));

		// With checkActivities(true), starting an activity that nothing resolves fails, and Send()
		// is then expected to return false instead of throwing.
		shadowOf(app).checkActivities(true);
		assertFalse(new EMailSender(app, "Log", "").Send());
	}
}
