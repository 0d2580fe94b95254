/*
 * Test helper that starts the application under Robolectric, feeds it the engine's licence and
 * authentication events, signs in, and reads back the JSON commands the current CoreEngine
 * recorded. Tests call startService or logIn first, then drive the UI and call idle so the answers
 * posted to the main looper have run before they assert. A static security manager turns exits
 * from the application into counted SecurityExceptions, which idleThroughExit swallows.
 */
package com.mellera.miroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mellera.enginestub.CoreEngine;
import com.mellera.softphone.sdk.MelleraSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the application as a phone does, on the engine stand-in: the application comes from the
 * manifest, then the service it asked for is created. Also plays the engine's side for the events
 * that only the engine sends.
 */
public final class AppStarter {

	/**
	 * Static and never reset, so it counts refusals across every test run in the same JVM.
	 */
	private static int exitsRefused_ = 0;

	/**
	 * System.exit from the application would end the test JVM: it is refused and counted.
	 */
	static {
		// Every permission check passes; only exits are examined.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkPermission(java.security.Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Walks the current thread's stack: the exit is refused only if some frame belongs
				// to MiroidApplication, so an exit called from anywhere else goes through.
				for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
					if (element.getClassName().equals(MiroidApplication.class.getName())) {
						exitsRefused_++;
						throw new SecurityException("exit refused");
					}
				}
			}
		});
	}

	public static MiroidApplication startService() {
		// The core handles are static: each run starts from a new core.
		ReflectionHelpers.setStaticField(MiroidApplication.class, "core_", null);
		ReflectionHelpers.setStaticField(MelleraSDK.class, "core_", null);
		MiroidApplication app = (MiroidApplication)RuntimeEnvironment.getApplication();
		// Takes the intent the application passed to startService, so the service starts as the
		// application asked for it.
		Intent intent = shadowOf(app).getNextStartedService();
		// Creates the service and delivers one start command, with flags 0 and start id 1.
		Robolectric.buildService(MiroidService.class, intent).create().startCommand(0, 1);
		return app;
	}

	public static void deliverEvent(MiroidApplication app, String event, String jsonDetails) {
		// Wraps the details in the event envelope. jsonDetails is spliced in unquoted, so it must
		// itself be JSON text; for example, event x with {} gives {"event":"x","details":{}}.
		app.onEvent(event, "{\"event\":\"" + event + "\",\"details\":" + jsonDetails + "}");
	}

	/**
	 * Runs what the engine's answers posted to the main thread.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the engine's first events, which the stand-in never sends: the licence loaded, then
	 * the request for credentials.
	 */
	public static void passLicence(MiroidApplication app) {
		deliverEvent(app, "startupLicenseNotification", "{\"notification\":\"loadSuccessful\"}");
		deliverEvent(app, "authenticationNotification", "{\"notification\":\"credentialsRequired\"}");
	}

	/**
	 * Starts the application, passes the licence and signs in with an account of the stand-in.
	 */
	public static MiroidApplication logIn(String username, String password) {
		MiroidApplication app = startService();
		passLicence(app);
		app.performAuthentication(username, password, "");
		idle();
		return app;
	}

	/**
	 * The commands of that name the engine received, oldest first.
	 */
	public static List<JSONObject> sent(String command) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String json : CoreEngine.getCurrent().getCommands()) {
			// Entries that do not start with a brace are skipped before parsing, so only JSON
			// objects are matched on their command field; a matching entry is parsed a second time
			// for the list.
			if (json.startsWith("{") && new JSONObject(json).getString("command").equals(command)) {
				found.add(new JSONObject(json));
			}
		}
		return found;
	}

	/**
	 * The parameters of the last command of that name the engine received.
	 */
	public static JSONObject lastParams(String command) throws JSONException {
		List<JSONObject> found = sent(command);
		// With no such command, found.get(-1) throws IndexOutOfBoundsException, which fails the
		// calling test.
		return found.get(found.size() - 1).getJSONObject("params");
	}

	/**
	 * Runs the main thread's tasks when they end in the application's exit, which is refused.
	 */
	public static void idleThroughExit() {
		// The SecurityException from checkExit unwinds out of the looper's idle and is dropped
		// here; the refusal is still counted.
		try {
			idle();
		} catch (SecurityException refused) {
		}
	}

	public static int getExitsRefused() {
		return exitsRefused_;
	}
}
