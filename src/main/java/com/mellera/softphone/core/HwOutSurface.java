/*
 * A SurfaceView that adds no behaviour beyond its own type.
 */
package com.mellera.softphone.core;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Surface the hardware decoder renders the remote video into (see VideoLayout.initOutputSurface).
 */
public class HwOutSurface extends SurfaceView {

	public HwOutSurface(Context context) {
		super(context);
	}
}
