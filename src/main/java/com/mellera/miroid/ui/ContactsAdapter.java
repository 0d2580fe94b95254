/*
 * Keeps contacts as JSON objects in an in-memory list and draws each one as a row with its name,
 * SIP id, presence icon and an edit icon. Contacts are replaced and deleted by matching their
 * integer "id", and the item ids given to the list are these contact ids, not row positions. Every
 * method that touches the list is synchronized on the adapter, and none of the mutators calls
 * notifyDataSetChanged. setActivity must be called before the first getView, because the activity
 * is the context used for inflating rows.
 */
package com.mellera.miroid.ui;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages contacts into list view
 */
public class ContactsAdapter extends BaseAdapter {
	private final String TAG = "Miroid.ContactsAdapter";
	private ArrayList<JSONObject> jsonContacts_ = new ArrayList<JSONObject>();
	private ContactListActivity activity_ = null;
	private MiroidApplication app_ = null;
	/**
	 * One listener is shared by every row, and each edit icon's tag holds its own contact, which
	 * tells the listener what to open.
	 */
	private OnClickListener onClickListener_ = null;
	
	public ContactsAdapter(MiroidApplication app) {
		super();
		app_ = app;
		
		onClickListener_ = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// clicked on edit icon
				Intent intent = new Intent(app_.getMainActivity(), EditContactActivity.class);
				// The tag is the JSONObject set in getView, and toString turns it into JSON text
				// for the edit screen.
				intent.putExtra("contact", v.getTag().toString());
				app_.getMainActivity().startActivity(intent);
			}
		};
	}
	
	public void setActivity(ContactListActivity activity) {
		activity_ = activity;
	}
	public synchronized void addContact(JSONObject contact) {
		// There is no duplicate check: adding the same id twice gives two rows, and updateContact
		// and deleteContact then act only on the first.
		jsonContacts_.add(contact);
	}
	
	/**
	 * 
	 * @param contact new JSON contact object to be updated
	 */
	public synchronized void updateContact(JSONObject contact) {
		for ( int i = 0 ; i < jsonContacts_.size(); i++ ) {
			JSONObject object = jsonContacts_.get(i);
			
			try {
				// An entry without an int "id" throws; it is logged and skipped, and the scan goes
				// on. If the argument has no "id", every comparison throws and nothing changes.
				if ( object.getInt("id") == contact.getInt("id")) {
					// update
					jsonContacts_.remove(i);
					jsonContacts_.add(i, contact);
					return;
				}
			} catch (JSONException ex) {
				Log.e(TAG, "Error: "+ex.getMessage());
			}
		}
	}
	
	public synchronized void deleteContact(JSONObject contact) {
		
		for ( int i = 0 ; i < jsonContacts_.size(); i++ ) {
			JSONObject object = jsonContacts_.get(i);
			
			try {
				if ( object.getInt("id") == contact.getInt("id")) {
					// remove
					jsonContacts_.remove(i);
					return;
				}
			} catch (JSONException ex) {
				Log.e(TAG, "Error: "+ex.getMessage());
			}
		}
	}

	@Override
	public synchronized int getCount() {
		return jsonContacts_.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		if ( position >= jsonContacts_.size() || position < 0)
			return null;
		
		return jsonContacts_.get(position);
	}

	@Override
	public synchronized long getItemId(int position) {
		// -1 is returned for a position past the end or for a contact without an int "id".
		long ret = -1;
		try {
			if ( position < jsonContacts_.size() ) {
				JSONObject contact = jsonContacts_.get(position);
				ret = contact.getInt("id");
			}
		} catch (JSONException ex) {
			Log.e(TAG,"Error: "+ex.getMessage());
		}

		return ret;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		// Returns null for positions past the end, which can happen if the list shrinks between
		// getCount and this call.
		if ( position >= jsonContacts_.size() )
			return null;

		LinearLayout rowLayout = null;

		if (convertView == null) {
			rowLayout = (LinearLayout) LayoutInflater.from(activity_).inflate(R.layout.row_contact, parent, false);
		}
		else {
			rowLayout = (LinearLayout) convertView;
		}

		ImageView presenceView = (ImageView) rowLayout.findViewById(R.id.imageview_row_contact_presence);
		TextView titleText = (TextView) rowLayout.findViewById(R.id.textview_row_contact_title);
		TextView sipUriText = (TextView) rowLayout.findViewById(R.id.textview_row_contact_sip_uri);
		ImageView editView = (ImageView) rowLayout.findViewById(R.id.imageview_row_contact_edit);
		editView.setOnClickListener(onClickListener_);
		
		try {
			JSONObject contact = jsonContacts_.get(position);
			editView.setTag(contact);
			
			String displayName = ContactsHandler.getDisplayNameFromContact(contact);
			
			// A null or empty display name falls back to the SIP id.
			if ( displayName != null && displayName.length() > 0 )
				titleText.setText(displayName);
			else {
				titleText.setText(contact.getString("sip_id"));
			}
			
			sipUriText.setText(contact.getString("sip_id"));
			
			// The presence checks run in order and later ones overwrite the image, so idle wins
			// over external endpoint, which wins over the status. For example, AVAILABLE with
			// isIdle true shows the idle icon. Any other status string leaves whatever image the
			// recycled row already had.
			if ( app_.isPresenceEnabled() ) {
				presenceView.setVisibility(View.VISIBLE);
				
				String presenceStatus = contact.optString("presenceStatus", "UNKNOWN");
				
				if ( presenceStatus.equals("UNKNOWN") )
					presenceView.setImageResource(R.drawable.presence_icon_unknown);
				else if ( presenceStatus.equals("AVAILABLE") )
					presenceView.setImageResource(R.drawable.presence_icon_available);
				else if ( presenceStatus.equals("NOT_AVAILABLE") )
					presenceView.setImageResource(R.drawable.presence_icon_not_available);
				
				boolean isExternalEndpoint = contact.optBoolean("isExternalEndpoint");
				if ( isExternalEndpoint )
					presenceView.setImageResource(R.drawable.presence_icon_external_endpoint);
				
				boolean isIdle = contact.optBoolean("isIdle");
				if ( isIdle )
					presenceView.setImageResource(R.drawable.presence_icon_idle);
				
			} else
				presenceView.setVisibility(View.GONE);
			
		} catch (JSONException ex) {
			Log.d(TAG, "Error: "+ex.getMessage());
			// Reached when "sip_id" is missing; the title is cleared, and the other views keep
			// what they showed before.
			titleText.setText("");
		}
		
		return rowLayout;
	}

	/**
	 * Clear the list
	 */
	public synchronized void clear() {
		// Does not notify the list, so the caller must call notifyDataSetChanged for the list to
		// redraw.
		jsonContacts_.clear();
	}
	
}
