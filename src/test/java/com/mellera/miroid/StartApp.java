package com.mellera.miroid;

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

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start-screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
