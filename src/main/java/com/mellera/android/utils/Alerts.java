/*
 * Shows a one-button alert dialog through a single static helper; the dialog is built on the given
 * activity and shown at once.
 */
package com.mellera.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Alerts {
	/**
	 * Shows a plain alert with an OK button, which calls listener (may be null) and closes it.
	 */
	public static void showAlert(String title, String message, Activity activity,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}
}
