/*
 * Acts as the app-wide hub of a video calling client: the Android Application object builds the
 * call, contact, history, chat, conference and banner handlers, starts a background service, and
 * once that service reports in, starts the native core and registers itself as the core's
 * listener. Commands go out through processCommand as JSON tagged with the app ID and a rising
 * sequence number. Core events and responses come back through onEvent and onResponse, which
 * update the status and login state, fan out to every handler and to MainActivity, then refresh
 * the GUI. The status moves from INITIALIZING_APP to WAITING_SERVICE_STARTUP to INITIALIZING_CORE
 * and then to INITIALIZATION_SUCCESSFUL or an error state. Activities register themselves through
 * the setters so the hub can reach them.
 */
package com.mellera.miroid;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.miroid.ui.ChatsActivity;
import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.EditContactActivity;
import com.mellera.miroid.ui.GuestCallActivity;
import com.mellera.miroid.ui.GuiStatusStore;
import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.LoginActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;
import com.mellera.miroid.ui.StartupContainerActivity;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;
import com.mellera.softphone.sdk.MelleraSDK;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Application, so Android builds one per process before any activity. It also implements
 * the core listener interface, so the native core calls onEvent and onResponse here, and other
 * classes reach it through getInstance.
 */
public class MiroidApplication extends Application implements MelleraCoreSDKListener {

	/**
	 * Overall startup and run state, read by the GUI through getStatus. The transitions are set in
	 * onCreate, initMelleraSDK, onMiroidServiceStarted, performAuthentication, quitAsap, onEvent
	 * and the notification handlers.
	 */
	public enum Status {
		INITIALIZING_APP,
		WAITING_SERVICE_STARTUP,
		INITIALIZING_CORE,
		CREDENTIALS_REQUIRED,
		AUTHENTICATING,
		INITIALIZATION_SUCCESSFUL,
		UNSUPPORTED_ARCH_WARNING,
		SYSTEM_ERROR,
		PROVISIONING_ERROR,
		LICENSE_ERROR,
		QUIT_ASAP,
		SDK_INIT_FAILED,
	}

	/**
	 * Login state kept apart from Status. handle_authenticationNotification reads the previous
	 * value to choose between an automatic retry with stored credentials and an error message.
	 */
	public enum AuthenticationStatus {
		NOT_AUTHENTICATED,
		INVALID_AUTHENTICATION,
		AUTHENTICATED,
	}

	/**
	 * Parsed from the "value" of a guiPositionChanged notification with valueOf, so a constant's
	 * name must match the string exactly, case included.
	 */
	public static enum GuiPosition {
		FRONT,
		BACK,
		MINIMIZE,
		TRAY,
	}

	/**
	 * Public marker string exposed to other classes of the app.
	 */
	public static final String NO_DEVICE = "-";
	/**
	 * Not final: onCreate replaces it with a product-prefixed tag once the whitelabel file has
	 * been read, so log lines written before that use this initial value.
	 */
	private static String TAG = "Miroid.MiroidApplication";
	
	/**
	 * Set by quit. When true, exitApplication schedules a relaunch of MainActivity before the
	 * process exits.
	 */
	private boolean activateRestart_ = false;
	/**
	 * Written from core callbacks as well as from the main thread, and read by the GUI through
	 * getStatus without a lock.
	 */
	private Status status_;
	/**
	 * Holds NOT_AUTHENTICATED until the first authentication notification arrives, which is what
	 * lets the first failure try stored credentials.
	 */
	private AuthenticationStatus authStatus_ = AuthenticationStatus.NOT_AUTHENTICATED;
	private ContactsHandler contactsHandler_;
	private HistoryHandler historyHandler_;
	private ChatsHandler chatsHandler_;
	private NotificationDevicesHandler notificationDevicesHandler_;
	private BannerHandler bannerHandler_;
	private EndpointHandler endpointHandler_;
	private EditContactActivity editContactActivity_;
	private HistoryActivity historyActivity_;
	private ChatsActivity chatsActivity_;
	private ContactListActivity contactListActivity_;
	private StartupContainerActivity startupActivity_;
	private MainActivity mainActivity_;
	private GuestCallHandler guestCallHandler_;
	private GuestCallActivity guestCallActivity_;
	private SettingsActivity settingsActivity_;
	private LoginActivity loginActivity_;
	private GuiStatusStore guiStatusStore_ = new GuiStatusStore();
	private MiroidService miroidService_;
	private Handler mainThreadHandler_;
	private int appID_;
	/**
	 * Static, so it outlives the Application instance within the process. initMelleraSDK only
	 * fetches and starts the core while this is still null, and processCommand drops every command
	 * while it is null.
	 */
	private static MelleraCoreSDK core_;
	/**
	 * Assigned in the constructor rather than in onCreate, so getInstance returns the object
	 * before its handlers exist.
	 */
	private static MiroidApplication singleton_;
	/**
	 * Starts at 0 and is bumped once per command sent. processCommand stamps each command with the
	 * value as "seqN", so responses can be matched to requests.
	 */
	private int seqNum_;
	private JSONObject jsonAppInfo_ = new JSONObject();
	private JSONObject jsonLicenseInfo_ = new JSONObject();
	private JSONObject jsonCoreSettings_ = new JSONObject();
	private JSONObject jsonLastSystemError_;
	private JSONObject jsonLastProvisioningError_;
	private boolean isWiFiPolicySettingsOk_ = false;
	private boolean isBackgroundDataSettingsOk_ = false;
	private boolean isBackgroundDataSettingsWarningShowed_ = false;
	private boolean isWiFiPolicySettingsWarningShowed_ = false;
	private String originalReceivedStartupURI_ = "";
	/**
	 * Guards setDefaultAndNonConfigurablePreference so it pushes its settings once per process.
	 * Without it, each getCoreSettings response would send setCoreSettings, whose response
	 * requests the settings again, in an endless loop.
	 */
	private boolean settedNonConfigurablePreference_ = false;
	private LineHandler lineHandler_;
	private ConferencesHandler conferencesHandler_;
	private String companyName_ = "[UnknownCompany]";
	private String customerName_ = "[UnknownCustomer]";
	private String productName_ = "[UnknownProduct]";
	private boolean authenticationRequireServerAddress_ = false;
	private String quitAsapMessage_;
	private boolean login_keyboard_use_alphanum_ = true;
	/**
	 * One of "none", "operator", "custom1", "custom2" or "custom3", read from cfg_default.ini and
	 * mapped to a core setting by getCustomCallButtonValue.
	 */
	private String custom_call_button_mapping = "none";
	private boolean isQuitting_ = false;
	private boolean isLoggedIn_;
	private boolean isIdle_ = false;
	/**
	 * 0 means no idle period is running. Otherwise it holds the wall-clock time of the first
	 * SCREEN_OFF of the current idle period.
	 */
	private long idleStateStartedAtMillis_ = 0;
	private BroadcastReceiver broadcastReceiver_;
	private boolean isHeadsetPlugged_ = false;

	/**
	 * Acquired in onCreate and held for the process lifetime. It is released only in
	 * exitApplication, just before System.exit.
	 */
	private PowerManager.WakeLock cpuWakeLock_ = null;
	private WifiManager.WifiLock wifiLock_ = null;
	/**
	 * Tracks the cellular call state from ACTION_PHONE_STATE_CHANGED broadcasts. onEvent uses it
	 * to drop an incoming VoIP call while a cellular call is active.
	 */
	private String lastPhoneState_ = TelephonyManager.EXTRA_STATE_IDLE;

	/**
	 * FIFO of whole systemWarning event objects. The initial capacity of 2 is only a starting size
	 * and the list grows as needed. Additions and removals both lock this object.
	 */
	private List<JSONObject> jsonLastSystemWarns_  = new ArrayList<JSONObject>(2);

	/**
	 * Empty means no SIP display name has been set yet, in which case getCurrentUserDisplayName
	 * falls back to the stored login username.
	 */
	private String currentUserDisplayName_ = "";

	public boolean isLoggedIn() {
		return isLoggedIn_;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn_ = isLoggedIn;
	}

	/**
	 * Returns the instance set by the constructor. Before onCreate has run, its handlers and
	 * Handler are still null.
	 */
	public static MiroidApplication getInstance() {
		return singleton_;
	}

	public String getCurrentUserName() {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		String userName = prefs.getString(getString(R.string.key_login_username), "");
		return userName;
	}

	/**
	 * Example: with no display name stored and username "bob", this returns "bob". Once the core
	 * settings carry a display name, that name wins.
	 */
	public String getCurrentUserDisplayName() {
		return this.currentUserDisplayName_.length()==0 ? getCurrentUserName() : this.currentUserDisplayName_;
	}

	/**
	 * A null or empty name stores the current login username instead. That value is a copy, so
	 * changing the username later does not change the stored display name.
	 */
	public void setCurrentUserDisplayName(String sipDisplayName) {
		String userName = getCurrentUserName();
		if(sipDisplayName!=null && sipDisplayName.length()>0) {
			userName = sipDisplayName;
		}
		this.currentUserDisplayName_ = userName;
	}

