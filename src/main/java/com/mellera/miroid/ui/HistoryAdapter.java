/*
 * Holds call history entries as JSON objects in a list and renders each one into a row showing the
 * remote party, the end time or date, and the call type. All methods touching the list are
 * synchronized on the adapter, so entries can be added and cleared on one thread while the list
 * view reads them on another. Item ids are each entry's "id" field, and getEntry finds entries by
 * that id. setContext must be called before rows are drawn, because getView inflates rows through
 * the stored context.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {
    private final String TAG = "Miroid.HistoryAdapter";
    /**
     * Null until setContext is called; it is used only to inflate new rows.
     */
    private Context context_;
    private ArrayList<JSONObject> jsonHistory_ = new ArrayList<JSONObject>();
    /**
     * Computed once in the constructor and applied to every row's call-type column.
     */
    private int detailColumnWidth_ = 0;
    private MiroidApplication app_;

    public HistoryAdapter() {
        app_ = MiroidApplication.getInstance();
        // app_ must already be set here, because calcDetailColumnWidth reads its strings and
        // resources through it.
        detailColumnWidth_ = calcDetailColumnWidth();
    }

    public void setContext(Context ctx) {
        context_ = ctx;
    }

    public synchronized void addEntry(JSONObject entry) {
        jsonHistory_.add(entry);
    }

    public synchronized int getCount() {
        return jsonHistory_.size();
    }

    public synchronized Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return (position < jsonHistory_.size() && position >= 0) ?
            jsonHistory_.get(position) : null;
    }

    /**
     * Returns the entry's "id" field rather than its position, or -1 when the position is past the
     * end or the field is missing or not an int.
     */
    public synchronized long getItemId(int position) {
        long itemId = -1;
        if (position < jsonHistory_.size()) {
            try {
                itemId = jsonHistory_.get(position).getInt("id");
            }
            catch (JSONException ex) {
                Log.d(TAG, "Error: " + ex.getMessage());
            }
        }
        return itemId;
    }

    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rowLayout = null;

        // A position past the end returns a null view.
        if (position < jsonHistory_.size()) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context_);
                convertView = inflater.inflate(R.layout.row_history, parent, false);
            }

            rowLayout = (RelativeLayout)convertView;
            TextView titleText = (TextView)rowLayout.findViewById(R.id.textview_row_history_title);
            TextView timeText = (TextView)rowLayout.findViewById(R.id.textview_row_history_time);
            
            TextView detailText = (TextView)rowLayout.findViewById(R.id.textview_row_history_detail);
            // A field that is missing or unreadable leaves its column blank, not the recycled row's text.
            titleText.setText("");
            timeText.setText("");
            detailText.setText("");

            try {
                Resources res = rowLayout.getContext().getResources();
                JSONObject entry = jsonHistory_.get(position);
                // A missing "remote_party" throws JSONException and ends the try, leaving the
                // remaining columns blank.
                String remote_party = entry.getString("remote_party");
                if (remote_party.length() == 0) {
                    remote_party = MiroidApplication.getInstance().getString(R.string.history_row_unknown_remote_party);
                }
                // Strip our own domain from the remote party
                if (remote_party.endsWith("@" + app_.getMyDomain())) {
                    remote_party = remote_party.substring(0, remote_party.indexOf('@'));
                }
                boolean isGuest = entry.optBoolean("is_guest", false);
                String remotePartyDisplayName = entry.optString("remote_display_string", "");

                if (isGuest) {
                    String localeGuest = app_.getString(R.string.guestcall_guest);
                    String localeTitle;
                    // Guest titles: an empty display name gives "party (Guest)", a display name
                    // equal to "guest" in any case or spacing gives just the guest word, and any
                    // other name gives "Name (Guest)".
                    if (remotePartyDisplayName.equals(""))
                        localeTitle = remote_party + " (" + localeGuest + ")";
                    else if (remotePartyDisplayName.toLowerCase().trim().equals("guest")) {
                        localeTitle = localeGuest;
                    }
                    else
                        localeTitle = remotePartyDisplayName + " (" + localeGuest + ")";
                    titleText.setText(localeTitle);

                    titleText.setTextColor(res.getColor(R.color.history_row_title_call_type_guest));
                }
                else {
                    titleText.setText(remote_party);
                    titleText.setTextColor(res.getColor(android.R.color.black));
                }
                // Show only the time for calls ended today, otherwise the date
                String strEndDate = entry.getString("end_date");
                Date now = new Date();
                // An unparseable end date throws ParseException, which is caught, so the title
                // stays set but the time and call-type columns stay blank.
                Date endDate = DateFormatter.formatter_.parse(strEndDate);
                String text;
                // Compares day, month and year in the default time zone, so a call that ended at
                // 23:59 yesterday shows its date, not its time.
                if (now.getYear() == endDate.getYear() &&
                    now.getMonth() == endDate.getMonth() &&
                    now.getDate() == endDate.getDate())
                    text = DateFormatter.formatterTime_.format(endDate);
                else
                    text = DateFormatter.formatterDate_.format(endDate);

                timeText.setText(text);

                String callType = entry.getString("call_type");
                // The fixed width keeps the call-type column aligned across all rows.
                detailText.setWidth(detailColumnWidth_);
                if (callType.equalsIgnoreCase("incoming")) {
                    detailText.setText(R.string.history_row_call_type_incoming);
                    detailText.setTextColor(res.getColor(R.color.history_row_call_type_incoming));
                }
                else if (callType.equalsIgnoreCase("outgoing")) {
                    detailText.setText(R.string.history_row_call_type_outgoing);
                    detailText.setTextColor(res.getColor(R.color.history_row_call_type_outgoing));
                }
                else if (callType.equalsIgnoreCase("missed")) {
                    detailText.setText(R.string.history_row_call_type_missed);
                    detailText.setTextColor(res.getColor(R.color.history_row_call_type_missed));
                }
                else {
                    // An unrecognized call type leaves the column blank.
                    detailText.setText("");
                }
            }
            catch (JSONException ex) {
                Log.d(TAG, "Error: " + ex.getMessage());
            }
            catch (ParseException ex) {
                Log.d(TAG, "Error: " + ex.getMessage());
            }
        }

        return rowLayout;
    }

    public synchronized void clear() {
        jsonHistory_.clear();
    }

    /**
     * Scans the list linearly and returns the first entry whose "id" matches, so duplicate ids
     * resolve to the earliest entry. Entries without a readable id are logged and skipped, and
     * null is returned when nothing matches.
     */
    public synchronized JSONObject getEntry(int id) {
        JSONObject result = null;
        for (int i = 0; i < jsonHistory_.size(); i++) {
            JSONObject object = jsonHistory_.get(i);
            try {
                int currId = object.getInt("id");
                if (id == currId) {
                    result = object;
                    break;
                }
            }
            catch (JSONException ex) {
                Log.d(TAG, "Error: " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Measures each of the three call-type labels at text size 12 in the default typeface and
     * keeps the widest pixel width. That number is then scaled as if it were dp and padded by 12.
     * For example, a widest label of 40 at density 1.5 gives 60, which is returned as 72.
     */
    public int calcDetailColumnWidth() {
        Paint p = new Paint();
        Rect bounds = new Rect();
        int maxWidth = 0;
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(12);

        String text = app_.getString(R.string.history_row_call_type_incoming);
        p.getTextBounds(text, 0, text.length(), bounds);
        if (bounds.width() > maxWidth)
            maxWidth = bounds.width();
        text = app_.getString(R.string.history_row_call_type_outgoing);
        p.getTextBounds(text, 0, text.length(), bounds);
        if (bounds.width() > maxWidth)
            maxWidth = bounds.width();
        text = app_.getString(R.string.history_row_call_type_missed);
        p.getTextBounds(text, 0, text.length(), bounds);
        if (bounds.width() > maxWidth)
            maxWidth = bounds.width();

        Resources r = app_.getResources();
        float result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth, r.getDisplayMetrics());
        return (int)(result + 12);
    }

}
