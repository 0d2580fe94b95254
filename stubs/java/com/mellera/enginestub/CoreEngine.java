/*
 * Stand-in for the native call engine (a SIP/H.323 engine, renderer, provisioning and sign-in
 * service that cannot be had here). The JNI library built from stubs/c/miroid-native.c forwards
 * every native call to this class. It keeps the engine's state in memory and answers each JSON
 * command the way the engine does: a response {"command","seqN","result"[,"appData"]} to the
 * listener whose appID sent it, events {"event","details"} to every listener. It never sends a
 * licence result (startupLicenseNotification), so nothing here passes the licence check.
 * Each area of the engine (sign-in, calls and conferences, ...) is an EnginePart; the events a
 * command causes go out after its response, as the engine's own thread would send them.
 * Tests and tries reach the engine through getCurrent() and play the outside world with
 * sendEvent and the parts' public methods.
 */
package com.mellera.enginestub;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.os.Build;

import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreEngine {

	/**
	 * The engine's settings before anything is saved; sip_alias and sip_displayName come with a
	 * sign-in.
	 */
	private static final String DEFAULT_CORE_SETTINGS = "{"
			+ "\"sip_alias\":\"\",\"sip_displayName\":\"\","
			+ "\"enableH239\":true,\"enableH224\":true,"
			+ "\"videoFormatsRxEnabled\":[\"CIF\",\"VGA\",\"720p\"],\"videoFormatsTxEnabled\":[\"CIF\",\"VGA\"],"
			+ "\"capClassesAudioRxEnabled\":[\"G722\",\"G711u\",\"G711a\"],\"capClassesAudioTxEnabled\":[\"G722\",\"G711u\",\"G711a\"],"
			+ "\"capClassesH239RxEnabled\":[\"H264\",\"H263\"],\"capClassesH239TxEnabled\":[\"H264\",\"H263\"],"
			+ "\"capClassesVideoRxPreference\":[\"H264\",\"H263\"],\"capClassesVideoTxPreference\":[\"H264\",\"H263\"],"
			+ "\"maxRateUL\":768000,\"maxRateDL\":1536000,\"defaultCellBandwidth\":384000,"
			+ "\"enablePresence\":false,\"enableInstantMsg\":false,\"cssAPIversion_conferencing\":2,"
			+ "\"operatorNumber\":\"\",\"urlCustom1\":\"\",\"urlCustom2\":\"\",\"urlCustom3\":\"\","
			+ "\"dialstringDefaultAlphanum\":true,\"micDefaultMutedOnCall\":false}";

	private static CoreEngine current_;

	private final Application application_;
	private final Map<Integer, MelleraCoreSDKListener> listeners_ = new LinkedHashMap<Integer, MelleraCoreSDKListener>();
	private final List<String> commands_ = new ArrayList<String>();
	private int nextAppID_ = 1;
	private String version_ = "";
	private boolean running_ = false;
	private JSONObject coreSettings_;
	private JSONObject translations_ = new JSONObject();
	private final SignIn signIn_ = new SignIn(this);
	private final Calls calls_ = new Calls(this);
	private final Chats chats_ = new Chats(this);
	private final Contacts contacts_ = new Contacts(this);
	private final History history_ = new History(this);
	private final Media media_ = new Media(this);
	private final List<EnginePart> parts_ = new ArrayList<EnginePart>();
	/**
	 * Events caused by the command being carried out, sent once its response is out; null while no
	 * command is being carried out.
	 */
	private List<JSONObject> pendingEvents_ = null;

	private CoreEngine(Application application) throws JSONException {
		application_ = application;
		coreSettings_ = new JSONObject(DEFAULT_CORE_SETTINGS);
		parts_.add(signIn_);
		parts_.add(calls_);
		parts_.add(chats_);
		parts_.add(contacts_);
		parts_.add(history_);
		parts_.add(media_);
	}

	/**
	 * The engine the last native initialization created.
	 */
	public static CoreEngine getCurrent() {
		return current_;
	}

	static CoreEngine create(Application application) throws JSONException {
		// One engine runs at a time, as in the app's process: the last one's call audio stops.
		if (current_ != null) {
			current_.media_.stopAudio();
		}
		current_ = new CoreEngine(application);
		return current_;
	}

	synchronized int registerListener(Object listener) {
		int appID = nextAppID_++;
		listeners_.put(appID, (MelleraCoreSDKListener)listener);
		return appID;
	}

	synchronized void unregisterListener(Object listener) {
		listeners_.values().remove(listener);
	}

	synchronized void start() {
		running_ = true;
	}

	synchronized void uninitialize() {
		running_ = false;
		listeners_.clear();
	}

	synchronized void processCommand(String jsonCommand) throws JSONException {
		commands_.add(jsonCommand);
		if (jsonCommand.startsWith("V=")) {
			version_ = jsonCommand.substring(2);
			return;
		}
		JSONObject command = new JSONObject(jsonCommand);
		String name = command.getString("command");
		JSONObject params = command.optJSONObject("params");
		JSONObject response = new JSONObject();
		response.put("command", name);
		// A command sent straight to the core (InCallActivity's activity_onPause) has no seqN.
		response.put("seqN", command.optInt("seqN", -1));
		pendingEvents_ = new ArrayList<JSONObject>();
		try {
			response.put("result", answer(name, params != null ? params : new JSONObject()));
		} finally {
			List<JSONObject> events = pendingEvents_;
			pendingEvents_ = null;
			if (command.has("appData")) {
				response.put("appData", command.get("appData"));
			}
			MelleraCoreSDKListener listener = listeners_.get(command.optInt("appID", -1));
			if (listener != null) {
				listener.onResponse(name, response.toString());
			}
			for (JSONObject event : events) {
				sendEvent(event.getString("event"), event.getJSONObject("details"));
			}
		}
	}

	/**
	 * Carries out one command and gives its result.
	 */
	private JSONObject answer(String name, JSONObject params) throws JSONException {
		JSONObject result = new JSONObject();
		if (name.equals("getAppInfo")) {
			result.put("appName", application_.getPackageName());
			result.put("version", version_);
			result.put("platform", "Android " + Build.VERSION.RELEASE);
		} else if (name.equals("getLicenseInfo")) {
			// No licence is ever loaded here.
			result.put("licensed", false);
			result.put("licenseType", "none");
		} else if (name.equals("setCoreTranslations")) {
			translations_ = params.getJSONObject("translations");
		} else if (name.equals("getCoreSettings")) {
			result.put("coreSettings", new JSONObject(coreSettings_.toString()));
		} else if (name.equals("setCoreSettings")) {
			merge(params.getJSONObject("coreSettings"));
			if (params.optBoolean("reinitEndpoints")) {
				signIn_.registerEndpoint();
			}
		} else if (name.equals("setUserSettings")) {
			merge(params.getJSONObject("userSettings"));
		} else if (name.equals("skipUpdate") || name.equals("notifyIdle") || name.equals("setPublishBlocked")) {
			// Accepted; nothing here changes with them.
		} else if (name.equals("getNotificationDevices")) {
			// The device's own ringer, vibrator and camera flash.
			result.put("ringer", true);
			result.put("vibrator", ((Vibrator)application_.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator());
			String flashCameraId = findFlashCamera();
			result.put("flash", flashCameraId != null);
			if (flashCameraId != null) {
				result.put("flashCameraId", flashCameraId);
			}
		} else if (name.equals("quit")) {
			running_ = false;
		} else {
			for (EnginePart part : parts_) {
				if (part.answer(name, params, result)) {
					return result;
				}
			}
			result.put("error", "UnknownCommand");
		}
		return result;
	}

	private String findFlashCamera() {
		CameraManager cameras = (CameraManager)application_.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (String id : cameras.getCameraIdList()) {
				if (Boolean.TRUE.equals(cameras.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					return id;
				}
			}
		} catch (CameraAccessException e) {
		}
		return null;
	}

	private void merge(JSONObject settings) throws JSONException {
		Iterator<String> keys = settings.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			coreSettings_.put(key, settings.get(key));
		}
	}

	/**
	 * Sends an event to every listener, as the engine does when something happens outside.
	 */
	public synchronized void sendEvent(String event, JSONObject details) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("event", event);
		json.put("details", details);
		if (pendingEvents_ != null) {
			pendingEvents_.add(json);
			return;
		}
		for (MelleraCoreSDKListener listener : listeners_.values()) {
			listener.onEvent(event, json.toString());
		}
	}

	/**
	 * Tells every part that the call on the line changed state (a callNotification type).
	 */
	void callStateChanged(String type, JSONObject call) throws JSONException {
		for (EnginePart part : parts_) {
			part.onCallState(type, call);
		}
	}

	public synchronized JSONObject getCoreSettings() {
		return coreSettings_;
	}

	public Calls getCalls() {
		return calls_;
	}

	public Chats getChats() {
		return chats_;
	}

	public Contacts getContacts() {
		return contacts_;
	}

	public Media getMedia() {
		return media_;
	}

	/**
	 * Every command received so far, as sent.
	 */
	public synchronized List<String> getCommands() {
		return new ArrayList<String>(commands_);
	}

	public synchronized boolean isRunning() {
		return running_;
	}

	public synchronized JSONObject getTranslations() {
		return translations_;
	}
}