	/**
	 * Hex-encodes the MD5 digest of the string's bytes, using the platform default charset.
	 * Returns an empty string if the MD5 algorithm is unavailable.
	 */
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        // A null input throws NullPointerException here, which is not caught because only
	        // NoSuchAlgorithmException is handled.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	 
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // Masking with 0xFF turns a signed byte into 0..255. For example, byte -1 becomes
	            // 255, which gives "ff" instead of a sign-extended "ffffffff".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // Pads one-digit values so every byte yields two characters. For example, 0x0A
	            // gives "a", which is padded to "0a", so the result is always 32 characters.
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString().toLowerCase();
	 
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when the algorithm lookup fails.
	    return "";
	}

	/**
	 * Android creates the Application through this constructor before onCreate. Publishing the
	 * singleton here makes it visible as early as possible.
	 */
	public MiroidApplication() {
		super();
		singleton_ = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isLoggedIn_ = false;
		status_ = Status.INITIALIZING_APP;
		Log.i(TAG, "Initializing Java application...");

		// Created on the thread that runs onCreate, which is the main thread, so runOnMainThread
		// and the quit response post their work to the UI thread through it.
		mainThreadHandler_ = new Handler();

		// Must run before TAG is rebuilt on the next line, because the new tag is built from
		// productName_.
		readWhitelabel();
		TAG= productName_ + "_MiroidApplication";
		// The conference handler takes the line handler, so lineHandler_ must be built first.
		// Every handler must exist before the receiver is registered and before the service
		// starts, because both lead to code that uses them.
		lineHandler_ = new LineHandler(this, 0);
		endpointHandler_ = new EndpointHandler(this,"sip");
		contactsHandler_ = new ContactsHandler(this);
		historyHandler_ = new HistoryHandler(this);
		chatsHandler_ = new ChatsHandler(this);
		notificationDevicesHandler_ = new NotificationDevicesHandler(this);
		bannerHandler_ = new BannerHandler(this);
		conferencesHandler_ = new ConferencesHandler(this, lineHandler_);
		guestCallHandler_ = new GuestCallHandler(this);
		// Listens for screen on/off and unlock (idle tracking), headset plug (echo cancellation)
		// and cellular phone state (hold and drop). All of these go to the onReceive method of
		// this class.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// The anonymous receiver only forwards to onReceive, so tests or other code can feed
		// intents to the same logic directly.
		broadcastReceiver_ = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)  {
				MiroidApplication.this.onReceive(context, intent);
      }

    };

		// Registered for the process lifetime. The only unregister is in onTerminate.
		registerReceiver(broadcastReceiver_, intentFilter);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off, so the core can keep
		// handling signalling. It uses the product-based tag that was just set.
		cpuWakeLock_ = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		cpuWakeLock_.acquire();

		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi lock is created for every device but acquired only in the case below.
		// onTerminate releases it only if it is held.
		wifiLock_ = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);

		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Holds the lock only when the device reports no phone radio and the lower-cased
		// manufacturer name contains the given marker. Other devices leave Wi-Fi under normal
		// power management.
		boolean isWiFiOnly = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE && Build.MANUFACTURER.toLowerCase().contains("amazon");
		if (isWiFiOnly) {
				wifiLock_.acquire();
		}

		// Snapshots the background-data and Wi-Fi sleep settings into flags that the GUI reads
		// through the isXxxSettingsOk getters.
		checkDeviceConfiguration();

		// Seeds ring and picture-in-picture preferences before the service starts, so later
		// readers already find the keys present.
		readDefaultsFromAsset();

		// The service later calls onMiroidServiceStarted, which continues startup by initializing
		// the SDK. The status set next marks the wait for that callback.
		startService(new Intent(this, MiroidService.class));
		status_ = Status.WAITING_SERVICE_STARTUP;
		Log.i(TAG, "Initialized Java application.");
    }

 
	@Override
	public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG,"LOW MEMORY. Total Memory Available: " + Runtime.getRuntime().totalMemory() + "bytes - Free Memory Availble: " + Runtime.getRuntime().freeMemory());
    }

 
	@Override
	public void onTerminate() {
		super.onTerminate();
		// The Wi-Fi lock may never have been acquired, so releasing it without this check could
		// throw.
		if (wifiLock_.isHeld()) {
			wifiLock_.release();
		}

		Log.i(TAG, "Terminating application...");
		unregisterReceiver(broadcastReceiver_);
		endpointHandler_.stop();
	}
 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Null until onMiroidServiceStarted and again after onMiroidServiceDestroyed. Callers such as
	 * showMainActivity then fall back to the Application context.
	 */
	public synchronized MiroidService getMiroidService() {
		return miroidService_;
	}

	/**
	 * A pending call means a non-empty startup URI, so null and "" both mean none.
	 */
	public synchronized boolean isPendingCall() {
		return originalReceivedStartupURI_!=null && !originalReceivedStartupURI_.equals("");
	}

	/**
	 * This method does not modify the gui status.
	 */
	public synchronized void setOriginalPendingURI(String sUri) {
		originalReceivedStartupURI_ = sUri;
	}

	/**
	 * Normalizes null to "", so callers can compare the result without a null check.
	 */
	public synchronized String getOriginalPendingURI() {
		return originalReceivedStartupURI_!=null ? originalReceivedStartupURI_ : "";
	}

	/**
	 * The second stage of startup: it stores the service so activities can be started from it,
	 * then either starts the native SDK or, on an unsupported CPU, sets a warning status and
	 * refreshes the GUI instead.
	 */
	public synchronized void onMiroidServiceStarted(MiroidService service) {
		miroidService_ = service;
		if (MelleraSDK.isSupportedCPU()) {
			initMelleraSDK();
		} else {
			status_ = Status.UNSUPPORTED_ARCH_WARNING;
			syncGUI();
		}
	}

	public synchronized void onMiroidServiceDestroyed() {
		miroidService_ = null;
	}

	/**
	 * Runs MelleraSDK.initSDK on each call, but fetches, configures and starts the core only the
	 * first time, while the static core_ is still null. A failed init sets SDK_INIT_FAILED and
	 * refreshes the GUI.
	 */
	public void initMelleraSDK() {
		if(MelleraSDK.initSDK(this)) {
			if (core_ == null) {
		    core_ = MelleraSDK.getMelleraCoreSDK();

				// Fallback sent to the core when the package info cannot be read.
				String versionCode= "00000";
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					// Zero-pads to five digits. For example, versionCode 42 becomes "00042", and a
					// value with more than five digits is kept whole.
					versionCode = String.format("%05d",pInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
				  // Ignore..
				}
				// Sent raw, not through processCommand, so it carries no appID or sequence number.
				// It goes out before the listener is registered and the core started.
				core_.processCommand("V="+versionCode);
		    // The returned ID is saved before start, so every later command from processCommand
		    // carries it and callbacks caused by start reach this listener.
		    appID_ = core_.registerListener(this);
		    // Once started, the core reports back through onEvent. A successful license event is
		    // what triggers the app info, license and translation requests.
		    core_.start();
				status_ = Status.INITIALIZING_CORE;
			}

		} else {
			// Reached only when initSDK returns false. A successful init with an existing core
			// leaves the status unchanged.
			status_ = Status.SDK_INIT_FAILED;
			syncGUI();
		}    
	}

	/**
	 * Reads the branding strings from the "whitelabel" asset as a Java properties file. Returns
	 * false only when the file exists but cannot be read or parsed.
	 */
	private boolean readWhitelabel() {
		try {

			InputStream is = getAssets().open("whitelabel");

      Properties p = new Properties();
			p.load(is);

			// A key missing from the file yields a bracketed "not found" placeholder, which is
			// different from the defaults used when the file itself is missing.
			companyName_  = p.getProperty ("companyName" , "[CompanyNameNotFound]");
			customerName_ = p.getProperty ("customerName" , "[CustomerNameNotFound]" );
			productName_  = p.getProperty ("productName" , "[ProductNameNotFound]");

			is.close();
		} catch (FileNotFoundException e) {
			//No whitelabel file, use defaults.
			companyName_  = "Vendor";
			// When the file is missing, all three names become the same plain default, so the
			// product checks such as isZ4Branding all return false.
			customerName_ = "Vendor";
			productName_  = "Vendor";
		} catch (Exception e) {
			// On this path the names keep whatever was set before the failure, so they may still
			// be the bracketed "[Unknown...]" field initializers.
			Log.e(TAG, "Exception while reading \"whitelabel\" file: \""+e.getMessage()+"\"");
			return false;
		}

		return true;
	}

	/**
	 * Loads ring, picture-in-picture, keypad and call-button defaults from cfg_default.ini,
	 * falling back to the built-in locals, then writes the ring and picture-in-picture ones into
	 * shared preferences.
	 */
	private void readDefaultsFromAsset() {
		boolean  ringer = true;
		boolean  flasher  = false;
		boolean  vibrator = false;
		String  pipPosition = "Bottom Right";
		try {
			InputStream is = getAssets().open("cfg_default.ini");
			Properties p = new Properties();
			p.load(is);

			// Boolean.parseBoolean returns true only for "true" (any case). Any other text, such
			// as "yes" or "1", gives false.
			ringer                            = Boolean.parseBoolean(p.getProperty("notificationRinger"               , "true"));
			flasher                         = Boolean.parseBoolean(p.getProperty("notificationFlasher"              , "false"));
			vibrator                        = Boolean.parseBoolean(p.getProperty("notificationVibrator"                     , "false"));
			login_keyboard_use_alphanum_    = Boolean.parseBoolean(p.getProperty("login_keyboard_use_alphanum"     , "true"));
			custom_call_button_mapping      = p.getProperty("custom_call_button_mapping"              , "none");
			pipPosition                     = p.getProperty("pipPosition"                               , pipPosition);
			is.close();
		} catch (FileNotFoundException e) {
			//No defaults file, keep the built-in defaults.
		} catch (Exception e) {
			Log.e(TAG, "Exception while reading \"cfg_default.ini\" file: \""+e.getMessage()+"\"");
		}

		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Each key is written only if it is absent, so a user's choice from a previous run
		// survives. The file values apply only on first run or after the key is removed.
		if(!prefs.contains("internalMirialsdk_ringtone_audio")) editor.putBoolean("internalMirialsdk_ringtone_audio",ringer);
		if(!prefs.contains("internalMirialsdk_ringtone_flash")) editor.putBoolean("internalMirialsdk_ringtone_flash",flasher);
		if(!prefs.contains("internalMirialsdk_ringtone_vibrator")) editor.putBoolean("internalMirialsdk_ringtone_vibrator",vibrator);
		if(!prefs.contains("internalMirialsdk_pip_position")) editor.putString("internalMirialsdk_pip_position",pipPosition);
		// commit writes synchronously, so the keys exist before startService runs.
		editor.commit();
	}

	public String getCompanyName() {
		return companyName_;
	}

	public String getCustomerName() {
		return customerName_;
	}

	public String getProductName() {
		return productName_;
	}

	/*
	 * This method returns the reason of the last closure of the application.
	 */

	public String getLastQuitReason() {
		// Written by setLastQuitReasonAndMsg during quit, so after a restart this returns the
		// reason for the previous shutdown, trimmed. It returns "" if none was stored.
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		return prefs.getString(getString(R.string.key_quit_reason), "").trim();
	}

	public String getLastErrorMsg() {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		return prefs.getString(getString(R.string.key_quit_additional_msg), "").trim();
	}

	/**
	 * Both values are committed synchronously, because quit calls this just before the process is
	 * killed and an async apply could be lost.
	 */
	public void setLastQuitReasonAndMsg(String lastQuitReason, String lastMsg) {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);                                          
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getString(R.string.key_quit_reason), lastQuitReason);
		editor.putString(getString(R.string.key_quit_additional_msg), lastMsg);
		editor.commit();

	}

	/**
	 * MainActivity is refreshed only while in the foreground. ChatsActivity is refreshed whenever
	 * it is registered. Both onEvent and onResponse end with this call, so every core message
	 * refreshes the GUI.
	 */
	public synchronized void syncGUI() {

		if (mainActivity_!=null && mainActivity_.isForeground()) {
			mainActivity_.syncGUI();
		}

		// Reads through the synchronized getter, which uses the same lock this method already
		// holds.
		ChatsActivity chatsActivity = getChatsActivity();
		if (chatsActivity!=null) {
			chatsActivity.syncGui();
		}

	}

	/**
	 * Maps the configured button to a core setting. For example, "operator" returns
	 * operatorNumber, or "" if that is unset. "none" returns null, and any unrecognized mapping
	 * returns "".
	 */
	public String getCustomCallButtonValue() {

		return (custom_call_button_mapping.equals("none"))     ? null :
			   (custom_call_button_mapping.equals("operator")) ? jsonCoreSettings_.optString("operatorNumber","")   :
			   (custom_call_button_mapping.equals("custom1"))  ? jsonCoreSettings_.optString("urlCustom1","") :
			   (custom_call_button_mapping.equals("custom2"))  ? jsonCoreSettings_.optString("urlCustom2","") :
			   (custom_call_button_mapping.equals("custom3"))  ? jsonCoreSettings_.optString("urlCustom3","") : "";
	}

	/**
	 * Brings MainActivity forward by one of three paths: starting it in a new task when it does
	 * not exist, reordering it to the front when another app activity covers it, or restarting it
	 * in a new task otherwise. The forceShow argument does not change which path is taken.
	 */
	public synchronized void showMainActivity(boolean forceShow) {
		// A new task is required because neither the service nor the Application is an activity
		// context.
		if (mainActivity_ == null) {
			if (miroidService_ != null) {
				Intent intent = new Intent(miroidService_, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				miroidService_.startActivity(intent);
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

		} else { 
			// Not in the foreground with MainActivity registered: it is either covered by one of
			// this app's own activities or the whole app is in the background.
			if (!mainActivity_.isForeground()) {
				// If another activity covers the MainActivity, bring the MainActivity to the front.
				boolean reorder = isMainActivityCovered();
				// REORDER_TO_FRONT moves the existing MainActivity above the covering edit,
				// settings or login screen in the same task, instead of creating a second
				// instance.
				if(reorder) {
					Intent intent = new Intent(mainActivity_, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mainActivity_.startActivity(intent);
				} else if (miroidService_ != null) {
					Intent intent = new Intent(miroidService_, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					miroidService_.startActivity(intent);
				} else {
					Intent intent = new Intent(this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} else if(mainActivity_.isForeground()) {
				mainActivity_.syncGUI();
			}
      
		}
	}

	/**
	 * Opens MainActivity with an action and a contactUri extra, which tells it which conversation
	 * to show. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the stack
	 * instead of stacking a new one.
	 */
	public synchronized void showChatMessage(String contactUri) {
		Intent intent;
		if (mainActivity_!=null) {
			intent = new Intent(mainActivity_, MainActivity.class);
		} else {
			intent = new Intent(this, MainActivity.class);
		}
		intent.setAction("com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES");
		intent.putExtra("contactUri",contactUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// NEW_TASK is added only when starting from the Application context. Starting from the
		// activity keeps it in the activity's own task.
		if (mainActivity_!=null) {
			mainActivity_.startActivity(intent);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} 
		
		
	}

	/**
	 * Opens StartupContainerActivity, which hosts login, using the same flag set and context
	 * choice as showChatMessage. This method is not synchronized, unlike most activity helpers
	 * here.
	 */
	public void showLoginActivity() {

		if ((loginActivity_ != null) && (startupActivity_.isForeground())) {
			Log.i(TAG,"LoginActivity is just in foreground, discarding showLoginActivity.");
		} else {
			Intent intent;
			if (mainActivity_!=null) {
				intent = new Intent(mainActivity_, StartupContainerActivity.class);
			} else {
				intent = new Intent(this, StartupContainerActivity.class);
			}
			// CLEAR_TOP removes the activities above an existing login container, so going back
			// from login does not return to stale screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			if (mainActivity_!=null) {
				mainActivity_.startActivity(intent);
				Log.i(TAG,"Showing LoginActivity from MainActivity.");
			} else {
				// The Application context cannot start an activity without NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Log.i(TAG,"Showing LoginActivity from MiroidApplication.");
			} 
		}
	}

	public boolean isLoginKeyboardUseAlphanum() {
		return login_keyboard_use_alphanum_;
	}

	public boolean isWiFiPolicySettingsOk() {
		return isWiFiPolicySettingsOk_;
	}

	public boolean isBackgroundDataSettingsOk() {
		return isBackgroundDataSettingsOk_;
	}

	public boolean isWiFiPolicySettingsWarningShowed() {
		return isWiFiPolicySettingsWarningShowed_;
	}

	public void setIsWiFiPolicySettingsWarningShowed(boolean set) {
		isWiFiPolicySettingsWarningShowed_=set;
	}

	public boolean isBackgroundDataSettingsWarningShowed() {
		return isBackgroundDataSettingsWarningShowed_;
	}

	public void setIsBackgroundDataSettingsWarningShowed(boolean set) {
		isBackgroundDataSettingsWarningShowed_=set;
	}


	/**
	 * Returns the live object, not a copy. It holds the value of the last getAppInfo response, or
	 * an empty object before one arrives.
	 */
	public synchronized JSONObject getAppInfo() {
		return jsonAppInfo_;
	}

	public synchronized JSONObject getLicenseInfo() {
		return jsonLicenseInfo_;
	}

	public synchronized JSONObject getCoreSettings() {
		return jsonCoreSettings_;
	}

	/**
	 * The setters are private because only onResponse replaces these objects, each time with the
	 * "result" of the matching command.
	 */
	private synchronized void setAppInfo(JSONObject appInfo) {
		jsonAppInfo_ = appInfo;
	}

	private synchronized void setLicenseInfo(JSONObject licenseInfo) {
		jsonLicenseInfo_ = licenseInfo;
	}

	private synchronized void setCoreSettings(JSONObject coreSettings) {
		jsonCoreSettings_ = coreSettings;
	}

	public GuestCallHandler getGuestCallHandler() {
		return guestCallHandler_;
	}

	public BannerHandler getBannerHandler() {
		return bannerHandler_;
	}

	public LineHandler getLineHandler() {
		return lineHandler_;
	}

	public HistoryHandler getHistoryHandler() {
		return historyHandler_;
	}

	public ContactsHandler getContactsHandler() {
		return contactsHandler_;
	}

	public EndpointHandler getEndpointHandler() {
		return endpointHandler_;
	}

	public ConferencesHandler getConferencesHandler() {
		return conferencesHandler_;
	}

	/**
	 * Activities register in these setters and are expected to unregister with null. Because
	 * getters and setters share the object's lock, a reference read under the lock is consistent.
	 */
	public synchronized void setMainActivity(MainActivity ac) {
		mainActivity_ = ac;
	}

	public synchronized MainActivity getMainActivity() {
		return mainActivity_;
	}

	public synchronized void setContactListActivity(ContactListActivity ac) {
		contactListActivity_ = ac;
	}

	public synchronized ContactListActivity getContactListActivity() {
		return contactListActivity_;
	}

	public synchronized void setHistoryActivity(HistoryActivity ac) {
		historyActivity_ = ac;
	}

	public synchronized HistoryActivity getHistoryActivity() {
		return historyActivity_;
	}

	public synchronized EditContactActivity getEditContactActivity() {
		return editContactActivity_;
	}

	public synchronized void setEditContactActivity(EditContactActivity editContactActivity) {
		editContactActivity_ = editContactActivity;
	}

	public synchronized SettingsActivity getSettingsActivity() {
		return settingsActivity_;
	}

	public synchronized void setSettingsActivity(SettingsActivity settingsActivity) {
		settingsActivity_ = settingsActivity;
	}

	/**
	 * Returns null when the core settings lack "sip_alias", which is the case before the first
	 * getCoreSettings response arrives.
	 */
	public String getMySipAlias() {
		String aor = null;
		if (jsonCoreSettings_!=null) {
			aor = jsonCoreSettings_.optString("sip_alias", null);
		}
		return aor;
	}

	/**
	 * Returns the part after the last '@'. For example, "user@domain" gives "domain" and "a@b@c"
	 * gives "c". An alias without '@' comes back unchanged, and a missing alias gives null.
	 */
	public String getMyDomain() {
		String domain = getMySipAlias();
		if (domain!=null) {
			int atIndex = domain.lastIndexOf('@');
			if(atIndex>=0) {
				domain = domain.substring(atIndex + 1);
			}
		}
		return domain;
	}

	/**
	 * Reads the SIP display name straight from the core settings. Unlike
	 * getCurrentUserDisplayName, it does not fall back to the username.
	 */
	public String getMyDisplayName() {
		String dispName = null;
		if (jsonCoreSettings_!=null) {
			dispName = jsonCoreSettings_.optString("sip_displayName", null);
		}
		return dispName;
	}

	public GuiStatusStore getGuiStatusStore() {
		return guiStatusStore_;
	}

	public synchronized LoginActivity getLoginActivity() {
		return loginActivity_;
	}

	public synchronized void setLoginActivity(LoginActivity ac) {
		loginActivity_ = ac;
	}

	public synchronized void setGuestCallActivity(GuestCallActivity ac) {
		guestCallActivity_ = ac;
	}

	public synchronized void setStartupContainerActivity(StartupContainerActivity ac) {
		startupActivity_ = ac;
	}

	public synchronized ChatsActivity getChatsActivity() {
		return chatsActivity_;
	}

	public synchronized void setChatsActivity(ChatsActivity ac) {
		chatsActivity_ = ac;
	}

	public ChatsHandler getChatsHandler() {
		return chatsHandler_;
	}

	public Status getStatus() {
		return status_;
	}

	public AuthenticationStatus getAuthStatus() {
		return authStatus_;
	}

	public String getLastPhoneState() {
		return lastPhoneState_;
	}

	/**
	 * Each of these reads jsonCoreSettings_ without locking and returns the fallback until the
	 * core settings have been fetched.
	 */
	public boolean isDialstringDefaultAlphanumeric() {
		return jsonCoreSettings_.optBoolean("dialstringDefaultAlphanum", true);
	}

	public boolean getDefaultMicMutedOnCall() {
		return jsonCoreSettings_.optBoolean("micDefaultMutedOnCall", false);
	}
	
	
	/**
	 * The fallback applies whenever "defaultCellBandwidth" is absent or not numeric.
	 */
	public int getDefaultCellBandwidth() {
		return jsonCoreSettings_.optInt("defaultCellBandwidth", 384000);
	}

	/**
	 * True when the receive-side preference array holds the exact string "H264". A missing array
	 * ends the loop at once and gives false.
	 */
	public boolean isHardwareCodecH264DecoderEnabled() {
		JSONArray value = jsonCoreSettings_.optJSONArray("capClassesVideoRxPreference");
		try {
			// The null check sits in the loop condition, so a missing preference array skips the
			// loop.
			for (int i=0; value != null && i<value.length(); ++i) {
				if (value.getString(i).equals("H264")) {
					return true;
				}
			}
		} catch(JSONException e){
			Log.e(TAG, "JSONException in isHardwareCodecH264DecoderEnabled:" + e.getMessage());
		}
		return false;
	}

	public boolean isHardwareCodecH264EncoderEnabled() {
		JSONArray value = jsonCoreSettings_.optJSONArray("capClassesVideoTxPreference");
		try {
			for (int i=0; value != null && i<value.length(); ++i) {
				if (value.getString(i).equals("H264")) {
					return true;
				}
			}
		} catch(JSONException e){
			Log.e(TAG, "JSONException in isHardwareCodecH264EncoderEnabled:" + e.getMessage());
		}
		return false;
	}

	/**
	 * The branding checks compare the whitelabel productName_ ignoring case, so they depend on
	 * readWhitelabel having run in onCreate.
	 */
	public boolean isZ4Branding() {
		return this.productName_.equalsIgnoreCase("Z4");
	}

	public boolean isSprintBranding() {
		return this.productName_.equalsIgnoreCase("SprintVideo4G");
	}

	public boolean isViewMeBranding() {
		return this.productName_.equalsIgnoreCase("ViewMe");
	}

	/**
	 * True when any one of the three product-name checks above matches.
	 */
	public boolean isCSDVRSBuild() {
		return isViewMeBranding() || isZ4Branding() || isSprintBranding();
	}

	/**
	 * Records the message and sets QUIT_ASAP, then brings MainActivity forward. That activity
	 * reads the status and the message through getQuitAsapMessage. Nothing is shut down here.
	 */
	public void quitAsap(String message) {
		quitAsapMessage_ = message;
		status_ = Status.QUIT_ASAP;
		showMainActivity(false);
	}

	public String getQuitAsapMessage() {
		return quitAsapMessage_;
	}


	/**
	 * Runs on whichever thread the core calls back on. The event handling itself, apart from the
	 * warning queue, is not synchronized.
	 */
	@Override
	public void onEvent(String event, String strJsonEvent ) {
		try {
			// A parse failure here jumps to the catch at the end, so no handler sees the event.
			// syncGUI still runs after the catch.
			JSONObject jsonEvent  = new JSONObject(strJsonEvent);
			// This return skips the final syncGUI, unlike a JSON parse error.
			if(!jsonEvent.has("event")) {
			    Log.e(TAG, "INTERNAL ERROR: Unexpected JSON message (not an event): " + strJsonEvent);
			    return;
			}
			String strEvent = jsonEvent.getString("event");
			// A missing "details" object throws here, so every event must carry one to reach the
			// handlers below.
			JSONObject jsonDetails = jsonEvent.getJSONObject("details");

			// Any notification other than loadSuccessful quits without restart and records the
			// reason as LICENSE_ERROR. On success, the app info, license info and UI translations
			// are requested.
			if (strEvent.equals("startupLicenseNotification")) {
				String notification = jsonDetails.getString("notification");
				if(!notification.equals("loadSuccessful")) {
					Log.e(TAG, "License error: " +  notification);
					quit(false, "LICENSE_ERROR", "");
				} else {
					// These responses come back through onResponse, which stores the info objects
					// via the private setters.
					requestAppInfo();
					requestLicenseInfo();
					updateCoreTranslations();
				}
	
			} else if (strEvent.equals("softwareUpdateNotification")) {

				handle_softwareUpdateNotification(jsonDetails);
			} else if (strEvent.equals("applicationNotification")) {

				handle_applicationNotification(jsonDetails);
			} else if (strEvent.equals("authenticationNotification")) {
				
				handle_authenticationNotification(strEvent, jsonDetails);

			} else if(strEvent.equals("systemWarning")) {
				// Uses the same lock as popOldestSystemWarningJO, so a warning is never lost
				// between adding and popping.
				synchronized (this) {
					jsonLastSystemWarns_.add(jsonEvent);
				}
			} else if (strEvent.equals("systemError")) {
				// Status and the last error are stored before MainActivity is shown, so the
				// activity reads the new values when it builds its screen.
				status_ = Status.SYSTEM_ERROR;
				jsonLastSystemError_ = jsonEvent;
				showMainActivity(false);
			} else if (strEvent.equals("provisioningError")) {
				status_ = Status.PROVISIONING_ERROR;
				jsonLastProvisioningError_ = jsonEvent;
				showMainActivity(false);
			} else if (strEvent.equals("callNotification")) {

				String strType = jsonDetails.getString("type");
				// Brings the UI forward for an incoming call or a dial tone, with one exception
				// for incoming calls, handled below.
				if(strType.equals("STATE_INCOMING") || strType.equals("STATE_DIALTONE")) {
					// When the cellular phone state is ringing or off-hook, the incoming VoIP call
					// is dropped instead of shown. The state comes from ACTION_PHONE_STATE_CHANGED
					// in onReceive.
					if(strType.equals("STATE_INCOMING") && !getLastPhoneState().equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						lineHandler_.dropCall(true);
					} else {
						showMainActivity(false);
					}
				}
			} else if(strEvent.equals("onRedirectRequest")) {
				// Stores both parts of the redirect for the line handler. A missing key throws,
				// and the event then reaches no handler.
				lineHandler_.setRedirectDestination(jsonDetails.getString("destination"));
				lineHandler_.setRedirectCtx(jsonDetails.getString("ctx"));
			}

			// This check runs before endpointHandler_ sees the event, so getRegisterStatus still
			// holds the state from before it. That is how a transition into REGISTERED is told
			// apart from a repeated notice.
			if (strEvent.equals("endpointNotification") && jsonDetails.getString("type").equals("STATUS_REGISTERED")) {
				// Newly registered: resend the idle and publish-blocked state.
				if (endpointHandler_.getRegisterStatus()!=EndpointHandler.EndpointStatus.REGISTERED) {
					updateIdleState();
					updatePublishBlockedState();
				}
			}


			// Every event, handled above or not, is then passed on, first to each handler and then
			// to MainActivity. A JSONException from any handler skips the ones after it.
			lineHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			endpointHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			contactsHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			historyHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			chatsHandler_.onEvent(strEvent,jsonDetails,strJsonEvent);
			notificationDevicesHandler_.onEvent(strEvent,jsonDetails,strJsonEvent);
			conferencesHandler_.onEvent(strEvent,jsonDetails,strJsonEvent);

			// Reads through the synchronized getter, because the activity may be unregistering on
			// the UI thread at the same time.
			MainActivity mainActivity = getMainActivity();
			if(mainActivity!=null) {
				mainActivity.onEvent(strEvent, jsonDetails, strJsonEvent);
			}

		} catch (JSONException e) {
			Log.e(TAG, "Exception processing JSON event:" + e.getMessage());
    }
		// Runs after both normal and failed processing, refreshing MainActivity and chats after
		// every event.
		syncGUI();
	}

	/**
	 * Only responses with a "command" field are processed. Each needs "seqN" and "result", or the
	 * catch below skips all handlers. The command-specific handling runs before the fan-out to
	 * activities and handlers.
	 */
	@Override
	public void onResponse(String strResponse, String strJsonResponse ) {

		try {
      JSONObject jsonResponse  = new JSONObject(strJsonResponse);
			if(jsonResponse.has("command")) {
		    String strCommand = jsonResponse.getString("command");
		    int seqNum = jsonResponse.getInt("seqN");
		    JSONObject jsonResult = jsonResponse.getJSONObject("result");

		    // The core confirmed the quit. Notifications are cleared and the service stopped, then
		    // exitApplication is posted to the main thread. Whichever runs first, this post or the
		    // 3-second fallback thread started in quit, ends the process.
		    if(strCommand.equals("quit")) {
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();
					if (miroidService_ != null) {
						miroidService_.stopSelf();
					}
					// Posted rather than called, so exitApplication, which finishes activities,
					// runs on the UI thread instead of the core's callback thread.
					mainThreadHandler_.post(new Runnable() {
	          @Override
	          public void run() {
	              exitApplication();
	          }
					});
	      } else if (strCommand.equals("makeCall")) {
					//This response is not handled yet.
		    } else if (strCommand.equals("getAppInfo")) {
		    	// Stores the result object in place of the previous one. The same result reference
		    	// is also handed to the handlers below.
		    	setAppInfo(jsonResponse.getJSONObject("result"));
		    } else if (strCommand.equals("getLicenseInfo")) {
					setLicenseInfo(jsonResponse.getJSONObject("result"));
				} else if (strCommand.equals("setCoreSettings")) {

					// Every successful or failed setCoreSettings leads to a fresh getCoreSettings,
					// so jsonCoreSettings_ reflects what the core actually applied.
					requestCoreSettings();

				} else if (strCommand.equals("getCoreSettings")) {
					// On error, the previous core settings are kept unchanged.
					if(jsonResult.has("error")) {
						Log.w(TAG, "Failed getCoreSettings, returned error  \"" + jsonResult.getString("error") + "\".");
					} else {
						if (jsonResult.has("coreSettings")) {
							JSONObject jsonCoreSettings = jsonResult.getJSONObject("coreSettings");
							setCoreSettings(jsonCoreSettings);
							setCurrentUserDisplayName(jsonCoreSettings.optString("sip_displayName",""));
							// The first time, this sends a setCoreSettings, which brings another
							// getCoreSettings. settedNonConfigurablePreference_ stops the chain
							// after that one round.
							setDefaultAndNonConfigurablePreference();
							bannerHandler_.onNewCoreSettings(jsonCoreSettings);
						}
					}
				} else if (strCommand.equals("performAuthentication")) {
					// The login screen gets a server message only when the error is WrongParameter
					// with paramName "server". Any other error gets the username error. Without a
					// registered login activity, nothing is shown and only the log line is
					// written.
					if(jsonResult.has("error")) {
						if(loginActivity_!=null && jsonResult.optString("error", "").equals("WrongParameter") && jsonResult.optString("paramName", "").equals("server")) {
							loginActivity_.onLoginFailed(getString(R.string.login_text_error_invalid_server_connection));
						} else if(loginActivity_!=null) {
							loginActivity_.onLoginFailed(getString(R.string.login_text_error_username));
						}
						Log.w(TAG, "Failed performAuthentication, returned error  \"" + jsonResult.getString("error") + "\".");
					}
				}

		    // The two list activities get responses only while registered, and before the handlers
		    // are called.
		    if(contactListActivity_!=null){
		    	contactListActivity_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
		    }
		    if(historyActivity_!=null) {
		    	historyActivity_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
		    }
		    // Every handler receives every response and must filter by command or sequence number
		    // itself.
		    contactsHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
		    historyHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
				lineHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
		    chatsHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
		    notificationDevicesHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
		    conferencesHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);

		    MainActivity mainActivity = getMainActivity();
		    if(mainActivity!=null) {
		    	mainActivity.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
		    }

		  }
		} catch (JSONException e) {
      Log.e(TAG, "Exception processing JSON response:" + e.getMessage());
    }
		// As in onEvent, the GUI is refreshed even when parsing failed.
		syncGUI();
	}

	public void logoff() {
		quit(true, "USER_LOGOFF", "");
	}

	/**
	 * Starts shutdown: records the reason, restores echo cancellation, asks the core to quit,
	 * stops the service and notifications, and starts a thread that forces exit after 3 seconds in
	 * case the core's quit response never arrives.
	 */
	public void quit(boolean andRestart, String quitReason, String additionalErrorMsg) {

		try {
			// Set first, so code polling isQuitting during the rest of the sequence already sees
			// it.
			isQuitting_ = true;
			activateRestart_ = andRestart;
			// The composer is signalled before anything else is torn down. getInstance may return
			// null when there is no composer, hence the check.
			VideoComposerBridge bridge = VideoComposerBridge.getInstance();
			if(bridge!=null) {
				bridge.signalQuit();
			}

			// Persisted before the quit command, because the process may be killed as soon as the
			// core answers.
			setLastQuitReasonAndMsg(quitReason, additionalErrorMsg);
			// While a headset is plugged, onReceive has switched AEC off in the core. This puts
			// the user's stored preference back before quitting.
			if(isHeadsetPlugged_) {
					// Restore the user's AEC preference, disabled while the headset is plugged.
					SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
					try {
						JSONObject newSettings = new JSONObject();
						newSettings.put("useAEC", prefs.getBoolean("software_aec_enable", false));
						saveCoreSettings(newSettings);
					} catch (JSONException e) {
							Log.e(TAG,"JSON Exception, message: \""+e.getMessage()+"\".");
					}

			}

			// Quit is sent with empty params. If core_ is null, processCommand drops it, and only
			// the timed fallback below ends the process.
			JSONObject json = new JSONObject();
			json.put("command","quit");
			JSONObject jsonParams = new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);

			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
			if (miroidService_ != null) {
				miroidService_.stopSelf();
			}

			// A plain thread rather than the main Handler, so the fallback still fires if the main
			// thread is blocked. exitApplication is synchronized and ends in System.exit, so only
			// the first caller runs it to completion.
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						// 3000 ms is the grace period for the core's quit response, which would
						// exit sooner through onResponse.
						Thread.sleep(3000);
						exitApplication();
					} catch (InterruptedException ignored) { 
					}
				}
			});
			th.start();
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
    }

	/**
	 * Finishes the registered activities, releases the CPU wake lock, optionally schedules a
	 * relaunch, then kills the process with System.exit(0). Nothing after this call runs.
	 */
	public synchronized void exitApplication() {
		closeAllActivities();
		Log.e(TAG,"Forcing quit.");
		// The wake lock was acquired in onCreate, but the check avoids an exception if it was
		// already released.
		if(cpuWakeLock_.isHeld()) {
			cpuWakeLock_.release();
		}
		
		if(activateRestart_) {
			//Set preference to avoid the autologin function.
			SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Turning autologin off sends the relaunched app to the login screen instead of
			// signing back in. This is what makes a logoff stick across the restart.
			editor.putBoolean(getString(R.string.key_login_autologin), false);
			editor.commit();

			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ONE_SHOT lets the intent fire once, and FLAG_CANCEL_CURRENT replaces any
			// earlier pending intent with the same request code.
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 3333, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
 
			// restart the application after 500ms
			Calendar cal = Calendar.getInstance();
			// The alarm is set 500 ms ahead in wall-clock time. The RTC_WAKEUP alarm fires after
			// the process has exited and starts MainActivity again.
			cal.add(Calendar.MILLISECOND, 500);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}
		// Exits even when a restart was scheduled. The relaunch runs in a new process started by
		// the alarm.
		System.exit(0);
	}


	/**
	 * Finishes only the login, contact list, history, edit contact, settings and main activities
	 * among those registered. Each one is null-checked because any may be unregistered.
	 */
	public void closeAllActivities(){
		if (loginActivity_!=null) {
			loginActivity_.finish();
		}
		if (contactListActivity_!=null) {
			contactListActivity_.finish();
		}
		if (historyActivity_!=null) {
			historyActivity_.finish();
		}
		if (editContactActivity_!=null) {
			editContactActivity_.finish();
		}
		if (settingsActivity_!=null) {
			settingsActivity_.finish();
		}
		// The quitting dialog is dismissed before finish, because an attached dialog can leak its
		// window when the activity goes away.
		if (mainActivity_!=null) {
			mainActivity_.dismissQuittingDialog();
			mainActivity_.finish();
		}
	}

	public boolean isQuitting() {
		return isQuitting_;
	}

	
	/**
	 * Stamps the command with the app ID and the next sequence number, sends it to the core, and
	 * returns that number. It returns -1 without sending when the core has not been started.
	 */
	public synchronized int processCommand(JSONObject jsonObject) {
		int sn;
		// Commands issued before initMelleraSDK has started the core, or after an SDK failure, are
		// logged and dropped.
		if(core_==null) {
			Log.e(TAG, "Tried to process a command without core, ignore command [" + jsonObject.toString() + "].");
			sn = -1;
		} else {
			long startMs = System.currentTimeMillis();
			// The number is used up even if sending throws below. For example, with seqNum_ at 7,
			// this command gets 7 and the next one gets 8.
			sn = seqNum_;
			++seqNum_;
			try {
				// put modifies the caller's JSON object in place, so the caller sees the added
				// appID and seqN fields afterward.
				jsonObject.put("appID", this.appID_);
				jsonObject.put("seqN", sn);
				core_.processCommand(jsonObject.toString());
			} catch (Exception ex) {
				Log.e(TAG, "Exception: " + ex.getMessage());
			}
			// The core processes commands synchronously on the caller's thread while the lock is
			// held. Calls slower than one second are logged as warnings.
			long delta = System.currentTimeMillis() - startMs;
			if (delta > 1000) {
				Log.w(TAG, "Native core required " + delta + " ms to process command [" + jsonObject.toString() + "].");
			}
		}
		return sn;
	}

	/**
	 * Posts to the Handler created in onCreate, so a caller on any thread can run UI code. The
	 * Handler is null before onCreate.
	 */
	public void runOnMainThread(Runnable runnable) {
		mainThreadHandler_.post(runnable);
	}

	public void runOnMainThreadDelayed(Runnable runnable, int delayMillis) {
		mainThreadHandler_.postDelayed(runnable, delayMillis);
	}

	/**
	 * True when one of the app's full-screen secondary activities (edit contact, settings or
	 * login) is in the foreground. showMainActivity then reorders MainActivity instead of starting
	 * a new task.
	 */
	private boolean isMainActivityCovered() {
		boolean covered = false;
		EditContactActivity editActivity = getEditContactActivity();
		if (editActivity != null && editActivity.isForeground()) {
			covered = true;
		}
		SettingsActivity settingsActivity = getSettingsActivity();
		if (settingsActivity != null && settingsActivity.isForeground()) {
			covered = true;
		}
		LoginActivity loginActivity = getLoginActivity();
		if (loginActivity != null && loginActivity.isForeground()) {
			covered = true;
		}
		return covered;
	}

	public NotificationDevicesHandler getNotificationDevicesHandler() {
		return notificationDevicesHandler_;
	}	

	/**
	 * Handles the broadcasts registered in onCreate. Unlock and screen-on end the idle period,
	 * screen-off starts one, phone state drives hold, and headset plug toggles echo cancellation.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action==null) {
			Log.w(TAG, "Received an intent without action, discarding intent " + intent.toString() + ".");
		} else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON)) {
			// Clearing the start time lets the next SCREEN_OFF start a new idle period from its
			// own timestamp.
			Log.d(TAG, "Received intent with action ACTION_USER_PRESENT or ACTION_SCREEN_ON, client is waking up from idle state.");
			isIdle_ = false;
			idleStateStartedAtMillis_ = 0;
			updateIdleState();
			updatePublishBlockedState();
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.d(TAG, "Received intent with action ACTION_SCREEN_OFF, client is going to idle state.");
			isIdle_ = true;
			// Only the first SCREEN_OFF sets the start time. A repeated screen-off keeps the
			// original, so the reported idle time covers the whole period.
			if(idleStateStartedAtMillis_<=0) {
				idleStateStartedAtMillis_ = System.currentTimeMillis();
			}
			updateIdleState();
			updatePublishBlockedState();
		} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

			// Keeps the previous state if the extra is missing, so lastPhoneState_ is never null.
			if(intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
				lastPhoneState_ = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			}
			Log.d(TAG, "New phone state "+lastPhoneState_+".");

			// A ringing cellular call puts the VoIP call on hold, and returning to idle resumes
			// it. OFFHOOK changes nothing, so a call answered from ringing stays on hold.
			if(lastPhoneState_.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				lineHandler_.setCallOnHold(true);
			} else if(lastPhoneState_.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				lineHandler_.setCallOnHold(false);
			}

		} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
			// The "state" extra is nonzero while a headset is plugged.
			isHeadsetPlugged_ = (intent.getIntExtra("state", 0)!=0);
			if(status_ == Status.INITIALIZATION_SUCCESSFUL) {
				// AEC is forced off while a headset is plugged, otherwise it follows the user
				// preference. It is sent only after the core has finished initializing, because
				// earlier settings would reach a core that is not ready.
				boolean enable = (isHeadsetPlugged_) ? false : getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE).getBoolean("software_aec_enable", false);
				try {
					JSONObject newSettings = new JSONObject();
					newSettings.put("useAEC", enable);
					saveCoreSettings(newSettings);
				} catch (JSONException e) {
					Log.e(TAG,"JSON Exception, message: \""+e.getMessage()+"\".");
				}
			}
		} else {
			Log.w(TAG, "Received unhandled action=\"" + action + "\".");
		}
	}

	/**
	 * Reports idle time measured from the first SCREEN_OFF. For example, with the screen off at
	 * t=1000 ms, a call at t=61000 ms reports 60000 ms idle. When not idle, 0 is reported.
	 */
	public void updateIdleState() {
		if(isIdle_) {
			// Also called when the endpoint first registers, so a server that connected mid-idle
			// gets the elapsed time, not zero.
			notifyIdle(true,System.currentTimeMillis() - idleStateStartedAtMillis_);
		} else {
			notifyIdle(false,0);
		}
	}

	/**
	 * Blocks publishing while idle. On waking it unblocks and marks the contacts and history data
	 * out of date, so they are fetched again after the blocked period.
	 */
	public void updatePublishBlockedState() {
		if(isIdle_) {
			setPublishBlocked(true);
		} else {
			setPublishBlocked(false);
			// Invalidated only on wake, because changes may have been missed while publishing was
			// blocked.
			contactsHandler_.invalidateSync();
			historyHandler_.invalidateSync();
		}
	}

	/**
	 * Sets AUTHENTICATING before sending. The result arrives either as an
	 * authenticationNotification event or, on a rejected command, as an error in the
	 * performAuthentication response.
	 */
	public void performAuthentication(String username, String password, String server) {
		status_ = Status.AUTHENTICATING;
		try {
			JSONObject json = new JSONObject();
			json.put("command","performAuthentication");
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("username", username);
			jsonParams.put("password", password);
			jsonParams.put("realm", "vendor.example");
			// The server is sent only when the last failed authentication notification said one is
			// required, through isServerRequired.
			if (isAuthenticationRequireServerAddress()) {
				jsonParams.put("server", server);
			}

			// The authType value depends on the whitelabel product name.
			if(isClearSeaClient()) {
				jsonParams.put("authType", "clearsea");
			} else {
				jsonParams.put("authType", "mcs");
			}
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
	}

	public void requestAppInfo()	{
		try {
			JSONObject json = new JSONObject();
			json.put("command","getAppInfo");
			JSONObject jsonParams = new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
	}

	public void requestLicenseInfo()	{
		try {
			JSONObject json = new JSONObject();
			json.put("command","getLicenseInfo");
			JSONObject jsonParams = new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
	}

	public void showVideoTab() {
		if(mainActivity_!=null) {
			mainActivity_.selectTab("view");
		}
	}

	/**
	 * Sends the block flag to the core as a setPublishBlocked command. Called from
	 * updatePublishBlockedState on each screen transition and on new registration.
	 */
	public void setPublishBlocked(boolean block) {
		try {
			JSONObject json = new JSONObject();
			json.put("command","setPublishBlocked");
			JSONObject jsonParams = new JSONObject();

			jsonParams.put("block",block);

			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
	}

	public void requestCoreSettings()	{
		try {
			JSONObject json = new JSONObject();
			json.put("command","getCoreSettings");
			JSONObject jsonParams = new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
	}

	/**
	 * A null argument is replaced by an empty object, so the command is still sent and its
	 * response still triggers a settings refresh.
	 */
	public void saveCoreSettings(JSONObject newSettings) {
		try {
			if(newSettings==null) {
				newSettings = new JSONObject();
			}
			JSONObject json = new JSONObject();
			json.put("command","setCoreSettings");
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("coreSettings",newSettings);
			// Every save asks the core to reinitialize endpoints, including the single AEC change
			// on a headset plug.
			jsonParams.put("reinitEndpoints",true);
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
	}
	
	/**
	 * Sends the idle flag and elapsed milliseconds to the core as a notifyIdle command. The caller
	 * computes the time.
	 */
	public void notifyIdle(boolean isIdle, long idleMillis) {
			Log.d(TAG, "Notify idle state to the server with follow parameters: isIdle: "+isIdle+" idleMillis: "+idleMillis+".");
		try {
			JSONObject json = new JSONObject();
			json.put("command","notifyIdle");
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("isIdle", isIdle);
			jsonParams.put("idleMillis", idleMillis);
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
	}

	public JSONObject getLastSystemErrorJO() {
		return jsonLastSystemError_;
	}

	/**
	 * Removes and returns the oldest queued warning, or null when none are left, so the GUI can
	 * show warnings one by one in arrival order.
	 */
	public synchronized JSONObject popOldestSystemWarningJO() {
		return jsonLastSystemWarns_.size()>0 ? jsonLastSystemWarns_.remove(0) : null;
	}

	public JSONObject getLastProvisioningErrorJO() {
		return jsonLastProvisioningError_;
	}

	public boolean isAuthenticationRequireServerAddress() {
		return authenticationRequireServerAddress_;
	}

	public boolean isClearSeaClient() {
		return this.productName_.equalsIgnoreCase("clearsea") || this.productName_.equalsIgnoreCase("lifesizeclearsea");
	}

	public boolean isMelleraItalyBased() {
		return this.productName_.equalsIgnoreCase("mirialitalybased");
	}

	public boolean isPresenceSupported() {
		return true;
	}

	/**
	 * Both presence and chat require the feature to be supported and switched on in the core
	 * settings, and they default to false until settings arrive.
	 */
	public synchronized boolean isPresenceEnabled() {
		return isPresenceSupported() && jsonCoreSettings_.optBoolean("enablePresence", false);
	}

	public boolean isChatSupported() {
		return true;
	}

	public boolean isChatEnabled() {
		return isChatSupported() && jsonCoreSettings_.optBoolean("enableInstantMsg", false);
	}

	/**
	 * Conferencing needs the reported API version to be at least 2. A missing key falls back to
	 * -1, so it is false before the settings arrive.
	 */
	public boolean isConferencingEnabled() {
		return jsonCoreSettings_.optInt("cssAPIversion_conferencing", -1)>=2;
	}

	public boolean isHeadsetPlugged() {
		return isHeadsetPlugged_;
	}
	
	
	/**
	 * Recomputes both flags from the system on each call. The background data flag reads the
	 * system's background-data setting.
	 */
	public void checkDeviceConfiguration()	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getBackgroundDataSetting is a deprecated API call.
		isBackgroundDataSettingsOk_ = cm.getBackgroundDataSetting();

		isWiFiPolicySettingsOk_ = false;
		int wifiPolicy = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
		try {
		  wifiPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
		  Log.e(TAG,"Failed to retreive Wifi sleep policy configuration.");
		}
		// The flag is true only when the sleep policy reads exactly WIFI_SLEEP_POLICY_NEVER. If
		// the setting is missing, the fallback WIFI_SLEEP_POLICY_DEFAULT is compared instead.
		isWiFiPolicySettingsOk_ = (wifiPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER);
	
	}

	/**
	 * A forced update reports the required version through the login screen, and only while one is
	 * registered. An optional update is declined at once with skipUpdate.
	 */
	private void handle_softwareUpdateNotification(JSONObject jsonDetails) {

		try {
			boolean forced = jsonDetails.optBoolean("forced", false);
			if(forced) {
				if( loginActivity_!= null) {
					String minVersion = jsonDetails.getString("minRequiredVersion");
					String latestVersion = jsonDetails.getString("latestVersion");
					// An empty minimum version falls back to the latest version. For example,
					// minRequiredVersion "" and latestVersion "X" give "X".
					String requiredVersion = (minVersion.length()==0) ? latestVersion : minVersion;
					loginActivity_.onLoginFailed(String.format(getString(R.string.login_text_mandatory_update), requiredVersion));
				}
			} else {
				// Sent with empty params, so the update prompt is dismissed without user input.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("command","skipUpdate");
				JSONObject jsonParams = new JSONObject();
				jsonObj.put("params", jsonParams);
				processCommand(jsonObj);
			}
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}

	}

	/**
	 * Handles the three application notifications: core initialization completed, a request for
	 * user settings, and GUI position changes. Any other notification is ignored here.
	 */
	private void handle_applicationNotification(JSONObject jsonDetails) {
		try {
			String notification = jsonDetails.getString("notification");

			// Marks startup done, then fetches core settings and the notification devices. The
			// settings response leads to setDefaultAndNonConfigurablePreference.
			if (notification.equals("initCompleted")) {

				status_ = Status.INITIALIZATION_SUCCESSFUL;
				requestCoreSettings();
				notificationDevicesHandler_.getNotificationDevices();
			} else if (notification.equals("requestUserSettings")) {	
				try {
					JSONObject json = new JSONObject();
					json.put("command","setUserSettings");
					JSONObject jsonUserSettings = new JSONObject();
					// Both values come from the support checks, which return true in the code
					// shown.
					jsonUserSettings.put("enablePresence", isPresenceSupported());
					jsonUserSettings.put("enableInstantMsg", isChatSupported());
					JSONObject jsonParams = new JSONObject();
					jsonParams.put("userSettings", jsonUserSettings);
					json.put("params", jsonParams);
					processCommand(json);
				} catch (JSONException ex) {
					Log.e(TAG,"JSONException: " + ex.getMessage());
				}
			} else if(notification.equals("guiPositionChanged")) {

				String value = jsonDetails.getString("value");
				GuiPosition pos = null;
				try {
					// valueOf throws for an unknown or differently cased name. pos then stays null
					// and the error branch below logs it.
					pos = GuiPosition.valueOf(value);
				} catch (IllegalArgumentException ex) {}
				// FRONT shows MainActivity and BACK is accepted without action. MINIMIZE and TRAY
				// are only logged.
				if(pos!=null) {
					if(pos == GuiPosition.FRONT) {
						showMainActivity(true); 
					} else if(pos == GuiPosition.BACK) {} 
					else {
						Log.i(TAG, "Gui Position [" + value + "] not handled.");
					} 
				} else {
					Log.e(TAG, "Gui Position [" + value + "] not supported.");
				}
			}
		} catch (JSONException ex) {
			Log.e(TAG,"JSONException: " + ex.getMessage());
		}
	}

	/**
	 * Drives the login state machine. Success marks the user logged in and tells the login
	 * screens. A failure either retries once with stored credentials or asks for credentials,
	 * showing an error if an attempt already failed.
	 */
	private void handle_authenticationNotification(String event, JSONObject jsonDetails) {
	
		if (jsonDetails != null) {
			try {
				String notification = jsonDetails.getString("notification");

				// Any notification other than authenticationSuccessful counts as a failure,
				// including the network and server variants checked below.
				if (notification.equals("authenticationSuccessful")) { 
					//Login succesful.
					setLoggedIn(true);

					authStatus_ = AuthenticationStatus.AUTHENTICATED;
					// Only CREDENTIALS_REQUIRED returns to INITIALIZING_CORE. Other statuses, such
					// as AUTHENTICATING, are left as they are.
					if (status_ == Status.CREDENTIALS_REQUIRED) {
						status_ = Status.INITIALIZING_CORE;
					}

					if (loginActivity_ != null) {
						loginActivity_.onLoginSuccessful();
					}
					if (startupActivity_ != null) {
						startupActivity_.onLoginSuccessful();
					}
					return;
				} else {

					setLoggedIn(false);

					// Keeps the previous value when the notification omits isServerRequired.
					authenticationRequireServerAddress_= jsonDetails.optBoolean("isServerRequired", authenticationRequireServerAddress_);

					// Both flags use the state before this failure. For example: first failure
					// with autologin on and a saved username gives useCache true, so it retries
					// silently. A second failure gives loginFailed true, so an error is shown. A
					// failure after an earlier success gives neither flag, so the login screen is
					// shown.
					boolean useCache = (authStatus_ == AuthenticationStatus.NOT_AUTHENTICATED);
					boolean loginFailed = (authStatus_ == AuthenticationStatus.INVALID_AUTHENTICATION);
					authStatus_ = AuthenticationStatus.INVALID_AUTHENTICATION;

					SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
					boolean  autologin = prefs.getBoolean(getString(R.string.key_login_autologin), false);
					String username = prefs.getString(getString(R.string.key_login_username), "");
					String password  = prefs.getString(getString(R.string.key_login_password), "");
					String server    = prefs.getString(getString(R.string.key_login_server), "");

					// A saved empty username never triggers the retry, even with autologin on.
					if (useCache && autologin && username.length() != 0) {
						performAuthentication(username, password, server);
					} else {
						status_ = Status.CREDENTIALS_REQUIRED;
						// An error message is shown only when a prior attempt had already failed
						// and the login activity is registered. Otherwise the login screen is
						// opened.
						if(loginFailed && loginActivity_!=null) {

							String errorMsg;
							boolean isGuest = getGuestCallHandler().isGuestLogin();

							// The network and server-connection failures share one message.
							// Version and platform mismatches have their own. A guest login gets
							// the guest message before the generic username error.
							if(notification.equals("networkFailure")) {
								errorMsg = getString(R.string.login_text_error_invalid_server_connection);
							} else if(notification.equals("serverConnectionFailure")) {
								errorMsg = getString(R.string.login_text_error_invalid_server_connection);
							} else if(notification.equals("invalidServerVersion")) {
								errorMsg = getString(R.string.login_text_error_invalid_server_version);
							} else if(notification.equals("invalidServerPlatform")) {
								errorMsg = getString(R.string.login_text_error_invalid_server_platform);
							} else if(isGuest) {
								errorMsg = getString(R.string.guestcall_not_supported_text);
							} else {
								errorMsg = getString(R.string.login_text_error_username);
							}

							// Sends the message to the guest call screen or the login screen,
							// depending on whether this is a guest login.
							showErrorMsg(errorMsg);

						} else {
							// Also reached when loginFailed is true but no login activity is
							// registered.
							showLoginActivity();
						}
					}
				}
			} catch (JSONException ex) {
				Log.e(TAG,"JSONException: " + ex.getMessage());
			}
		}
	}

	/**
	 * Calls whichever activity matches the login type without a null check. Callers reach it only
	 * after checking loginActivity_.
	 */
	private void showErrorMsg(String errorMsg) {
		boolean isGuest = getGuestCallHandler().isGuestLogin();
		if(isGuest){
			guestCallActivity_.onLoginFailed(errorMsg);
		} else {
			loginActivity_.onLoginFailed(errorMsg);
		}

	}

	/**
	 * Turns the core's "enabled" capability lists and maximum rates into "preference" settings,
	 * with AEC from the user preference unless a headset is plugged. Then it saves them once.
	 */
	private  void setDefaultAndNonConfigurablePreference() {
		if(!settedNonConfigurablePreference_) {
			try {
				// Reads the settings just stored by the getCoreSettings response that called this
				// method.
				JSONObject coreSettings = getCoreSettings();
				JSONObject newSettings = new JSONObject();

				// Copy the enabled capabilities reported by the core into the preferences.
				newSettings.put("useH239",  coreSettings.getBoolean("enableH239"));
				newSettings.put("useH224", coreSettings.getBoolean("enableH224"));
				newSettings.put("videoFormatsRxPreference", coreSettings.getJSONArray("videoFormatsRxEnabled"));
				newSettings.put("videoFormatsTxPreference", coreSettings.getJSONArray("videoFormatsTxEnabled"));
				newSettings.put("capClassesAudioRxPreference", coreSettings.getJSONArray("capClassesAudioRxEnabled"));
				newSettings.put("capClassesAudioTxPreference", coreSettings.getJSONArray("capClassesAudioTxEnabled"));
				newSettings.put("capClassesH239RxPreference", coreSettings.getJSONArray("capClassesH239RxEnabled"));
				newSettings.put("capClassesH239TxPreference", coreSettings.getJSONArray("capClassesH239TxEnabled"));
				newSettings.put("rateUL", coreSettings.getInt("maxRateUL"));
				newSettings.put("rateDL", coreSettings.getInt("maxRateDL"));
				// Same rule as the headset branch in onReceive, so AEC stays off even if the
				// headset was plugged before settings arrived.
				boolean enable = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE).getBoolean("software_aec_enable", false);
				if(isHeadsetPlugged_) {
					enable = false;
				}
				newSettings.put("useAEC", enable);

				saveCoreSettings(newSettings);
				// Set only after a successful save. If a required key is missing, the exception
				// skips this line, and the next getCoreSettings response tries again.
				settedNonConfigurablePreference_ = true;
			} catch (JSONException e) {
					Log.e(TAG,"JSON Exception, message: \""+e.getMessage()+"\".");
			}
		}


	}



	/**
	 * Sends the localized strings the core displays, as key and resource-string pairs. It runs
	 * once the license has loaded, so the core uses the device's current language.
	 */
	private void updateCoreTranslations() {

		try {
			JSONObject json = new JSONObject();
			json.put("command", "setCoreTranslations");

			//Params of events (translations).
			JSONObject translations = new JSONObject();
			// Each key is a fixed identifier in the command, and only the value comes from Android
			// string resources.
			translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_MESSAGE",              getString(R.string.oncall_dialog_message));
			translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_DROP",                 getString(R.string.oncall_dialog_drop));
			translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_RETURN",               getString(R.string.oncall_dialog_return));

			translations.put("INCALL_MENU_DROP",                                      getString(R.string.incall_menu_drop));
			translations.put("INCALL_MENU_MIC_ON",                                    getString(R.string.incall_menu_mic_on));
			translations.put("INCALL_MENU_MIC_OFF",                                   getString(R.string.incall_menu_mic_off));
	  	// The camera ON label uses the privacy-mode-off string and OFF uses privacy-mode-on.
	  	translations.put("INCALL_MENU_CAMERA_ON",                                 getString(R.string.incall_menu_privacy_mode_off));
			translations.put("INCALL_MENU_CAMERA_OFF",                                getString(R.string.incall_menu_privacy_mode_on));
			translations.put("INCALL_MENU_KEYPAD",                                    getString(R.string.incall_menu_keypad));
			translations.put("INCALL_MENU_FECC",                                      getString(R.string.incall_menu_dpad));
			translations.put("INCALL_MENU_SWITCH_CAMERA",                             getString(R.string.incall_menu_switch_camera));
			translations.put("ANDROID_CAMERA_ERROR_NOT_AVAILABLE",                    getString(R.string.error_camera_not_available));
			translations.put("INCALL_MENU_PIP_ON",                                    getString(R.string.incall_menu_pipon));
			translations.put("INCALL_MENU_PIP_OFF",                                   getString(R.string.incall_menu_pipoff));
			translations.put("INCALL_MENU_SWITCH_H239",                               getString(R.string.incall_menu_switch_h239));

			JSONObject jsonParams = new JSONObject();
			jsonParams.put("translations", translations);
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}


	}

	/**
	 * These ring setters commit synchronously to the same preference keys that
	 * readDefaultsFromAsset seeds in onCreate.
	 */
	public void enableAudioRing(boolean enabled) {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("internalMirialsdk_ringtone_audio",enabled);
		editor.commit();
		
	}

	public void enableFlashRing(boolean enabled) {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("internalMirialsdk_ringtone_flash",enabled);
		editor.commit();
	}

	public void enableVibratorRing(boolean enabled) {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("internalMirialsdk_ringtone_vibrator",enabled);
		editor.commit();
	}

	/**
	 * The fallback applies only when the key is missing. readDefaultsFromAsset writes it in
	 * onCreate, so after startup the stored value is used.
	 */
	public boolean isAudioRingEnabled() {
		return getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE).getBoolean("internalMirialsdk_ringtone_audio", true);
	}

	public boolean isFlashRingEnabled() {
    return getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE).getBoolean("internalMirialsdk_ringtone_flash", false);
	}

	public boolean isVibratorRingEnabled() {
		return getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE).getBoolean("internalMirialsdk_ringtone_vibrator", true);
	}


	/**
	 * Returns "" when the key has never been written.
	 */
	public String getPIPPositionPreference() {
		return getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE).getString("internalMirialsdk_pip_position", "");
	}

	/**
	 * Any string is stored as given, without checking it against the position values used
	 * elsewhere.
	 */
	public void setPIPPositionPreference(String value) {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("internalMirialsdk_pip_position",value);
		editor.commit();
	}


}
