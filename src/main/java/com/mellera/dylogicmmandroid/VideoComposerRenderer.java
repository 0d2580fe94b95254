/*
 * Renders by clearing the whole viewport to the bridge's in-call background colour at each frame;
 * one-time GL state is set at the first frame after a new surface or a setReinitialize call.
 */
package com.mellera.dylogicmmandroid;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.graphics.Color;
import android.opengl.GLSurfaceView;

/**
 * OpenGL renderer of the VideoComposerSurface, drawing what the VideoComposerBridge composes: the
 * in-call background, over which no decoded picture comes here.
 */
public class VideoComposerRenderer implements GLSurfaceView.Renderer {

	private VideoComposerBridge bridge_;
	private volatile int displayRotation_ = 0;
	private volatile int orientation_ = 0;
	/**
	 * Volatile because it is set from other threads and read in onDrawFrame on the render thread.
	 */
	private volatile boolean reinitialize_ = true;

	public VideoComposerRenderer(VideoComposerBridge bridge) {
		bridge_ = bridge;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new surface means a new GL context, whose state must be set again.
		reinitialize_ = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (reinitialize_) {
			gl.glDisable(GL10.GL_DEPTH_TEST);
			reinitialize_ = false;
		}
		int color = bridge_.getInCallBackgroundColor();
		// Each 0-255 channel becomes a 0-1 float; e.g. a red of 255 gives 1.0.
		gl.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * The display's rotation, a Surface.ROTATION_* value.
	 */
	public void setDisplayRotation(int displayRotation) {
		displayRotation_ = displayRotation;
	}

	/**
	 * 1 for portrait, 0 for landscape.
	 */
	public void setOrientation(int orientation) {
		orientation_ = orientation;
	}

	/**
	 * Asks for the GL state to be set up again at the next frame.
	 */
	public void setReinitialize() {
		reinitialize_ = true;
	}
}
