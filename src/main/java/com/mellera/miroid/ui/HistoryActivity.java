/*
 * Shows the call history list from the application-wide history handler and lets the user dial,
 * copy, save as a contact or delete an entry. onCreate registers this activity with both the
 * handler and the application singleton, and onDestroy unregisters it. Tapping an entry adds its
 * remote party to a conference when allowed, and a long press opens a menu of actions for that
 * entry. Responses to the "getHistory" command set the empty-list text through runOnUiThread.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.android.utils.MenuListAdapter;
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.HistoryHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends ListActivity implements AdapterView.OnItemLongClickListener, 
    CoreResponseReceiver {
    private final String TAG = "Miroid.HistoryActivity";
    private ListView listView_;
    private TextView emptyText_;
    private HistoryHandler handler_;
    /**
     * Set true in onStart and onResume and false in onPause and onStop, so isForeground() reports
     * false for a paused activity that is still partly visible.
     */
    private boolean isForeground_ = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.history);
        listView_ = getListView();
        emptyText_ = (TextView)findViewById(R.id.history_text_empty_list);
        listView_.setEmptyView(findViewById(R.id.history_scroll_empty_list));
        listView_.setOnItemLongClickListener(this);

        // The handler is obtained from the application rather than created here, and setActivity
        // gives it a back-reference to this instance.
        handler_ = MiroidApplication.getInstance().getHistoryHandler();
        handler_.setActivity(this);

        // The list adapter comes from the shared handler, so this activity only displays entries
        // the handler already holds.
        setListAdapter(handler_.getAdapter());
        
        MiroidApplication.getInstance().setHistoryActivity(this);
        
        // A search that is still running when the activity is created gets its empty-list message
        // at once, without waiting for the next getHistory response.
        if (handler_.isSearchInprogress())
            emptyText_.setText(String.format(getString(R.string.history_empty_search), 
                handler_.getLastSearchString()));

        // Volume keys control the ring stream
        setVolumeControlStream(AudioManager.STREAM_RING);
    }

    public void onStart() {
        super.onStart();
        isForeground_ = true;
    }

    public void onPause() {
        super.onPause();
        isForeground_ = false;
    }

    public void onResume() {
        super.onResume();
        isForeground_ = true;
    }

    public void onStop() {
        super.onStop();
        isForeground_ = false;
    }

    public void onDestroy() {
        super.onDestroy();
        // Only the instance the application still holds as the history activity clears the
        // handler's reference, so a newer instance that has already registered keeps its link.
        if (MiroidApplication.getInstance().getHistoryActivity() == this)
            handler_.setActivity(null);
        MiroidApplication.getInstance().setHistoryActivity(null);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The id passed in is the adapter's item id, which is the entry's JSON "id" field rather
        // than its position, so the entry is looked up by id.
        JSONObject entry = handler_.getEntry((int)id);
        String dialString = entry.optString("remote_party", "");

        boolean isGuest = entry.optBoolean("is_guest", false);

        // Guest entries and entries with an empty remote party do nothing on a tap.
        if (dialString.length() > 0 && !isGuest) {
            ConferencesHandler conferencesHandler = MiroidApplication.getInstance().getConferencesHandler();
            // Dials only when no conference is connected, or when call escalation allows adding a
            // party to the running one; the dial string serves as both name and address.
            if ((!conferencesHandler.isConferenceConnected() || conferencesHandler.isCallEscalationEnabled()))
                conferencesHandler.addPartecipant(dialString, dialString);
        }
    }

    public boolean isForeground() {
        return isForeground_;
    }

    /**
     * Returns true only for the clear-history item, so a caller can pass any other item on; the
     * history is deleted only when the user confirms, and the negative button just dismisses the
     * dialog.
     */
    public boolean handleMenuClearHistory(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.menu_history_clear) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.dialog_clear_history_confirmation_message));
            builder.setPositiveButton(this.getString(R.string.dialog_clear_history_confirmation_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler_.deleteHistory();
                    }
                }
            );
            builder.setNegativeButton(this.getString(R.string.dialog_clear_history_confirmation_cancel), null);

            AlertDialog dlg = builder.create();
            dlg.show();
            result = true;
        }

        return result;
    }

    // We show a context menu with the touch and hold event.
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, final long id) {
        // Guests get a menu with only Delete, while other entries get Call, Copy, Add to contacts
        // and Delete, all titled with the dial string.
        JSONObject entry = handler_.getEntry((int)id);

        boolean isGuest = entry.optBoolean("is_guest", false);
        final String dialString = entry.optString("remote_party", "");

        // Prepare menu
        final MenuListAdapter listAdapter = new MenuListAdapter(this);
        if (!isGuest) {
            listAdapter.add(listAdapter.new MenuItemListAdapter(this.getString(R.string.dialog_longclick_history_call), true));
            listAdapter.add(listAdapter.new MenuItemListAdapter(this.getString(R.string.dialog_longclick_history_copy), true));
            listAdapter.add(listAdapter.new MenuItemListAdapter(this.getString(R.string.dialog_longclick_history_addtocontacts), true));
        }
        listAdapter.add(listAdapter.new MenuItemListAdapter(this.getString(R.string.dialog_longclick_history_delete), true));

        // Show menu
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialString);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The chosen row is matched by comparing its label with each string resource, so
                // the four labels must differ from one another for the right action to run.
                MenuListAdapter.MenuItemListAdapter menuItem = (MenuListAdapter.MenuItemListAdapter)listAdapter.getItem(item);
                if (menuItem.name.equals(HistoryActivity.this.getString(R.string.dialog_longclick_history_call))) {
                    if (dialString.length() > 0) {
                        ConferencesHandler conferencesHandler = MiroidApplication.getInstance().getConferencesHandler();
                        conferencesHandler.addPartecipant(dialString, dialString);
                    }
                }
                else if (menuItem.name.equals(HistoryActivity.this.getString(R.string.dialog_longclick_history_copy))) {
                    ClipboardManager clipboard = (ClipboardManager)HistoryActivity.this.getSystemService(
                        Context.CLIPBOARD_SERVICE);
                    clipboard.setText(dialString);
                }
                else if (menuItem.name.equals(HistoryActivity.this.getString(R.string.dialog_longclick_history_addtocontacts))) {
                    try {
                        Intent intent = new Intent(HistoryActivity.this,
                            EditContactActivity.class);
                        JSONObject contact = new JSONObject();
                        // The new contact is prefilled with the dial string as both name and SIP
                        // id and passed as JSON text in the "contact" extra.
                        contact.put("name", dialString);
                        contact.put("sip_id", dialString);
                        intent.putExtra("contact", contact.toString());
                        startActivity(intent);
                    }
                    catch (JSONException ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }
                }
                else if (menuItem.name.equals(HistoryActivity.this.getString(R.string.dialog_longclick_history_delete))) {
                    // Uses the id captured when the menu opened, so the entry that was
                    // long-pressed is the one deleted.
                    handler_.deleteHistoryEntry((int)id);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // Returning true consumes the long press, so onListItemClick does not also dial.
        return true;
    }

    public void onResponse(String command, int seqNum, JSONObject jsonResult,
        String rawResponse) {
        // While a search runs, a response with a missing or empty "history" array shows the
        // search's empty message, and a non-empty one leaves the text unchanged. Outside a search,
        // any getHistory response blanks the text. Other commands are ignored.
        if (handler_.isSearchInprogress() && command.equals("getHistory")) {
            JSONArray history = jsonResult.optJSONArray("history");

            if (history == null || history.length() == 0)
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        emptyText_.setText(String.format(getString(R.string.history_empty_search),
                            handler_.getLastSearchString()));
                    }
                });
        }
        else if (command.equals("getHistory")) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    emptyText_.setText("");
                }
            });
        }
    }
}
