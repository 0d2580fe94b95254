package com.mellera.miroid.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages conferences and participants list using array of AdapterElement objects and implements a custom adapter for the rows
 */
public class ConferencesAdapter extends BaseAdapter {
    /**
     * Instances are created inside ConferencesAdapter and are readable through getItem;
     * conferenceId ties every row back to its conference.
     */
    private final String TAG = "Miroid.ConferencesAdapter";

    /**
     * Generic object to aggregate conference/participants vars
     */
    public abstract class AdapterElement {
        public String conferenceId = null;
        public JSONObject json = null;

        protected AdapterElement(String conferenceId, JSONObject json) {
            this.conferenceId = conferenceId;
            this.json = json;
        }
    }

    /**
     * Aggregate all vars related to a conference in order to manage the list view
     */
    public class AdapterElementConference extends AdapterElement {
        public AdapterElementConference(String conferenceId, JSONObject json) {
            super(conferenceId, json);
        }
    }

    /**
     * Aggregate all vars related to a call in order to manage the list view
     */
    public class AdapterElementCall extends AdapterElement {
        public String displayName;

        public AdapterElementCall(String conferenceId, JSONObject json, String displayName) {
            super(conferenceId, json);
            this.displayName = displayName;
        }
    }

    /**
     * Aggregate all vars related to a conference participant in order to manage the list view
     */
    public class AdapterElementParticipant extends AdapterElement {
        public JSONObject conference_json = null;


        /**
         * The conference JSON is kept beside the participant's own JSON so the row can read
         * conference-level flags such as "kickEnabled".
         */
        public AdapterElementParticipant(String conferenceId, JSONObject conference_json, JSONObject json) {
            super(conferenceId, json);
            this.conference_json = conference_json;
        }
    }

    // conferences list
    private ArrayList<AdapterElement> elements_ = new ArrayList<AdapterElement>();
    private ConferencesHandler handler_ = null;
    private Animation blinkAnim_;
    private OnClickListener dropConferenceOnClickListener_;
    private OnClickListener takeOverConferenceOnClickListener_;
    private OnClickListener kickPartecipantOnClickListener_;

