package com.mellera.softphone.core;

/**
 * The texts the application gives the core with setCoreTranslations, for the in-call screen.
 */
public class CoreTranslationsHandler {

	/**
	 * Returns the text for the given key, "" when there is none.
	 */
	public String getStringFromCoreTranslations(String key) {
		return "";
	}
}
