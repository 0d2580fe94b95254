/*
 * A drawable that fills its whole canvas with the in-call background colour taken from the
 * VideoComposerBridge singleton.
 */
package com.mellera.softphone.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.mellera.dylogicmmandroid.VideoComposerBridge;

/**
 * Background of the VideoLayout when the hardware output surface (NVidia2) is used: the in-call
 * background colour around the video, which the surface shows through.
 */
public class VideoActivityBackgroundDrawable extends Drawable {

	@Override
	public void draw(Canvas canvas) {
		// The colour is read on every draw, so a change made in the bridge shows at the next
		// redraw.
		canvas.drawColor(VideoComposerBridge.getInstance().getInCallBackgroundColor());
	}

	/**
	 * Alpha and colour filter are ignored: draw always paints the bridge colour as it is.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
