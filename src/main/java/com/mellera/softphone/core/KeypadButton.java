/*
 * Square bold button showing one DTMF digit string and sending that string through the line
 * handler on each click.
 */
package com.mellera.softphone.core;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

class KeypadButton extends Button implements View.OnClickListener {
	
	private String digit_;
	private LineHandler lineHandler_;
	
	public KeypadButton(Context context, String digit, LineHandler lineHandler) {
		super(context);
		
		digit_ = digit;
		setText(digit_);
		setTypeface(Typeface.DEFAULT_BOLD);
		
		// get the density independent size for '50'
		int density50 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		setWidth(density50);
		setHeight(density50);
		
		setOnClickListener(this);
		lineHandler_ = lineHandler;
	}
	
	@Override
	public void onClick(View view) {
		lineHandler_.sendDTMF(digit_);
	}
}
