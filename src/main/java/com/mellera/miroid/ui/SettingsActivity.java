package com.mellera.miroid.ui;

import android.app.Activity;
import android.os.Bundle;

import com.mellera.miroid.MiroidApplication;

/**
 * The settings screen. Its preferences file, named by getConfigureName(), is the one every class
 * reads.
 */
public class SettingsActivity extends Activity {

	private static final String CONFIGURE_NAME = "miroid_preferences";

	/**
	 * True between onStart/onResume and onPause/onStop.
	 */
	private boolean isForeground_ = false;

	public static String getConfigureName() {
		return CONFIGURE_NAME;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		MiroidApplication.getInstance().setSettingsActivity(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		isForeground_ = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground_ = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground_ = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		isForeground_ = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MiroidApplication.getInstance().setSettingsActivity(null);
	}

	public boolean isForeground() {
		return isForeground_;
	}
}
