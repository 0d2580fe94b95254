/*
 * Row of in-call buttons whose clicks go to the line handler, the video layout or the activity.
 * Each feature with two states uses a pair of buttons, and onClick and syncGUI keep exactly one of
 * each pair visible to show mic mute, camera privacy and local picture-in-picture state. syncGUI
 * reads that state back from the line handler and video bridge at construction and whenever
 * setVisible shows the menu, which can fade the whole menu with two reusable 250 ms animations.
 */
package com.mellera.softphone.core;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.mellera.android.utils.CameraInfo;
import com.mellera.android.utils.CameraUtils;
import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.VideoComposerBridge;

class InCallMenu extends TableLayout implements View.OnClickListener {
	private static final String TAG = "MelleraSDK.InCallMenu";
	
	private ImageButton btnDrop_;
	private ImageButton btnMic_on_;
	private ImageButton btnMic_off_;
	private ImageButton btnVideoout_off_;
	private ImageButton btnVideoout_on_;
	private ImageButton btnFecc_;
	private ImageButton btnKeypad_;
	private ImageButton btnCamera_switch_;  // switch main camera (2 or more cameras)
	private ImageButton btnPip_on_;
	private ImageButton btnPip_off_;
	private VideoComposerBridge bridge_;
	private VideoLayout videoLayout_;
	
	private LineHandler lineHandler_;
	private VideoActivity activity_;
	
	/**
	 * Reused for every fade; each listener sets the final visibility and detaches the animation
	 * when it ends.
	 */
	private AlphaAnimation fadeInAnimation_ = new AlphaAnimation(0.0f, 1.0f);
	private AlphaAnimation fadeOutAnimation_ = new AlphaAnimation(1.0f, 0.0f);
	
