/*
 * Keeps the conference state reported by the core and turns it into UI updates, toasts and line
 * actions. onEvent records the active conference in currentConference_ and a pending incoming one
 * in incomingConference_, and pushes conference changes to the adapter on the main thread. The
 * user actions build JSON commands with command, params and appData and pass them to
 * app_.processCommand; a command is used only while a conference is tracked, and otherwise the
 * handler falls back to LineHandler calls. onResponse reads the resCode and the
 * appData.displayName from the reply to build its toast. Several methods share the two conference
 * fields under this object's monitor, and static helpers inspect a conference's participants
 * array.
 */
package com.mellera.miroid;

import android.util.Log;
import android.widget.Toast;

import com.mellera.miroid.ui.ConferencesAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferencesHandler implements CoreEventReceiver, CoreResponseReceiver {

    /**
     * Tag used by every Log call in this class.
     */
    private final String TAG = "Miroid.ConferencesHandler";

    private MiroidApplication app_;
    private LineHandler line_;
    /**
     * Built in the constructor with a reference back to this handler; onEvent changes it only
     * inside runOnMainThread.
     */
    private ConferencesAdapter adapter_ = null;
    /**
     * incomingConference_ is set when a self-participant search starts and cleared when it
     * completes or on a non-registered endpoint notification. currentConference_ is the last
     * conference reported with isActive true.
     */
    private JSONObject incomingConference_, currentConference_;

    public ConferencesHandler(MiroidApplication app, LineHandler line) {
        app_ = app;
        line_ = line;
        adapter_ = new ConferencesAdapter(this);
    }

    public ConferencesAdapter getAdapter() { return adapter_; }

    @Override
    public synchronized void onResponse(String command, final int seqNum, JSONObject jsonResult, String rawResponse) {

        try {
            if(command.equals("conferenceAddParticipant") || command.equals("conferenceRemoveParticipant")
                    || command.equals("conferenceMigrateFromActive") || command.equals("conferenceMergeWithActive")) {

                // The resCode of response is uniform for all commands above
                int resCode = jsonResult.getInt("resCode");

                // Stays empty on success, because it is appended only when resCode is not 1.
                String error = "";
                switch (resCode) {
                    case 1:
                        break;
                    case -3:
                        error = app_.getApplicationContext().getString(R.string.conferences_msg_error_multiparty_not_supported);
                        break;
                    case -7:
                        error = app_.getApplicationContext().getString(R.string.conferences_msg_error_multiparty_resources_full);
                        break;
                    case -8:
                        error = app_.getApplicationContext().getString(R.string.conferences_msg_error_already_joining_conference);
                        break;
                    default:
                        error = app_.getApplicationContext().getString(R.string.conferences_msg_error_invalid_request);
                        break;
                }

                // Stays null for a successful migrate or merge, so those replies raise no toast.
                String msg = null;

                if(command.equals("conferenceAddParticipant")) {
                    if(resCode == 1) {
                        msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_invite_ok);
                        // The video tab is opened only after a successful invite.
                        app_.showVideoTab();
                    } else {
                        msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_invite_failure);
                    }
                }
                else if(command.equals("conferenceRemoveParticipant")) {
                    if(resCode == 1) {
                        msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_kick_ok);
                    } else {
                        msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_kick_failure);
                    }
                }
                else if(command.equals("conferenceMigrateFromActive") || command.equals("conferenceMergeWithActive")) {
                    if(resCode != 1)
                        msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_join_failure);
                }

                if(msg != null) {
                    // Falls back to " ?? " when the raw reply has no appData, and to " -- " when
                    // appData has no displayName.
                    String displayName = " ?? ";
                    JSONObject response = new JSONObject(rawResponse);
                    if (response.has("appData")) {
                        displayName = response.getJSONObject("appData").optString("displayName", " -- ");
                    }
                    // A reply whose display name is contact:self produces no toast at all.
                    if (!displayName.equals("contact:self"))
                    {
                        msg = String.format(msg, displayName);

                        if (resCode != 1) {
                            msg += ", " + error + ". ("
                                    + app_.getApplicationContext().getString(R.string.conferences_msg_error_code)
                                    + " " + resCode + ")";
                        }

                        // The message is copied to a final local so the anonymous Runnable can
                        // capture it; the Toast itself is built inside runOnMainThread.
                        final String toastMessage = msg;
                        app_.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(app_.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        } catch(JSONException ex) {
            // A missing resCode or an unparsable rawResponse ends up here; it is logged at debug
            // level and swallowed, so no toast is shown.
            Log.d(TAG, "Error occurred JSON response, command=\"" + command + "\", result=" + jsonResult.toString() + ", error: " + ex.getMessage());
        }
    }

    @Override
    public synchronized void onEvent(String event, JSONObject jsonDetail, String raw) {

        String msg;

        try {
            if (event.equals("conferenceCreated") || event.equals("conferenceUpdated")) {
                final JSONObject conference = jsonDetail.getJSONObject("conference");

                app_.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter_.update(conference);
                    }
                });

                // If the update is for the tracked conference, it is kept only while it stays
                // active. Any active conference then becomes current. For example, with A current,
                // an update for A with isActive false clears it, and an update for B with isActive
                // true makes B current.
                if(currentConference_ != null && isSameConference(currentConference_, conference)) {
                    currentConference_ = conference.optBoolean("isActive", false) ? conference : null;
                }
                if(conference.optBoolean("isActive", false))
                    currentConference_ = conference;

            } else if (event.equals("conferenceDestroyed")) {
                final JSONObject conference = jsonDetail.getJSONObject("conference");

                app_.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter_.remove(conference);
                    }
                });

                // isSameConference returns false when currentConference_ is null, so no separate
                // null check is needed here.
                if(isSameConference(currentConference_, conference))
                    currentConference_ = null;

            }
            else if (event.equals("conferenceSelfParticipantSearching")) {

                JSONObject conference = jsonDetail.getJSONObject("conference");

                // A started/completed pair toggles the notification devices; any other type leaves
                // the state unchanged.
                if (jsonDetail.getString("type").equals("started")) {
                    incomingConference_ = conference;
                    app_.getNotificationDevicesHandler().start();
                }else if (jsonDetail.getString("type").equals("completed")) {
                    incomingConference_ = null;
                    app_.getNotificationDevicesHandler().stop();
                }
            }
            else if(event.equals("conferenceParticipantJoined") ||
                    event.equals("conferenceParticipantDidNotJoin") ||
                    event.equals("conferenceParticipantLeft")) {
                final JSONObject conference = jsonDetail.getJSONObject("conference");
                final JSONObject participant = jsonDetail.getJSONObject("participant");

                // If is not active, current suspended conference and self participant is not connected
                // will hide joins/left events
                if( isSameConference(conference, currentConference_) && isSelfInStatus(conference, "CONNECTED")) {

                    // Multiparty
                    if(!participant.optString("dialstring", "").equals("contact:self") &&
                            currentConference_.getJSONArray("participants").length() > 2) {

                        msg = null;
                        if(event.equals("conferenceParticipantJoined"))
                            msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_enter_ok);
                        else if(event.equals("conferenceParticipantDidNotJoin"))
                            msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_enter_failure);
                        else if(event.equals("conferenceParticipantLeft"))
                            msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_left);

                        // Default text used if no message string was chosen for the event.
                        String finalMsg = "UNHANDLED event: " + event;
                        if(msg != null)
                            finalMsg = String.format(msg, getDisplayNameFromParticipant(participant));

                        final String toastMessage = finalMsg;
                        app_.runOnMainThread(new Runnable() { public void run() {

                            Toast.makeText(app_.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();

                        } });
                    }
                }
            }

            // Any endpointNotification whose type is not STATUS_REGISTERED cancels a pending
            // incoming conference and stops the notification devices. A notification without a
            // type throws and is logged.
            if( event.equals("endpointNotification") && !jsonDetail.getString("type").equals("STATUS_REGISTERED")) {
                if(incomingConference_ != null) {
                    incomingConference_ = null;
                    app_.getNotificationDevicesHandler().stop();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "A JSONException is occurred, error: " + e.getMessage());
        }
    }

    /**
     * With a tracked conference, this sends conferenceAddParticipant with the conference id and
     * dial string. The display name goes in appData so onResponse can name the contact in its
     * toast. With no tracked conference it just places a call.
     */
    public synchronized void addPartecipant(String dialString, String displayName) {

        // When already (a) in conference or (b) in call
        if(currentConference_ != null) {
            try {
                JSONObject json = new JSONObject().put("command", "conferenceAddParticipant");

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("conferenceId", currentConference_.getString("id"));
                jsonParams.put("dialstring", dialString);

                json.put("params", jsonParams);

                JSONObject jsonAppData = new JSONObject();
                jsonAppData.put("displayName", displayName);
                json.put("appData", jsonAppData);

                app_.processCommand(json);

            } catch (JSONException ex) {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }

        } else {
            line_.makeCall(dialString, null, null);
        }
    }

    /**
     * Both arguments are ignored; the line is dropped with false.
     */
    public void dropConference(String conferenceID, JSONObject conference) {
        line_.dropCall(false);
    }

    /**
     * If the line is busy, the call is dropped and the new call is queued through postMakeCall;
     * otherwise it is placed directly. With no dialstring, optString yields "" in the first branch
     * and null in the second.
     */
    public void takeoverConference(String conferenceID, JSONObject conference) {

        if(!line_.isFree()) {
            line_.dropCall(false);
            line_.postMakeCall(conference.optString("dialstring"));
        } else {
            line_.makeCall(conference.optString("dialstring", null), null, null);
        }
    }

    /**
     * A participant without an id throws before anything is sent; the error is logged and no
     * command goes out. The display name travels in appData for the toast in onResponse.
     */
    public void kickParticipant(String conferenceID, JSONObject participant) {
        try {
            JSONObject json = new JSONObject().put("command", "conferenceRemoveParticipant");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("conferenceId", conferenceID);
            jsonParams.put("participantId", participant.getString("id"));

            json.put("params", jsonParams);

            JSONObject jsonAppData = new JSONObject();
            jsonAppData.put("displayName", getDisplayNameFromParticipant(participant));
            json.put("appData", jsonAppData);

            app_.processCommand(json);

        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }

    }

    /**
     * Sends conferenceMigrateFromActive for the incoming conference's id. onResponse reports it
     * only when it fails.
     */
    public void endPlusAnswer() {

        try {
            JSONObject json = new JSONObject().put("command", "conferenceMigrateFromActive");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("conferenceId", incomingConference_.getString("id"));

            json.put("params", jsonParams);

            app_.processCommand(json);

        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    /**
     * Merges the incoming conference into the active one only when both are tracked; otherwise the
     * line answers a normal call.
     */
    public synchronized void answer() {

        if(incomingConference_ != null && currentConference_ != null) {
            try {
                JSONObject json = new JSONObject().put("command", "conferenceMergeWithActive");

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("conferenceId", incomingConference_.getString("id"));
                json.put("params", jsonParams);

                app_.processCommand(json);

            } catch (JSONException ex) {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }

        } else {
            line_.answerCall();
        }
    }

    /**
     * With an incoming conference pending, the self participant on any device (onLocalDevice
     * false) is removed from it through kickParticipant. Otherwise the call is dropped with true.
     */
    public synchronized void drop() {
        // This the case when is drop with incoming conferences
        if(incomingConference_ != null) {
            JSONObject self = getSelfFromConference(incomingConference_, false);
            try {
                kickParticipant(incomingConference_.getString("id"), self );
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception: " + e.getMessage());
            }
        } else {
            line_.dropCall(true);
        }
    }

    public boolean isConferenceConnected() {
        return line_.getStatus() == LineHandler.LineStatus.CONNECTED;
    }

    /**
     * With conferencing enabled, the result is true if a conference is incoming or the line is
     * INCOMING. Without conferencing, only the line status counts.
     */
    public boolean isIncomingConference() {

        boolean result = true;

        if(app_.isConferencingEnabled()) {
            if(incomingConference_ == null && line_.getStatus() != LineHandler.LineStatus.INCOMING)
                result = false;
        }
        else {
            if(line_.getStatus() != LineHandler.LineStatus.INCOMING)
                result = false;
        }

        return result;
    }

    /**
     * Defaults to false when there is no current conference or the flag is absent.
     */
    public boolean canMigrate() {

        // Migration is allowed when the current conference has the
        // callEscalationEnabled attribute set to true
        return currentConference_ != null ?
               currentConference_.optBoolean("callEscalationEnabled", false) : false;
    }


    /**
     * Unlike canMigrate, this defaults to true, both when there is no current conference and when
     * the flag is absent.
     */
    public boolean isCallEscalationEnabled() {

        return currentConference_ != null ?
               currentConference_.optBoolean("callEscalationEnabled", true) : true;
    }



    /**
     * Returns an empty string when conferencing is enabled, and the line's last caller otherwise.
     */
    public String getConferenceName() {
        return app_.isConferencingEnabled() ? "" : line_.getLastCaller();
    }

    /**
     * Lists the display names of the incoming conference's participants, excluding any marked
     * isSelf. It returns null when nothing is incoming or the array is missing, and an empty list
     * when every participant is self.
     */
    public synchronized List<String> getParticipantNames() {

        if(incomingConference_ != null) {
            try {
                JSONArray participants = incomingConference_.getJSONArray("participants");

                List<String> list = new ArrayList<>();

                for (int i=0; i<participants.length(); i++) {
                    JSONObject part = participants.getJSONObject(i);
                    if(!part.optBoolean("isSelf", false))
                        list.add(getDisplayNameFromParticipant(part));
                }

                return list;

            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * The count includes the self participant. It is 0 when no conference is tracked or it has no
     * participants array.
     */
    public synchronized int getCurrentParticipantsCount() {
        if(currentConference_ != null) {
            try {
                JSONArray participants = currentConference_.getJSONArray("participants");
                return participants.length();
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * True if any participant has isLocalDevice set. A missing participants array gives false.
     */
    public static boolean isLocalDevicePresent(JSONObject conference) {

        try {
            JSONArray participants = conference.getJSONArray("participants");

            for(int x=0; x<participants.length(); ++x) {
                boolean isLocalDevice = participants.getJSONObject(x).optBoolean("isLocalDevice", false);
                if(isLocalDevice == true)
                    return true;
            }

        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * Finds self by the contact:self dial string, whereas getSelfFromConference uses the isSelf
     * flag.
     */
    public static boolean isSelfPresent(JSONObject conference) {

        try {
            JSONArray participants = conference.getJSONArray("participants");

            for(int x=0; x<participants.length(); ++x) {
                if( participants.getJSONObject(x).optString("dialstring", "").equals("contact:self") )
                    return true;
            }

        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * Requires both the contact:self dial string and an exact, case-sensitive status match on the
     * same participant.
     */
    public static boolean isSelfInStatus(JSONObject conference, String status) {

        try {
            JSONArray participants = conference.getJSONArray("participants");

            for(int x=0; x<participants.length(); ++x) {
                JSONObject part = participants.getJSONObject(x);

                if( part.optString("dialstring", "").equals("contact:self") &&
                    part.optString("status", "").equals(status) )
                    return true;
            }

        } catch (JSONException e) {
        }

        return false;
    }


    /**
     * Returns false when either argument is null or lacks an id, so two conferences without ids
     * never count as the same.
     */
    public static boolean isSameConference(JSONObject conf1, JSONObject conf2) {

        if(conf1 != null && conf2 != null ) {
            try {
                return conf1.getString("id").equals(conf2.getString("id"));
            } catch (JSONException e) {
            }
        }

        return false;
    }


    /**
     * Returns the first participant with isSelf in array order. When onLocalDevice is true, that
     * participant must also have isLocalDevice. Returns null if none matches or the array is
     * missing.
     */
    public static JSONObject getSelfFromConference(JSONObject conference, boolean onLocalDevice) {

        try {
            JSONArray participants = conference.getJSONArray("participants");
            JSONObject participant;

            for(int x=0; x<participants.length(); ++x) {
                participant = participants.getJSONObject(x);
                if(participant.optBoolean("isSelf", false))
                    if(!onLocalDevice || participant.optBoolean("isLocalDevice"))
                        return participant;
            }

        } catch (JSONException e) {
        }

        return null;
    }


    /**
     * Returns the text after the first "cssconfid=" up to the next ';' or the end of the string.
     * For example, "sip:a;cssconfid=42;x=1" gives "42", and a caller without the key gives null.
     */
    public static String getCSSConfId(String caller) {

        String confId = null;

        if(caller.contains("cssconfid=")) {
            int start = caller.indexOf("cssconfid=") + "cssconfid=".length();
            int end = caller.indexOf(";", start);

            if( end == -1)
                end = caller.length();

            confId = caller.substring(start, end);
        }

        return confId;
    }


    /**
     * Returns an empty string when both displayName and dialstring are missing or empty.
     */
    public static String getDisplayNameFromParticipant(JSONObject participant) {

        // Falls back to the dialstring when displayName is empty
        String displayName = participant.optString("displayName", "");
        String result;

        if(displayName.length() > 0) {
            result = displayName;
        } else {
            String dialstring = participant.optString("dialstring", "");
            result = dialstring.length() > 0 ? dialstring : "";
        }

        return result;
    }

}
