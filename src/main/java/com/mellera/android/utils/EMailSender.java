/*
 * Sends a message with a subject and body by opening a chooser of apps that accept a send intent,
 * started from the stored context. Construct it with the context and text, then call Send; it
 * returns false only when no activity can take the intent.
 */
package com.mellera.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class EMailSender{
		private String strSubject_ = "";
		private String strHtmlText_ = "";
		private Context ctx_;
		
		public EMailSender(Context ctx, String strSubject, String strHtmlText){
			strSubject_ = strSubject;
			strHtmlText_ = strHtmlText;
			ctx_ = ctx;
		}
		
		public boolean Send(){
			boolean sendSucceeded = true;
			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// NEW_TASK (on the chooser too) lets startActivity work from a non-Activity context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// The message/rfc822 type limits the chooser to apps that declare they handle mail.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_SUBJECT, strSubject_); 
			i.putExtra(Intent.EXTRA_TEXT, strHtmlText_);
			try {
				ctx_.startActivity(Intent.createChooser(i, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (ActivityNotFoundException ex) {
				// Only ActivityNotFoundException is caught; any other exception from startActivity
				// reaches the caller.
				ex.printStackTrace();
				sendSucceeded = false;
			}
			return sendSucceeded;
		}
}
