package com.mellera.dylogicmmandroid;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

/**
 * OpenGL renderer of the VideoComposerSurface, drawing what the VideoComposerBridge composes.
 */
public class VideoComposerRenderer implements GLSurfaceView.Renderer {

	private VideoComposerBridge bridge_;

	public VideoComposerRenderer(VideoComposerBridge bridge) {
		bridge_ = bridge;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}

	public void setDisplayRotation(int displayRotation) {
	}

	/**
	 * 1 for portrait, 0 for landscape.
	 */
	public void setOrientation(int orientation) {
	}

	/**
	 * Asks for the GL state to be set up again at the next frame.
	 */
	public void setReinitialize() {
	}
}
