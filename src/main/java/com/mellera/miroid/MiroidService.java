/*
 * A started, never-bound service whose creation and destruction are reported to MiroidApplication,
 * which receives the service itself on creation.
 */
package com.mellera.miroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the process alive while the core runs. It tells the application when it has started and
 * when it is gone; RegisterNotifier puts it in the foreground.
 */
public class MiroidService extends Service {

	private static final String TAG = "Miroid.MiroidService";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service created.");
		MiroidApplication.getInstance().onMiroidServiceStarted(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, and onCreate then
		// reports it to the application again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		MiroidApplication.getInstance().onMiroidServiceDestroyed();
		Log.i(TAG, "Service destroyed.");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
