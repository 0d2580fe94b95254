/*
 * Starts the app through AppStarter, sets up MainActivity under Robolectric and prints the status
 * once AppStarter.idle() has returned. It then paints the activity window, and any dialog still
 * showing, onto one 480x800 canvas and saves that as a PNG. Native graphics mode is what lets the
 * views paint real pixels into the bitmap. The draw helper is called once per window on the same
 * canvas, so whatever is painted later lies on top.
 */
package com.mellera.miroid;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mellera.miroid.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs the app as a phone does, prints its status and writes a
 * screenshot of the launcher activity. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MiroidApplication app = AppStarter.startService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppStarter.idle();
		System.out.println("Status: " + app.getStatus());

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// EXACTLY forces the decor view to the full 480x800, so its centring offset is zero.
		draw(activity.getWindow().getDecorView(), canvas, View.MeasureSpec.EXACTLY);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// AT_MOST lets the dialog shrink to its content so draw() can centre it; it is painted
			// second, over the activity.
			draw(dialog.getWindow().getDecorView(), canvas, View.MeasureSpec.AT_MOST);
		}
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if the target folder does not exist.
		File file = new File("target/start-screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Android ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Draws a window centred on the screen, as the window manager places a dialog.
	 */
	private static void draw(View window, Canvas canvas, int measureMode) {
		window.measure(View.MeasureSpec.makeMeasureSpec(480, measureMode), View.MeasureSpec.makeMeasureSpec(800, measureMode));
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		// Save and restore keep this translation from shifting the next window drawn on the same
		// canvas.
		canvas.save();
		// A window measured 400x300 is shifted by (40, 250); integer division drops the half pixel
		// when the difference is odd.
		canvas.translate((480 - window.getMeasuredWidth()) / 2, (800 - window.getMeasuredHeight()) / 2);
		window.draw(canvas);
		canvas.restore();
	}
}