	/**
	 * Create a new in-call menu.
	 * 
	 * @param context Android application context.
	 * @param lineHandler An instance of the LineHandler.
	 */
	public InCallMenu(Context context, LineHandler lineHandler, VideoActivity activity,
		VideoLayout videoLayout, VideoComposerBridge bridge) {
		super(context);
		
		lineHandler_ = lineHandler;
		activity_ = activity;
		videoLayout_ = videoLayout;
		bridge_ = bridge;
		
		fadeInAnimation_.setDuration(250);
		fadeInAnimation_.setInterpolator(new LinearInterpolator());
		fadeInAnimation_.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.VISIBLE);
				Log.d(TAG, "Set visibility visible at the animation end.");
				// Detaching leaves getAnimation() null, which setVisible takes to mean that no
				// fade is in progress.
				clearAnimation();
				setAnimation(null);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
        });
		
		fadeOutAnimation_.setDuration(250);
		fadeOutAnimation_.setInterpolator(new LinearInterpolator());
		fadeOutAnimation_.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
				// Fade-out ends with GONE, so the hidden menu also takes no layout space.
				setVisibility(View.GONE);
				Log.d(TAG, "Set visibility gone at the animation end.");
				clearAnimation();
				setAnimation(null);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
        });
		
		// Resource names must match drawables in the app package; each button gets this menu as
		// its click listener.
		btnDrop_ = createButton("incall_drop");
		btnFecc_ = createButton("incall_fecc");
		btnKeypad_ = createButton("incall_keypad");
		btnMic_off_ = createButton("incall_mic_off");		
		btnMic_on_ = createButton("incall_mic_on");
		btnVideoout_off_ = createButton("incall_videoout_off");
		btnVideoout_on_ = createButton("incall_videoout_on");
		btnCamera_switch_ = createButton("incall_camera_switch");
		btnPip_on_ = createButton("incall_pip_on");
		btnPip_off_ = createButton("incall_pip_off");
		
		setPadding(10, 10, 10, 10);
		
		// The row is filled in an instance initializer; both buttons of every on/off pair are
		// added, and syncGUI below hides one of each.
		TableRow tableRow = new TableRow(context) {
			{
				setGravity(Gravity.CENTER);
				try{
					addView(btnDrop_);
					addView(btnFecc_);
					addView(btnKeypad_);
					addView(btnMic_off_);
					addView(btnMic_on_);
					addView(btnVideoout_off_);
					addView(btnVideoout_on_);
					addView(btnPip_on_);
					addView(btnPip_off_);
					addView(btnCamera_switch_);					
				}
				catch(Exception e){
					Log.e(TAG, "Exception", e);
				}
			}
		};
		
		addView(tableRow);
		// Sets the initial visibility of the paired buttons from the current line state.
		syncGUI();
	}
	
	/**
	 * Create a new ImageButton based on the specified drawable resource.
	 */
	private ImageButton createButton(String imageName) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(getResId(imageName));
		button.setOnClickListener(this);
		return button;
	}
	
	/**
	 * Get the resource ID for a drawable image by its file name.
	 */
	private int getResId(String resName) {
		// getIdentifier returns 0 when no drawable of that name exists.
		return getContext().getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
	}
	
	/**
	 * Return the total height of the TableRows in the TableLayout.
	 */
	public int getChildHeight() {
		// Sums the heights of all rows; before the first layout pass each height is 0, so the sum
		// is 0.
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			height += getChildAt(i).getHeight();
		}
		return height;
	}

	/**
	 * Called when the user clicks on one of the soft phone buttons.
	 */
	public void onClick(View view) {
		if (view == btnDrop_) { 
			lineHandler_.dropCall(false);
		} else if (view == btnVideoout_on_) {
			// The on-button stands for video being sent; clicking it turns privacy mode on and
			// swaps to the off-button, and the off-button branch undoes this.
			lineHandler_.setCameraPrivacyMode(true);
			btnVideoout_off_.setVisibility(View.VISIBLE);
			btnVideoout_on_.setVisibility(View.GONE);
		} else if (view == btnVideoout_off_) {
			lineHandler_.setCameraPrivacyMode(false);
			btnVideoout_off_.setVisibility(View.GONE);
			btnVideoout_on_.setVisibility(View.VISIBLE);
		} else if (view == btnMic_on_) {
			// Same swap for the microphone: mic_on is shown while not muted.
			lineHandler_.setMicMuted(true);
			btnMic_on_.setVisibility(View.GONE);
			btnMic_off_.setVisibility(View.VISIBLE);			
		} else if (view == btnMic_off_) {
			lineHandler_.setMicMuted(false);
			btnMic_on_.setVisibility(View.VISIBLE);
			btnMic_off_.setVisibility(View.GONE);
		} else if (view == btnKeypad_) {
			activity_.showDialog(1); // keypad dialog
		} else if (view == btnPip_on_) {
			// The PIP buttons change the layout only when one exists, but are swapped either way.
			if (videoLayout_ != null) { videoLayout_.setPIPOff(); }
			btnPip_on_.setVisibility(View.GONE);
			btnPip_off_.setVisibility(View.VISIBLE);
		} else if (view == btnPip_off_) {
			if (videoLayout_ != null) { videoLayout_.setPIPOn(); }
			btnPip_on_.setVisibility(View.VISIBLE);
			btnPip_off_.setVisibility(View.GONE);
		} else if (view == btnFecc_) {
			activity_.showDialog(2); // FECC dialog
		} else if (view == btnCamera_switch_) {
			activity_.switchCamera();
		}
	}
	
	/**
	 * Set the visibility and use the fading animation if the visible state has been changed.
	 */
	public void setVisible(boolean visible, boolean fadingAnimation) {
		// Re-reading state before showing keeps the buttons current even if the call changed while
		// the menu was hidden.
		if (visible) {
			syncGUI();
		}
		if (fadingAnimation) {
			// A running fade is cancelled and the requested one started even if visibility already
			// matches; with no fade running, a request for the current state does nothing, e.g.
			// setVisible(true, true) on a visible menu returns at once.
			if (getAnimation() != null) {
				clearAnimation();
				setAnimation(null);
			} else if ((getVisibility() == View.VISIBLE) == visible) {
				return;
			}
			// we're going to animate the menu to visible/hidden
			if (visible) {
				startAnimation(fadeInAnimation_);
			} else {
				startAnimation(fadeOutAnimation_);
			}
		} else {
			// Without animation the visibility changes at once, with no check of the current
			// state.
			if (visible) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.GONE);
			}
		}
	}
	
	public void syncGUI() {
		// Mic on/off.
		if (lineHandler_.isMicMuted()) {
			btnMic_on_.setVisibility(View.GONE);
			btnMic_off_.setVisibility(View.VISIBLE);
		} else {
			btnMic_on_.setVisibility(View.VISIBLE);
			btnMic_off_.setVisibility(View.GONE);
		}
		// Video-out on/off.		
		if (lineHandler_.isPrivacyModeOn()) {
			btnVideoout_on_.setVisibility(View.GONE);
			btnVideoout_off_.setVisibility(View.VISIBLE);
		} else {
			btnVideoout_on_.setVisibility(View.VISIBLE);
			btnVideoout_off_.setVisibility(View.GONE);
		}
		// PIP on/off.	
		if (bridge_.getLocalVideoVisible()) {
			btnPip_on_.setVisibility(View.VISIBLE);
			btnPip_off_.setVisibility(View.GONE);
		} else {
			btnPip_on_.setVisibility(View.GONE);
			btnPip_off_.setVisibility(View.VISIBLE);
		}
		// FECC.
		btnFecc_.setEnabled(lineHandler_.hasDataChannelOut());
		// Camera switch.
		int numOfCameras = CameraUtils.getNumberOfCameras();
		// With the count unknown, two cameras are assumed unless the main camera is the back
		// camera: a front main camera gives 2 and shows the switch button, a back one gives 1 and
		// hides it.
		if (numOfCameras == -1) { // number of cameras unknown, derive it from the main camera
			CapturerVideo_Camera vc = CapturerVideo_Camera.getInstanceNotSynchronized();
			numOfCameras = 2;
			if(vc.getMainCameraInfo() == CameraInfo.BACK_CAMERA){ numOfCameras = 1; }
		}
		btnCamera_switch_.setVisibility(numOfCameras > 1 ? View.VISIBLE : View.GONE);		
	}
}
