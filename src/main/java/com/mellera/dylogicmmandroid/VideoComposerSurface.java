/*
 * Sets up a GLSurfaceView around the given renderer that draws only when asked.
 */
package com.mellera.dylogicmmandroid;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * OpenGL surface showing the remote video, rendered on request (VideoLayout.updateRemoteVideo).
 */
public class VideoComposerSurface extends GLSurfaceView {

	public VideoComposerSurface(VideoComposerRenderer renderer, Context context, boolean translucent,
			int depth, int stencil) {
		super(context);
		if (translucent) {
			// A translucent surface needs eight bits of alpha and a translucent holder format; the
			// config chooser must be set before setRenderer.
			setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setRenderer(renderer);
		// setRenderMode only works once setRenderer has run.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
