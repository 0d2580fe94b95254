package com.mellera.miroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mellera.softphone.sdk.MelleraSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the application as a phone does, on the engine stand-in: the application comes from the
 * manifest, then the service it asked for is created. Also plays the engine's side for the events
 * that only the engine sends.
 */
public final class AppStarter {

	private static int exitsRefused_ = 0;

	/**
	 * System.exit from the application would end the test JVM: it is refused and counted.
	 */
	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkPermission(java.security.Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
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
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MiroidService.class, intent).create().startCommand(0, 1);
		return app;
	}

	public static void deliverEvent(MiroidApplication app, String event, String jsonDetails) {
		app.onEvent(event, "{\"event\":\"" + event + "\",\"details\":" + jsonDetails + "}");
	}

	/**
	 * Runs what the engine's answers posted to the main thread.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static int getExitsRefused() {
		return exitsRefused_;
	}
}
