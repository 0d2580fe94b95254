/*
 * Hosts the login and guest call screens as two tabs and picks the one that opens first. A pending
 * call whose dial string carries a guest= option, or a restart that followed a guest call, opens
 * the guest tab; anything else opens login. The instance registers itself with the application and
 * tracks whether it is in the foreground through the lifecycle callbacks. onLoginSuccessful resets
 * the last quit reason and closes the container with RESULT_OK. When the layout has a version
 * label, it shows the installed package's version name.
 */
package com.mellera.miroid.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellera.android.utils.DialStringURI;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.HashMap;

/**
 * This is the startup container activity which simply shows
 * tabs for login and guest call functionalities.
 *
 */
public class StartupContainerActivity extends TabActivity implements TabHost.OnTabChangeListener {

    /**
     * Static but assigned per instance in onCreate, like the login screen's tag, so the newest
     * instance decides what all instances log with.
     */
    private static String TAG;

    public static final String TABID_LOGIN = "login";
    public static final String TABID_GUESTCALL = "guest_call";

    private MiroidApplication app_;

    private TabHost tabHost_;
    /**
     * Tab id to tab position, filled in by appendTab as each tab is added.
     */
    private HashMap<String, Integer> tabIdToIndexMaps_ = new HashMap<String, Integer>(2);

    private boolean isForeground_ = false;

    @Override
    protected void onCreate(Bundle icicle) {
        app_ = MiroidApplication.getInstance();
        TAG = app_.getProductName() + "_StartupContainerActivity@" + Integer.toHexString(System.identityHashCode(this));
        Log.i(TAG, "CREATING");

        super.onCreate(icicle);
        //Set the view to the startup container layout
        setContentView(R.layout.startup_container);

        // TabActivity requires the layout to contain a TabHost with the framework's tabhost id;
        // otherwise this call throws.
        tabHost_ = getTabHost();

        // Tabs are added in order, so login sits at index 0 and guest call at index 1.
        appendTab(LoginActivity.class, TABID_LOGIN, getString(R.string.login_tab_title), R.layout.startup_tabs_bg);
        appendTab(GuestCallActivity.class, TABID_GUESTCALL, getString(R.string.guestcall_tab_title), R.layout.startup_tabs_bg);

        tabHost_.setOnTabChangedListener(this);
        if (app_.isPendingCall()) {
            //A pending call with a guest dialing option opens the guest call tab
            DialStringURI dialUri = new DialStringURI(app_.getOriginalPendingURI());
            // An invalid URI, or one without a guest= option, falls back to the login tab.
            if (dialUri.isValid() && dialUri.getDialingOptions().contains("guest=")) {
                tabHost_.setCurrentTabByTag(TABID_GUESTCALL);
            } else {
                tabHost_.setCurrentTabByTag(TABID_LOGIN);
            }
        } else {
            //See if this is a guest call restart, if so, go directly to guest call tab, otherwise show login tab.
            if (app_.getGuestCallHandler().lastRestartWasAfterGuestCall()) {
                tabHost_.setCurrentTabByTag(TABID_GUESTCALL);
            } else {
                tabHost_.setCurrentTabByTag(TABID_LOGIN);
            }
        }

        //After creating and initializing the activity, set it in the app
        app_.setStartupContainerActivity(this);

        // Stays empty if the package lookup fails, and the label is then set to an empty string.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView versionLabel = (TextView)findViewById(R.id.textVersion);
        // The version label is optional in the layout, so its absence is skipped.
        if (versionLabel != null) {
            if (version.length() > 0)
                versionLabel.setText(version);
            else
                versionLabel.setText("");
        }
    }

    /**
     * Resets the stored quit reason and message to empty strings, then closes the container and
     * returns RESULT_OK to its caller.
     */
    public void onLoginSuccessful() {

        //Clear last quit reason
        app_.setLastQuitReasonAndMsg("", "");

        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void onTabChanged(String tabId) {
    }

    public boolean isForeground() {
        return isForeground_;
    }

    /*
    @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        Log.i(TAG, "RESTARTING");
        super.onRestart();
        isForeground_ = true;
    }

    /*
    @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        Log.i(TAG, "STARTING");
        super.onStart();
        isForeground_ = true;
    }

    /*
    @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        Log.i(TAG, "RESUMED");
        super.onResume();
        isForeground_ = true;
    }

    /*
    @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        Log.i(TAG, "PAUSED");
        super.onPause();
        isForeground_ = false;
    }

    /*
    @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        Log.i(TAG, "STOPPED");
        super.onStop();
        isForeground_ = false;
    }

    /**
     * Inflates layoutId as the tab indicator, which must contain a TextView with id tabText, and
     * makes the tab run klass as its content activity. The recorded index is the tab widget's
     * child count minus one: the first tab added maps to 0 and the second to 1.
     */
    private void appendTab(Class<?> klass, String tabId, String indicatorText, int layoutId) {
        View view = LayoutInflater.from(this).inflate(layoutId, null);
        TextView tv = (TextView)view.findViewById(R.id.tabText);
        tv.setText(indicatorText);

        Intent intent = new Intent(this, klass);
        TabHost.TabSpec spec = tabHost_.newTabSpec(tabId);
        spec.setIndicator(view);
        spec.setContent(intent);
        tabHost_.addTab(spec);
        tabIdToIndexMaps_.put(tabId, tabHost_.getTabWidget().getChildCount()-1);
    }
}
