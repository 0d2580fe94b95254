/*
 * Robolectric tests of sign-in: the login tab opened when credentials are needed, autologin with
 * stored credentials, the error text for each authentication failure, a required server field,
 * software updates, guest calls and launch URIs. Engine events arrive either through
 * CoreEngine.getCurrent().sendEvent() or AppStarter.deliverEvent(). The screens are built directly
 * with Robolectric, so their text views can be read after each event. What the application sent to
 * the engine is read back with sent() and lastParams().
 */
package com.mellera.miroid;

import static com.mellera.miroid.AppStarter.deliverEvent;
import static com.mellera.miroid.AppStarter.idle;
import static com.mellera.miroid.AppStarter.lastParams;
import static com.mellera.miroid.AppStarter.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mellera.enginestub.CoreEngine;
import com.mellera.miroid.ui.GuestCallActivity;
import com.mellera.miroid.ui.LoginActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;
import com.mellera.miroid.ui.StartupContainerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * EditText is a TextView, so this reads both labels and typed field contents.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText)activity.findViewById(id)).setText(text);
	}

	/**
	 * Fills both fields, clicks login and idles, so the authentication reply has been handled
	 * before the caller checks the error text or whether the screen is finishing.
	 */
	private static void logInWith(LoginActivity login, String username, String password) {
		type(login, R.id.edittext_login_username, username);
		type(login, R.id.edittext_login_password, password);
		login.findViewById(R.id.button_login_login).performClick();
		idle();
	}

	/**
	 * Walks the full first sign-in: a wrong password, a configuration change, then a good login
	 * that registers the endpoint, copies the capabilities and puts the service in the foreground.
	 */
	@Test
	public void credentialsRequestOpensTheLoginTabThenAnAccountOfTheStandInSignsInAndRegisters() throws Exception {
		MiroidApplication app = AppStarter.startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppStarter.passLicence(app);
		// With no stored credentials, passing the licence leaves the status at
		// CREDENTIALS_REQUIRED and makes the main screen start the startup container.
		assertEquals(MiroidApplication.Status.CREDENTIALS_REQUIRED, app.getStatus());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(StartupContainerActivity.class.getName(), next.getComponent().getClassName());

		StartupContainerActivity startup = Robolectric.buildActivity(StartupContainerActivity.class, next).setup().get();
		// The container opens on its login tab; the login activity is built on its own, and its
		// server field stays hidden because no server was asked for.
		assertEquals(StartupContainerActivity.TABID_LOGIN, startup.getTabHost().getCurrentTabTag());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.GONE, login.findViewById(R.id.edittext_login_server).getVisibility());

		// A wrong password shows the username error text and keeps the login screen open.
		logInWith(login, "alice", "wrong");
		assertEquals(app.getString(R.string.login_text_error_username), text(login, R.id.textview_login_error));
		assertFalse(login.isFinishing());

		// Turned while the screen handles the change itself: its login button still signs in.
		login.onConfigurationChanged(new Configuration(login.getResources().getConfiguration()));
		logInWith(login, "alice", "wonderland");
		// A good login finishes both the login screen and its container, sets the SIP alias and
		// display name, and leaves the endpoint registered with presence enabled in the user
		// settings.
		assertTrue(login.isFinishing());
		assertTrue(startup.isFinishing());
		assertEquals(MiroidApplication.Status.INITIALIZATION_SUCCESSFUL, app.getStatus());
		assertEquals("alice@vendor.example", app.getMySipAlias());
		assertEquals("alice", app.getCurrentUserDisplayName());
		assertEquals(EndpointHandler.EndpointStatus.REGISTERED, app.getEndpointHandler().getRegisterStatus());
		assertTrue(lastParams("setUserSettings").getJSONObject("userSettings").getBoolean("enablePresence"));
		// The capabilities are copied once, though the copy makes the core settings come again.
		assertEquals(1, sent("setCoreSettings").size());
		assertTrue(sent("getCoreSettings").size() >= 2);
		assertEquals(CoreEngine.getCurrent().getCoreSettings().get("videoFormatsRxEnabled").toString(),
				lastParams("setCoreSettings").getJSONObject("coreSettings").get("videoFormatsRxPreference").toString());

		// The service went to the foreground with the first state; later states replace its notification.
		assertTrue(shadowOf(app.getMiroidService()).getLastForegroundNotification() != null);
		// The foreground notification and the one posted under the fixed id are checked
		// separately; the posted one carries the latest state in its title and the account's SIP
		// URI as its text.
		Notification notification = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001337);
		assertEquals("Miroid: Registered", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("sip:alice@vendor.example", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * With autologin stored, passing the licence sends performAuthentication with the stored
	 * password at once. After the failure that idle() handles, no second attempt follows, the
	 * status returns to CREDENTIALS_REQUIRED and the startup container is started.
	 */
	@Test
	public void autologinRetriesTheStoredCredentialsOnlyOnce() throws Exception {
		MiroidApplication app = AppStarter.startService();
		// commit() writes the preferences synchronously, so they are stored before passLicence
		// triggers the autologin that reads them.
		app.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE).edit()
				.putBoolean(app.getString(R.string.key_login_autologin), true)
				.putString(app.getString(R.string.key_login_username), "alice")
				.putString(app.getString(R.string.key_login_password), "stale").commit();
		AppStarter.passLicence(app);
		assertEquals("stale", lastParams("performAuthentication").getString("password"));
		idle();
		assertEquals(1, sent("performAuthentication").size());
		assertEquals(MiroidApplication.Status.CREDENTIALS_REQUIRED, app.getStatus());
		assertEquals(StartupContainerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailureAfterTheFirstShowsTheTextOfItsNotification() throws Exception {
		MiroidApplication app = AppStarter.startService();
		AppStarter.passLicence(app);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		GuestCallActivity guest = Robolectric.buildActivity(GuestCallActivity.class).setup().get();
		// Pairs each notification name with the text expected in the login error view; two failure
		// kinds share the server-connection text. The name is also the assertion message, so a
		// failing case names itself.
		String[][] cases = {
				{"networkFailure", app.getString(R.string.login_text_error_invalid_server_connection)},
				{"serverConnectionFailure", app.getString(R.string.login_text_error_invalid_server_connection)},
				{"invalidServerVersion", app.getString(R.string.login_text_error_invalid_server_version)},
				{"invalidServerPlatform", app.getString(R.string.login_text_error_invalid_server_platform)},
				{"invalidCredentials", app.getString(R.string.login_text_error_username)},
		};
		for (String[] failure : cases) {
			deliverEvent(app, "authenticationNotification", "{\"notification\":\"" + failure[0] + "\"}");
			idle();
			assertEquals(failure[0], failure[1], text(login, R.id.textview_login_error));
		}

		// For a guest login with a pending dial string, invalidCredentials shows the not-supported
		// text on the guest screen instead. A later registration must not place the pending call.
		app.getGuestCallHandler().setGuestLogin(true);
		app.getLineHandler().setPendingCallDialString("bob");
		deliverEvent(app, "authenticationNotification", "{\"notification\":\"invalidCredentials\"}");
		idle();
		assertEquals(app.getString(R.string.guestcall_not_supported_text), text(guest, R.id.textview_guestcall_error));
		deliverEvent(app, "endpointNotification", "{\"type\":\"STATUS_REGISTERED\",\"endpointType\":\"sip\"}");
		assertTrue(sent("makeCall").isEmpty());
	}

	/**
	 * A credentialsRequired notification with isServerRequired true shows the server field. An
	 * entry that is not a host gives the connection error; a valid one is sent as server and
	 * becomes the domain of the SIP alias.
	 */
	@Test
	public void aServerRequiredShowsTheServerBoxAndSendsTheServer() throws Exception {
		MiroidApplication app = AppStarter.startService();
		// Both startup notifications are delivered by hand, which lets the credentials request
		// carry isServerRequired.
		deliverEvent(app, "startupLicenseNotification", "{\"notification\":\"loadSuccessful\"}");
		deliverEvent(app, "authenticationNotification", "{\"notification\":\"credentialsRequired\",\"isServerRequired\":true}");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.edittext_login_server).getVisibility());

		type(login, R.id.edittext_login_server, "not a host");
		logInWith(login, "bob", "builder");
		assertEquals(app.getString(R.string.login_text_error_invalid_server_connection), text(login, R.id.textview_login_error));

		type(login, R.id.edittext_login_server, "sip.example.org");
		logInWith(login, "bob", "builder");
		assertEquals("sip.example.org", lastParams("performAuthentication").getString("server"));
		assertTrue(login.isFinishing());
		assertEquals("bob@sip.example.org", app.getMySipAlias());
	}

	/**
	 * A forced update puts the mandatory-update text, with latestVersion filled in, on the login
	 * screen and sends no skipUpdate; an optional one is skipped at once with exactly one
	 * skipUpdate.
	 */
	@Test
	public void aForcedUpdateIsShownOnTheLoginScreenAndAnOptionalOneIsSkipped() throws Exception {
		MiroidApplication app = AppStarter.startService();
		AppStarter.passLicence(app);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CoreEngine.getCurrent().sendEvent("softwareUpdateNotification",
				new JSONObject("{\"forced\":true,\"minRequiredVersion\":\"\",\"latestVersion\":\"2.1\"}"));
		idle();
		assertEquals(app.getString(R.string.login_text_mandatory_update, "2.1"), text(login, R.id.textview_login_error));
		assertTrue(sent("skipUpdate").isEmpty());

		CoreEngine.getCurrent().sendEvent("softwareUpdateNotification", new JSONObject("{\"forced\":false}"));
		idle();
		assertEquals(1, sent("skipUpdate").size());
	}

	/**
	 * A guest signs in under an alias starting with __guest__ and calls with the part of the
	 * called address before @ as dialString and the typed name as callerDisplayName; a later
	 * STATUS_REGISTERED must not call again.
	 */
	@Test
	public void aGuestCallsOnceRegisteredUnderItsNameAndItsEndRestartsToTheGuestTab() throws Exception {
		MiroidApplication app = AppStarter.startService();
		AppStarter.passLicence(app);
		GuestCallActivity guest = Robolectric.buildActivity(GuestCallActivity.class).setup().get();
		type(guest, R.id.edittext_guestcall_displayname, "Ann");
		type(guest, R.id.edittext_guestcall_calledname, "bob@example.org");
		guest.findViewById(R.id.button_guestcall_call).performClick();
		idle();

		assertTrue(app.getMySipAlias().startsWith("__guest__"));
		JSONObject call = lastParams("makeCall");
		assertEquals("bob", call.getString("dialString"));
		assertEquals("Ann", call.getString("callerDisplayName"));
		assertEquals("STATE_CONNECTED", CoreEngine.getCurrent().getCalls().getLineState());
		deliverEvent(app, "endpointNotification", "{\"type\":\"STATUS_REGISTERED\",\"endpointType\":\"sip\"}");
		assertEquals(1, sent("makeCall").size());

		// Hanging up ends the guest session with a quit. The restart is marked as after a guest
		// call with no error text, and the startup container then opens the guest tab with both
		// fields refilled.
		CoreEngine.getCurrent().getCalls().hangUp();
		AppStarter.idleThroughExit();
		assertTrue(app.isQuitting());
		assertTrue(app.getGuestCallHandler().lastRestartWasAfterGuestCall());
		assertEquals("", app.getGuestCallHandler().lastRestartErrorMsg());

		StartupContainerActivity startup = Robolectric.buildActivity(StartupContainerActivity.class).setup().get();
		assertEquals(StartupContainerActivity.TABID_GUESTCALL, startup.getTabHost().getCurrentTabTag());
		GuestCallActivity again = Robolectric.buildActivity(GuestCallActivity.class).setup().get();
		assertEquals("Ann", text(again, R.id.edittext_guestcall_displayname));
		assertEquals("bob@example.org", text(again, R.id.edittext_guestcall_calledname));
	}

	/**
	 * A guest call that goes from dial tone to disconnected with a reason, then to terminated,
	 * ends the application. The restart keeps the failure text built from that reason, and the new
	 * guest screen shows it.
	 */
	@Test
	public void aGuestCallThatDoesNotConnectRestartsWithItsReasonShown() {
		MiroidApplication app = AppStarter.startService();
		app.getGuestCallHandler().setGuestLogin(true);
		deliverEvent(app, "callNotification", "{\"type\":\"STATE_DIALTONE\",\"lineNum\":0}");
		deliverEvent(app, "callNotification", "{\"type\":\"STATE_DISCONNECTED\",\"lineNum\":0,\"reason\":\"busy\"}");
		deliverEvent(app, "callNotification", "{\"type\":\"STATE_TERMINATED\",\"lineNum\":0}");
		AppStarter.idleThroughExit();
		String reason = app.getString(R.string.guestcall_call_failed, "busy");
		assertEquals(reason, app.getGuestCallHandler().lastRestartErrorMsg());
		GuestCallActivity guest = Robolectric.buildActivity(GuestCallActivity.class).setup().get();
		assertEquals(reason, text(guest, R.id.textview_guestcall_error));
	}

	/**
	 * A bare called name, without the @ part the working case uses, is refused on the guest screen
	 * with the invalid dial-string text, and no performAuthentication is sent.
	 */
	@Test
	public void anInvalidGuestDialStringIsRefusedBeforeAnyLogin() throws Exception {
		MiroidApplication app = AppStarter.startService();
		AppStarter.passLicence(app);
		GuestCallActivity guest = Robolectric.buildActivity(GuestCallActivity.class).setup().get();
		type(guest, R.id.edittext_guestcall_calledname, "bob");
		guest.findViewById(R.id.button_guestcall_call).performClick();
		idle();
		assertEquals(app.getString(R.string.guestcall_invalid_dialstring), text(guest, R.id.textview_guestcall_error));
		assertTrue(sent("performAuthentication").isEmpty());
	}

	/**
	 * A guest option in the launch URI opens the guest tab instead of the login tab. The text
	 * before the ; becomes the called name, the option is prefilled as the display name, and the
	 * call stays pending.
	 */
	@Test
	public void aLaunchUriWithAGuestOptionOpensTheGuestTabPrefilledWithTheNameCapped() {
		MiroidApplication app = AppStarter.startService();
		// The name is 40 characters long, so the capped display name is its first 32.
		String name = "Ann Abcdefghijklmnopqrstuvwxyz0123456789";
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("miroid://carol@example.org;guest=" + name));
		Robolectric.buildActivity(MainActivity.class, view).setup();
		assertTrue(app.isPendingCall());

		StartupContainerActivity startup = Robolectric.buildActivity(StartupContainerActivity.class).setup().get();
		assertEquals(StartupContainerActivity.TABID_GUESTCALL, startup.getTabHost().getCurrentTabTag());
		GuestCallActivity guest = Robolectric.buildActivity(GuestCallActivity.class).setup().get();
		assertEquals(name.substring(0, 32), text(guest, R.id.edittext_guestcall_displayname));
		assertEquals("carol@example.org", text(guest, R.id.edittext_guestcall_calledname));
	}

	/**
	 * The launch URI's call waits for login: nothing is sent after the licence alone. Once
	 * registered, exactly one makeCall goes out with the URI's address and no caller display name,
	 * and isPendingCall() turns false.
	 */
	@Test
	public void aLaunchUriIsCalledOnceRegisteredThenCleared() throws Exception {
		MiroidApplication app = AppStarter.startService();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("miroid://carol@example.org"))).setup();
		AppStarter.passLicence(app);
		assertTrue(sent("makeCall").isEmpty());
		app.performAuthentication("alice", "wonderland", "");
		idle();
		assertEquals("carol@example.org", lastParams("makeCall").getString("dialString"));
		assertFalse(lastParams("makeCall").has("callerDisplayName"));
		assertFalse(app.isPendingCall());
		assertEquals(1, sent("makeCall").size());
	}
}
