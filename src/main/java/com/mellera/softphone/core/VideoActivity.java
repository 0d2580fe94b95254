/*
 * Callbacks the core uses on the in-call screen: its video layout, the H239 button, the in-call
 * menu, dialogs opened by id and the camera.
 */
package com.mellera.softphone.core;

/**
 * The in-call screen as the core sees it (InCallActivity implements it). The runnables posted on
 * call events reach it through MelleraCoreJNI.getVideoActivity().
 */
public interface VideoActivity {

	VideoLayout getVideoLayout();

	void setH239ButtonVisible(boolean visible);

	void refreshInCallMenu(boolean onlyIfOpen);

	void showDialog(int id);

	void switchCamera();
}
