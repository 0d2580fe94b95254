/*
 * Shows and edits the call settings and writes each change straight back. On creation it registers
 * itself with MiroidApplication and fills the three ring checkboxes from the application. It fills
 * the echo-cancellation checkbox from the shared preferences file, and the PiP spinner from the
 * stored position. Ring changes go through the application's enable calls, echo cancellation goes
 * to the preferences file and to the core, and the PiP choice goes through
 * setPIPPositionPreference. Lifecycle callbacks keep a foreground flag that isForeground reports,
 * and onDestroy clears the application's reference.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings screen. Its preferences file, named by getConfigureName(), is the one every class
 * reads. It shows the settings the application reads: ring, flash and vibrator on an incoming call,
 * the PiP position in a call and the software echo cancellation.
 */
public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

	/**
	 * Name of the shared preferences file, which ApplicationHandler also opens through
	 * getConfigureName, so both read the same keys.
	 */
	private static final String CONFIGURE_NAME = "miroid_preferences";
	private static final String TAG = "Miroid.SettingsActivity";
	private static final String KEY_SOFTWARE_AEC = "software_aec_enable";

	private MiroidApplication app_;
	private List<String> pipPositions_;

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
		app_ = MiroidApplication.getInstance();
		app_.setSettingsActivity(this);
		setContentView(R.layout.settings);

		SharedPreferences prefs = getSharedPreferences(getConfigureName(), MODE_PRIVATE);
		// Each box gets its state before its listener is attached, so filling the screen does not
		// write the values back.
		bindCheckBox(R.id.settings_ring_audio, app_.isAudioRingEnabled());
		bindCheckBox(R.id.settings_ring_flash, app_.isFlashRingEnabled());
		bindCheckBox(R.id.settings_ring_vibrator, app_.isVibratorRingEnabled());
		bindCheckBox(R.id.settings_software_aec, prefs.getBoolean(KEY_SOFTWARE_AEC, false));

		// The spinner's entries come from this array, so a spinner position is also an index into
		// pipPositions_.
		pipPositions_ = Arrays.asList(getResources().getStringArray(R.array.settings_pip_positions));
		Spinner pipPosition = (Spinner)findViewById(R.id.settings_pip_position);
		// indexOf gives -1 when the stored position is not one of the array's strings, and then
		// the spinner keeps its initial selection.
		int selected = pipPositions_.indexOf(app_.getPIPPositionPreference());
		if (selected >= 0) {
			pipPosition.setSelection(selected, false);
		}
		// The listener is attached only after the stored selection is set.
		pipPosition.setOnItemSelectedListener(this);
	}

	private void bindCheckBox(int id, boolean checked) {
		CheckBox checkBox = (CheckBox)findViewById(id);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Dispatches on the view id; a box with any other id changes nothing.
		int id = button.getId();
		if (id == R.id.settings_ring_audio) {
			app_.enableAudioRing(checked);
		} else if (id == R.id.settings_ring_flash) {
			app_.enableFlashRing(checked);
		} else if (id == R.id.settings_ring_vibrator) {
			app_.enableVibratorRing(checked);
		} else if (id == R.id.settings_software_aec) {
			setSoftwareAEC(checked);
		}
	}

	/**
	 * Stores the preference; the core gets it as useAEC unless a headset is plugged, which keeps AEC
	 * off until it is unplugged (MiroidApplication.onReceive).
	 */
	private void setSoftwareAEC(boolean enabled) {
		SharedPreferences.Editor editor = getSharedPreferences(getConfigureName(), MODE_PRIVATE).edit();
		editor.putBoolean(KEY_SOFTWARE_AEC, enabled);
		// commit writes synchronously, so the preference is stored before the core is told.
		editor.commit();
		// With a headset plugged, only the preference is stored and the core settings stay as they
		// are.
		if (!app_.isHeadsetPlugged()) {
			try {
				// Only the useAEC key is sent, e.g. {"useAEC":true}.
				JSONObject newSettings = new JSONObject();
				newSettings.put("useAEC", enabled);
				app_.saveCoreSettings(newSettings);
			} catch (JSONException e) {
				Log.e(TAG, "JSON Exception, message: \"" + e.getMessage() + "\".");
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the same array that filled the spinner, so the stored value is one
		// of its strings.
		app_.setPIPPositionPreference(pipPositions_.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is set in both onStart and onResume and cleared in both onPause and onStop, so
		// a paused but visible screen counts as not in the foreground.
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
		// Clears the application's reference to this activity once it is destroyed.
		MiroidApplication.getInstance().setSettingsActivity(null);
	}

	public boolean isForeground() {
		return isForeground_;
	}
}