    /**
     * Constructor which defines the callbacks for the managed buttons.
     *
     * @param handler
     */
    public ConferencesAdapter(ConferencesHandler handler) {
        // Receives the drop, take-over and kick actions fired by the row buttons.
        handler_ = handler;

        // define a blinking animation
        blinkAnim_ = new AlphaAnimation(1.0f, 0.0f);
        // Fades from opaque to transparent in 500 ms, and REVERSE plays it back, so one blink
        // lasts 1 s; INFINITE repeats it until the view's animation is cleared.
        blinkAnim_.setDuration(500);
        blinkAnim_.setRepeatMode(Animation.REVERSE);
        blinkAnim_.setRepeatCount(Animation.INFINITE);

        // set callbacks
        dropConferenceOnClickListener_ = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves every row, so the element bound to the clicked button in
                // getView is read back from its tag.
                AdapterElement el = (AdapterElement) v.getTag();
                handler_.dropConference(el.conferenceId, el.json);
            }
        };

        takeOverConferenceOnClickListener_ = new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterElement el = (AdapterElement) v.getTag();
                handler_.takeoverConference(el.conferenceId, el.json);
            }
        };

        kickPartecipantOnClickListener_ = new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterElement el = (AdapterElement) v.getTag();
                handler_.kickParticipant(el.conferenceId, el.json);
            }
        };
    }

    /**
     * Creates or updates the conference object in the array list. If it has participants, creates also adapter elements about participants.
     *
     * @param conference
     */
    public synchronized void update(JSONObject conference) {
        String confId = conference.optString("id", null);

        // remove old element
        int insertAt = -1;
        // Removes every row of this conference, meaning its conference row and all its participant
        // rows. The first index found is kept so the rebuilt block returns to the same place. If
        // the new object has no "participants", the rows are removed, not re-added.
        for (int i = 0; i < elements_.size(); i++) {
            AdapterElement el = elements_.get(i);
            if (el.conferenceId.equals(confId)) {
                // remove it
                if (insertAt == -1)
                    insertAt = i;
                elements_.remove(i);
                // Steps back so the element that shifted into index i is checked too.
                i--;
            }
        }


        // if there are participants, then create a new adapter element
        if (conference.has("participants")) {
            // A conference not yet listed goes at the end.
            if (insertAt == -1)
                insertAt = elements_.size();

            // If reading a participant fails, the conference row and any participants added so far
            // stay in the list.
            try {
                // add the conference row
                elements_.add(insertAt, new AdapterElementConference(confId, conference));

                // add participants rows
                JSONArray participants = conference.getJSONArray("participants");
                // Participant rows follow their conference row in array order. For example, with
                // insertAt 3 the conference goes to 3 and two participants go to 4 and 5.
                for (int x = 0; x < participants.length(); x++) {
                    insertAt++;

                    JSONObject part = participants.getJSONObject(x);
                    elements_.add(insertAt, new AdapterElementParticipant(confId, conference, part));
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception: " + e.getMessage());
            }
        }

        notifyDataSetChanged();
    }

    /**
     * delete from the list a specific conference
     *
     * @param conference
     */
    public synchronized void remove(JSONObject conference) {
        String confId = conference.optString("id", null);

        // remove old element
        for (int i = 0; i < elements_.size(); i++) {
            AdapterElement el = elements_.get(i);
            if (el.conferenceId.equals(confId)) {
                // remove it
                elements_.remove(i);
                i--;
            }
        }

        // Notifies even when no row matched.
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getCount() {
        return elements_.size();
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout rowLayout = null;

        // An out-of-range position returns null instead of throwing.
        if (position >= elements_.size())
            return null;

        AdapterElement element = elements_.get(position);
        Context ctx = parent.getContext();

        if (convertView == null) {
            // The layout depends on the element type, in step with getItemViewType. Because of
            // that, a recycled convertView always has the ids looked up below.
            if ((element instanceof AdapterElementConference) || (element instanceof AdapterElementCall)) {
                rowLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.row_conferences_conf, parent, false);
            } else {
                rowLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.row_conferences_participant, parent, false);
            }
        } else {
            rowLayout = (LinearLayout) convertView;
        }

        try {

            if (element instanceof AdapterElementConference) {
                // is a Conference
                ImageButton drop = (ImageButton) rowLayout.findViewById(R.id.row_conference_drop);
                ImageButton takeOver = (ImageButton) rowLayout.findViewById(R.id.row_conference_takeover);
                // Listeners, tags and visibility are set on every bind because a recycled row
                // still carries the previous element.
                drop.setOnClickListener(dropConferenceOnClickListener_);
                drop.setTag(element);
                takeOver.setOnClickListener(takeOverConferenceOnClickListener_);
                takeOver.setTag(element);

                // set local device conference or not (shows different button)
                if (ConferencesHandler.isLocalDevicePresent(element.json)) {
                    drop.setVisibility(View.VISIBLE);
                    takeOver.setVisibility(View.GONE);
                } else {
                    takeOver.setVisibility(View.VISIBLE);
                    drop.setVisibility(View.GONE);
                }

                String conferenceName = element.json.optString("name", ctx
                        .getString(R.string.conferences_default_conference_name));

                // The optString default applies only when "name" is missing, so an empty name
                // falls back here as well.
                if ( conferenceName.length() == 0 )
                	conferenceName = ctx.getString(R.string.conferences_default_conference_name);
                
                String extension = element.json.optString("extension",null);
                
                // For example, name "Sales" with extension "100" shows as "Sales (100)".
                if ( extension != null && extension.length() > 0 )
                	conferenceName = conferenceName +" ("+extension+")";
                
                // set conference name
                TextView titleText = (TextView) rowLayout.findViewById(R.id.row_conference_title);
                titleText.setText(conferenceName);

            } else if (element instanceof AdapterElementCall) {
                // is a Call
                ImageButton drop = (ImageButton) rowLayout.findViewById(R.id.row_conference_drop);
                ImageButton takeOver = (ImageButton) rowLayout.findViewById(R.id.row_conference_takeover);
                drop.setOnClickListener(dropConferenceOnClickListener_);
                drop.setTag(element);

                // a call can only be dropped
                drop.setVisibility(View.VISIBLE);
                takeOver.setVisibility(View.GONE);

                // set call name or number
                TextView titleText = (TextView) rowLayout.findViewById(R.id.row_conference_title);
                titleText.setText(((AdapterElementCall) element).displayName);

            } else {
                // is a conference participant

                String dialstring = element.json.optString("dialstring", " ?? ");
                String displayName = element.json.optString("displayName", null);
                String status = element.json.optString("status", null);


                // Without a display name the dialstring is shown, or " ?? " if that is missing
                // too.
                if (displayName == null || displayName.length() == 0)
                    displayName = dialstring;

                // if it is a local device, change the title
                if (displayName.equals("contact:self"))
                    displayName = ctx.getString(R.string.conferences_list_participant_me);

                // participant title
                TextView titleText = (TextView) rowLayout.findViewById(R.id.row_conference_participant_title);

                // kick button
                ImageButton drop = (ImageButton) rowLayout.findViewById(R.id.row_conference_participant_drop);
                drop.setOnClickListener(kickPartecipantOnClickListener_);
                drop.setTag(element);
                // Anything that is not a conference or call row is a participant row, so this cast
                // holds.
                AdapterElementParticipant elPart = (AdapterElementParticipant) element;


                // show the kick button only where kicking is allowed
                if (element.json.optBoolean("isSelf", false) && (element.json.optBoolean("isLocalDevice", false))) {
                    // the local device does not have a KICK button
                    drop.setVisibility(View.GONE);
                } else if (elPart.conference_json.optBoolean("kickEnabled", true)) {
                    // Kicking is allowed when the conference does not say otherwise, because
                    // "kickEnabled" defaults to true.
                    drop.setVisibility(View.VISIBLE);
                } else {
                    drop.setVisibility(View.GONE);
                }

                // if it is in SEARCHING status, apply blinking animation
                if ("SEARCHING".equals(status)) {
                    // The blink starts only if none is running, so rebinding does not restart it
                    // from full opacity.
                    if (titleText.getAnimation() == null) {
                        titleText.startAnimation(blinkAnim_);
                    }
                } else {
                    // Clears a blink left on a recycled row.
                    titleText.setAnimation(null);
                }

                // if the participant has disconnected from the conference
                if ("NOT_CONNECTED".equals(status)) {
                    // The colour is set in both branches so a recycled row does not keep the other
                    // state's colour.
                    titleText.setTextColor(ctx.getResources().getColor(R.color.conferences_participant_not_connected_text));
                } else {
                    titleText.setTextColor(ctx.getResources().getColor(R.color.conferences_participant_text));
                }
                
                if ( element.json.optBoolean("isRinging", false) == true ) {
                	displayName = displayName + " ("+ctx.getString(R.string.conferences_list_participant_is_ringing)+")";
                }
                
                Log.d(TAG, "status: " + status);
                titleText.setText(displayName);

            }


        } catch (Exception ex) {
            Log.d(TAG, "Error: " + ex.getMessage());
            // A failure while binding leaves the row as bound so far.
        }

        return rowLayout;

    }

    /**
     * Clear the list
     */
    public synchronized void clear() {
        // Does not notify observers; the caller must do so.
        elements_.clear();
    }

    public void onClick(View v) {

    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a conference or call row and type 1 is a participant row. This count must
        // cover every value getItemViewType returns.
        return 2;
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // Out-of-range positions report type 1.
        if (position < elements_.size()) {
            if (!(elements_.get(position) instanceof AdapterElementParticipant))
                return 0;
        }

        return 1;
    }

    @Override
    public synchronized long getItemId(int position) {
        // The id is the position, so it changes when rows are inserted or removed.
        return position;
    }

    @Override
    public synchronized Object getItem(int position) {

        if (position < elements_.size()) {
            return elements_.get(position);
        }

        return null;
    }

    /**
     * Preliminary check for detecting an active call
     *
     * @param conference
     * @return true if participant are 2 and local device or self user are in searching status
     */
    private static boolean isCall(JSONObject conference) {
        JSONArray participants = conference.optJSONArray("participants");

        // True only for exactly two participants when the local device is present or self is in
        // SEARCHING.
        if (participants.length() != 2 || (!ConferencesHandler.isLocalDevicePresent(conference) && !ConferencesHandler.isSelfInStatus(conference, "SEARCHING")))
            return false;

        return true;
    }

}
