/*
 * Keeps the latest banner text from the core settings, read back by getBannerText; both run under
 * the instance lock.
 */
package com.mellera.miroid;

import android.util.Log;

import org.json.JSONObject;

/**
 * Follows the core settings that configure the banner: "bannerText", the line MainActivity shows
 * above its tabs; no banner while it is missing or empty.
 */
public class BannerHandler {

	private String TAG;
	private MiroidApplication app_;
	private String bannerText_ = "";

	public BannerHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_BannerHandler";
	}

	public synchronized void onNewCoreSettings(JSONObject coreSettings) {
		// A missing setting and a blank one both give "".
		String bannerText = coreSettings.optString("bannerText", "").trim();
		// Logs only a change, but stores every time.
		if (!bannerText.equals(bannerText_)) {
			Log.i(TAG, "New banner: \"" + bannerText + "\".");
		}
		bannerText_ = bannerText;
	}

	/**
	 * The banner to show, "" for none.
	 */
	public synchronized String getBannerText() {
		return bannerText_;
	}
}
