/*
 * Shows the progress overlay layout as an untitled, non-cancelable dialog in the given style, so
 * Back cannot close it.
 */
package com.mellera.miroid.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

import com.mellera.miroid.R;

public class ProgressOverlay extends Dialog {

	@SuppressWarnings("unused")
	private static final String TAG = "ProgressOverlay";
	
	private ProgressBar progressBar_;
	
	public ProgressOverlay(Context context, int styleID) {
		super(context, styleID);
		// The title feature must be requested before setContentView, or the window rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progressoverlay);
		setCancelable(false);
		
		progressBar_ = (ProgressBar)findViewById(R.id.progressoverlay_progressbar);
	}

}
