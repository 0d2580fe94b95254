/*
 * Builds the app's dialogs: a scrolling text dialog filled from an asset file, an About dialog
 * whose text is formatted from the application's app-info and license JSON, and a non-cancelable
 * device settings warning. The About dialog's button opens the text dialog on the
 * third_party_licenses.txt asset, so one factory leads to the other on user action. All three
 * methods are static, keep no state and return the dialog unshown, so callers must call show()
 * themselves.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class Dialogs {

   /**
    * Creates a Dialog scrolling through text in the supplied textfile located in the assets directory.
    * The textfile is preferably located in the assets directory.
    * @param activity, the calling Activity
    * @param licenseFileName, text file to scroll, in the assets dir.
    * @param title,, the title of the Dialog
    */
   public static Dialog createLicenseDialogByFileName(Activity activity, String licenseFileName, String title) {
      // The asset is read in a single call into a buffer sized by available(), then decoded with
      // the platform default charset. If the file cannot be opened, a warning is logged and the
      // dialog still opens with empty text.
      AssetManager am = activity.getAssets();
      String text = "";
      try {
         InputStream is = am.open(licenseFileName);
         if (is != null) {
            byte[] rawText = new byte[is.available()];
            is.read(rawText);
            is.close();
            text = new String(rawText);
         }
      } catch (IOException e) {
         Log.w("LicenseDialog", "Failed to open text file " + licenseFileName + ".");
      }


      Dialog dialog = new Dialog(activity);
      // requestFeature must come before setContentView, or Android rejects it. The title therefore
      // goes into the layout's own license_title view rather than the window title bar.
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 0);
      dialog.setContentView(R.layout.license);
      TextView titleView = (TextView) dialog.findViewById(R.id.license_title);
      titleView.setText(title);
      TextView textview = (TextView) dialog.findViewById(R.id.license_text);
      // The size is in scaled pixels, kept small so long license text fits more per screen.
      textview.setTextSize (11);
      textview.setText(text);
      return dialog;
   }

   /**
    * Creates an app specific AboutDialog.
    */
   public static Dialog createAboutDialog(MiroidApplication app, Activity activity) {
      JSONObject jsonAppInfo = app.getAppInfo();
      JSONObject jsonLicenseInfo = app.getLicenseInfo();

      // Missing keys fall back to placeholder strings, so the About text always formats even when
      // the JSON lacks these fields.
      String version = jsonAppInfo.optString("version", "?.?.??");
      String buildNumber = jsonAppInfo.optString("buildNumber", "????");

      String company = jsonLicenseInfo.optString("company", "ExampleSoft");
      String text;

      // The two format strings take different argument counts: the ClearSea text gets three (app
      // name, version, build number), the default text a fourth, the company. Changing either
      // resource means keeping its placeholders in step with these calls.
      if (app.isClearSeaClient()) {
         text = app.getString(R.string.dialog_about_text_clearsea);
         text = String.format(text, app.getString(R.string.app_name), version, buildNumber);
      }
      else {
            text = app.getString(R.string.dialog_about_text_default);
            text = String.format(text, app.getString(R.string.app_name), version, buildNumber, company);
      }

      Dialog dialog = new Dialog(activity);
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 0);
      dialog.setContentView(R.layout.about);

      final ImageView img = (ImageView)dialog.findViewById(R.id.about_customer_logo);
      // A logo bitmap only 1 pixel high is treated as "no logo" and its ImageView is removed from
      // the layout, so a build can blank out the logo by supplying a tiny image.
      Drawable customerLogo = app.getResources().getDrawable(R.drawable.about_customer_logo);
      if (customerLogo != null && customerLogo instanceof BitmapDrawable) {
          Bitmap bitmap = ((BitmapDrawable)customerLogo).getBitmap();
          if (bitmap.getHeight() <= 1 && bitmap.getHeight() <= 1) {
              img.setVisibility(View.GONE);
          }
      }

      TextView textview = (TextView) dialog.findViewById(R.id.about_text);
      textview.setText(text);

      Button thirdPartyLicenses = (Button) dialog.findViewById(R.id.third_party_licenses_button);
      // The click opens a second, separate license dialog on top of this one; the About dialog
      // stays open underneath.
      thirdPartyLicenses.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String title = activity.getString(R.string.dialog_third_party_licenses_text);
            Dialog dlg = Dialogs.createLicenseDialogByFileName(activity, "third_party_licenses.txt", title);
            dlg.show();
         }
      });
      thirdPartyLicenses.setText(app.getString(R.string.dialog_about_button_third_party_licenses), TextView.BufferType.SPANNABLE);
      return dialog;
   }

   /**
    * The warning cannot be dismissed with Back because cancelable is false; the OK button has a
    * null listener, which on AlertDialog simply closes the dialog. A bare CheckBox with no label
    * is placed below the message as the custom view.
    */
   public static Dialog createDeviceSettingsWarning(MiroidApplication app, Activity activity, String warningText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(app.getString(R.string.dialog_device_settings_title));
		builder.setMessage(warningText);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		CheckBox cb = new CheckBox(activity);
		builder.setView(cb);
		
		return builder.create();
	}
}
