package com.mellera.miroid;

import org.json.JSONObject;

/**
 * Follows the core settings that configure the banner.
 */
public class BannerHandler {

	private String TAG;
	private MiroidApplication app_;

	public BannerHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_BannerHandler";
	}

	public void onNewCoreSettings(JSONObject coreSettings) {
	}
}
