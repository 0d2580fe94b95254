/*
 * Lists the camera moves, zooms and focus steps and gives each the name string the core command
 * takes.
 */
package com.mellera.softphone.core;

/**
 * Far-end camera control actions, sent to the core by LineHandler.sendFECC.
 */
public enum FECCAction {
	FECC_ACTION_LEFT,
	FECC_ACTION_RIGHT,
	FECC_ACTION_UP,
	FECC_ACTION_DOWN,
	FECC_ACTION_ZOOMIN,
	FECC_ACTION_ZOOMOUT,
	FECC_ACTION_FOCUSIN,
	FECC_ACTION_FOCUSOUT;

	/**
	 * The action's name as sent in the "action" parameter, e.g. "FECC_ACTION_LEFT"; "" for null.
	 */
	public static String toString(FECCAction action) {
		// name() is the constant itself, so renaming a constant changes the string sent.
		return (action != null) ? action.name() : "";
	}
}
