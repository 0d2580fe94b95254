/*
 * Image button for one far-end camera control action: a touch sends the action to the line handler
 * as active while the finger is down or moving, and as stopped when it is lifted or the touch is
 * cancelled.
 */
package com.mellera.softphone.core;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Helper class for handling the video conference navigation.
 */
class DpadButton extends ImageButton {

	private FECCAction action_;
	private LineHandler lineHandler_;
	
	/**
	 * Constructor for a new FECC dpad button.
	 */
	public DpadButton(Context context, String resName, FECCAction action, LineHandler lineHandler) {
		super(context);
		action_ = action;
		setImageResource(getResources().getIdentifier(resName, "drawable", context.getPackageName()));
		lineHandler_ = lineHandler;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        // Each move event resends the active state, so one touch can call sendFECC many times.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
        	lineHandler_.sendFECC(action_, true);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
        	lineHandler_.sendFECC(action_, false);
        }
        // The event still reaches ImageButton, and its result is returned unchanged.
        return super.onTouchEvent(ev);
	}
}
