/*
 * Drives one numbered call line of the native core. The constructor creates a WiFi lock, registers
 * the handler as a core listener and keeps the returned id. Each public action builds a JSON
 * command and sends it through processCommand, which adds that id, a sequence number and
 * broadcast=false. The core's events come back in onEvent, which updates the line status and the
 * mute, privacy, H239 and data-channel flags, takes the WiFi lock when a call starts and drops it
 * when the call ends, and posts UI runnables through ApplicationHandler.runOnMainThread. Getters
 * expose that state, and command responses are not used.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LineHandler implements MelleraCoreSDKListener {

    /**
     * Set only by callNotification events in onEvent; FREE is both the start value and the value
     * after STATE_TERMINATED, while DISCONNECTED lasts until termination or a new call.
     */
    public static enum LineStatus {
        FREE, DIALTONE, INCOMING, REMOTE_RINGING, EARLYMEDIA, CONNECTED, DISCONNECTED
    }

    private final static String TAG = "MelleraSDK.LineHandler";
    /**
     * Id returned by the core's registerListener in the constructor; processCommand stamps it into
     * every command as appID.
     */
    private int appID_;
    private MelleraCoreSDK core_;
    private LineStatus lineStatus_         = LineStatus.FREE;
    private boolean incoming_              = false;
    private boolean isMicMuted_            = false;
    private boolean isPrivacyModeOn_       = false;
    private boolean inCallRequestedPrivacyModeOn_ = false;
    private int lineNum_;
    private boolean hasDataChannelOut_     = false;
    /**
     * Next sequence number; it starts at 0 and is post-incremented under processCommand's lock, so
     * the first command gets seqN 0 and the next gets 1, and past Integer.MAX_VALUE it wraps to
     * negative.
     */
    private int seqNum_;
    private WifiManager wifiManager_;
    /**
     * Taken when a call is incoming or at dialtone, and released at STATE_DISCONNECTED or
     * STATE_TERMINATED.
     */
    private WifiManager.WifiLock wifiLock_;
    /**
     * True between VIDEO_H239_RX and either VIDEO_H239_RX_END or STATE_TERMINATED; cleanCallInfo
     * does not clear it.
     */
    private boolean isReceivingH239_ = false;

    public LineHandler(Application androidApp, MelleraCoreSDK core, int lineNum) {
        this.core_ = core;
        this.lineNum_ = lineNum;

        wifiManager_ = (WifiManager)androidApp.getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL_HIGH_PERF exists from API 12 (HONEYCOMB_MR1); older systems fall back to
        // WIFI_MODE_FULL.
        int wifiLockType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
        wifiLock_ = wifiManager_.createWifiLock(wifiLockType, TAG);

        // Registration comes last, so the WiFi manager and lock that onEvent uses exist before the
        // core knows the handler.
        appID_ = this.core_.registerListener(this);
    }

    /**
     * Resets per-call flags at the start of a new call, from the STATE_INCOMING and STATE_DIALTONE
     * branches; those callers set incoming_ right after, so they must call this first.
     */
    private void cleanCallInfo(){
        hasDataChannelOut_ = false;
        incoming_ = false;
        // The bridge is fetched now and captured; its H239 receive cleanup is posted through
        // runOnMainThread rather than run on the calling thread, and is skipped when no bridge
        // exists.
        VideoComposerBridge videoComposerBridge = VideoComposerBridge.getInstance();
        if(videoComposerBridge != null) {
            ApplicationHandler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                        videoComposerBridge.cleanH239Rx();
                }
            });
        }
    }

    /**
     * Sends answerCall with this line's lineNum; the sequence number that processCommand returns
     * is dropped, and a JSON error is only logged.
     */
    public void answerCall(){
        // Process on JSON command
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "answerCall");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    /**
     * With busy, the params carry reason "busy"; otherwise they hold only lineNum.
     */
    public void dropCall(boolean busy){
        // Process the JSON command
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "dropCall");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            if(busy){
                jsonParams.put("reason", "busy");
            }
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    public boolean getH239Rx(){
        return isReceivingH239_;
    }

    public int getLineNum(){
        return lineNum_;
    }

    /**
     * Unlike the line commands, params is an empty object and no lineNum is sent.
     */
    public void getSoftphoneInfo(){
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "getSoftphoneInfo");
            JSONObject jsonParams = new JSONObject();
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    public LineStatus getStatus(){
        return lineStatus_;
    }

    public boolean hasDataChannelOut(){
        return hasDataChannelOut_;
    }

    /**
     * Only FREE counts: a line in DISCONNECTED stays busy until STATE_TERMINATED sets FREE.
     */
    public boolean isFree(){
        return (lineStatus_ == LineStatus.FREE);
    }

    public boolean isInCallRequestedPrivacyModeOn(){
        return inCallRequestedPrivacyModeOn_;
    }

    public boolean isIncoming(){
        return incoming_;
    }

    public boolean isMicMuted(){
        return isMicMuted_;
    }

    public boolean isPrivacyModeOn(){
        return isPrivacyModeOn_;
    }

    /**
     * Dispatches on eventName. Every event must carry a details object, because getJSONObject
     * throws otherwise and the event is then only logged. Event names that match no branch are
     * parsed and then ignored.
     */
    @Override
    public void onEvent(String eventName, String eventJSON) {
        // Process event
        try {
            JSONObject jsonEvent = new JSONObject(eventJSON);
            JSONObject jsonDetails = jsonEvent.getJSONObject("details");
            // The notification carries the core's mute state; setMicMuted only asks for a change,
            // and this branch is where isMicMuted_ follows it.
            if(eventName.equals("micMutedNotification")){
                // Get the new state for the microphone
                isMicMuted_ = jsonDetails.getBoolean("micMuted");
                ApplicationHandler.runOnMainThread(new RefreshInCallMenuRunnable(this));
            } else if(eventName.equals("cameraPrivacyModeNotification")) {
                // Get the new state for the camera privacy mode
                isPrivacyModeOn_ = jsonDetails.getBoolean("privacyMode");

                // The posted runnable reads isPrivacyModeOn_ when it runs, not now, so if another
                // notification lands first the bridge gets the newer value; the menu refresh below
                // is posted either way.
                VideoComposerBridge tmpBridge = VideoComposerBridge.getInstance();
                if(tmpBridge != null) {
                    ApplicationHandler.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            tmpBridge.setPrivacyMode(isPrivacyModeOn_);
                        }
                    });
                }
                ApplicationHandler.runOnMainThread(new RefreshInCallMenuRunnable(this));

            } else if(eventName.equals("callNotification")) {
                // A callNotification without a type throws here and changes nothing; a type that
                // matches no branch also changes nothing.
                String callState = jsonDetails.getString("type");
                if(callState.equals("STATE_INCOMING")){
                    // cleanCallInfo clears incoming_, so it must come before incoming_ is set to
                    // true.
                    cleanCallInfo();
                    incoming_ = true;
                    lineStatus_ = LineStatus.INCOMING;
                    ApplicationHandler.runOnMainThread(new CallStartingRunnable(this));

                    // A WifiLock counts acquisitions by default; the isHeld check keeps the count
                    // at one, so the single release at disconnect or termination frees it. No lock
                    // is taken when getConnectionInfo returns null.
                    if(wifiManager_.getConnectionInfo() != null) {
                        if( ! wifiLock_.isHeld()){
                            Log.i(TAG, "Acquired core WiFiLock");
                            wifiLock_.acquire();
                        }
                    }

                } else if(callState.equals("STATE_DIALTONE")){

                    // Same guarded acquire as for an incoming call, but here it comes before the
                    // call info is reset.
                    if(wifiManager_.getConnectionInfo() != null) {
                        if( ! wifiLock_.isHeld()){
                            Log.i(TAG, "Acquired core WiFiLock");
                            wifiLock_.acquire();
                        }
                    }
                    cleanCallInfo();
                    incoming_ = false;
                    lineStatus_ = LineStatus.DIALTONE;
                    ApplicationHandler.runOnMainThread(new CallStartingRunnable(this));

                } else if(callState.equals("STATE_REMOTE_RINGING")){
                    // Remote ringing changes only the status; no UI or bridge step runs.
                    lineStatus_ = LineStatus.REMOTE_RINGING;
                } else if(callState.equals("STATE_EARLYMEDIA")){
                    lineStatus_ = LineStatus.EARLYMEDIA;
                    ApplicationHandler.getApplicationHandler().getAudioHandler().syncAudio();

                    // Set the call layout if it is in a call
                    VideoComposerBridge tmpBridge = VideoComposerBridge.getInstance();
                    // Unlike the privacy-mode change, these bridge calls run directly on the
                    // calling thread and are skipped without a bridge; the notify runnable below
                    // is posted either way.
                    if(tmpBridge != null){
                        tmpBridge.setLocalVideoLayout(ApplicationHandler.getApplicationHandler().getCallLayoutConfiguration());
                        tmpBridge.setInCall(true);
                    }
                    // The call layout is set: a remembered PIP place goes back over it.
                    ApplicationHandler.runOnMainThread(new CallStartingNotifyRunnable(this));

                } else if(callState.equals("STATE_CONNECTED")){
                    // Repeats the EARLYMEDIA steps, so the call layout and in-call flag are set
                    // whether or not early media came first.
                    lineStatus_ = LineStatus.CONNECTED;
                    ApplicationHandler.getApplicationHandler().getAudioHandler().syncAudio();

                    // Set the call layout if it is in a call
                    VideoComposerBridge tmpBridge = VideoComposerBridge.getInstance();
                    if(tmpBridge != null){
                        tmpBridge.setLocalVideoLayout(ApplicationHandler.getApplicationHandler().getCallLayoutConfiguration());
                        tmpBridge.setInCall(true);
                    }
                    // The call layout is set: a remembered PIP place goes back over it.
                    ApplicationHandler.runOnMainThread(new CallStartingNotifyRunnable(this));

                } else if(callState.equals("STATE_DISCONNECTED")){

                    // Disconnect frees the WiFi lock and takes the bridge out of the call, but
                    // isReceivingH239_ and the other flags keep their values until termination or
                    // the next call.
                    if( wifiLock_.isHeld()){
                        Log.i(TAG, "Released core WiFiLock");
                        wifiLock_.release();
                    }
                    VideoComposerBridge tmpBridge = VideoComposerBridge.getInstance();
                    if(tmpBridge != null){
                        tmpBridge.setInCall(false);
                    }

                    lineStatus_ = LineStatus.DISCONNECTED;
                    ApplicationHandler.runOnMainThread(new CallClosingRunnable(this));

                } else if(callState.equals("STATE_TERMINATED")){

                    // The isHeld guard matters when disconnect has already released the lock,
                    // because releasing an unheld counted WifiLock throws.
                    if( wifiLock_.isHeld()){
                        Log.i(TAG, "Released core WiFiLock");
                        wifiLock_.release();
                    }
                    VideoComposerBridge tmpBridge = VideoComposerBridge.getInstance();
                    if(tmpBridge != null){
                        tmpBridge.setInCall(false);
                    }

                    //make sure the H239 reception flag is reset
                    isReceivingH239_ = false;
                    // Only this branch returns the line to FREE, which is what makes isFree true
                    // again.
                    lineStatus_ = LineStatus.FREE;


                    ApplicationHandler.getApplicationHandler().getAudioHandler().syncAudio();


                    // Make sure that at terminated the use of back camera is closed. It is enough with setting it to false
                    CapturerVideo_Camera.getInstance().useBackCamera(false);

                    // This only sends a command to turn privacy off; isPrivacyModeOn_ changes only
                    // when a cameraPrivacyModeNotification arrives.
                    if(isPrivacyModeOn()){
                        setCameraPrivacyMode(false);
                    }
                    // Closes the in-call screen only when it is shown on its own and not as a
                    // tab's content.
                    MelleraCoreJNI.getInstance().finishInCallActivity();

                } else if(callState.equals("VIDEO_H239_RX")) {
                    // The flag is set before the show runnable is posted, so getH239Rx already
                    // reads true when the button appears.
                    isReceivingH239_ = true;
                    ApplicationHandler.runOnMainThread(new H239ButtonShowRunnable(this));
                } else if(callState.equals("VIDEO_H239_RX_END")) {
                    isReceivingH239_ = false;
                    ApplicationHandler.runOnMainThread(new H239ButtonHideRunnable(this));
                }
                // A separate if, not another else-if: DATA_TX types match none of the branches
                // above, so only this block acts for them.
                if(callState.equals("DATA_TX")){
                    hasDataChannelOut_ = true;
                    ApplicationHandler.runOnMainThread(new RefreshInCallMenuRunnable(this));
                } else if(callState.equals("DATA_TX_END")){
                    hasDataChannelOut_ = false;
                    ApplicationHandler.runOnMainThread(new RefreshInCallMenuRunnable(this));
                }
            } else if (eventName.equals("h239StreamNotification")){
                // isH239Shown is read only when a bridge exists, so without a bridge a missing key
                // does not throw; the menu refresh is posted either way.
                VideoComposerBridge tmpBridge = VideoComposerBridge.getInstance();
                if(tmpBridge != null){
                    if  (jsonDetails.getBoolean("isH239Shown")){
                        tmpBridge.setH239Rendering(true);
                    } else {
                        tmpBridge.setH239Rendering(false);
                    }
                }
                ApplicationHandler.runOnMainThread(new RefreshInCallMenuRunnable(this));
            }
        } catch (JSONException e) {
            // Steps done before the failing read stay in place. For example, a
            // cameraPrivacyModeNotification whose details lack privacyMode throws before any state
            // changes, and the whole event JSON is logged.
            Log.e(TAG, "Error occurred when JSON event: [" + eventJSON + "], error: " + e.getMessage());
        }
    }

    /**
     * Command responses are not acted on; callers get only the sequence number that processCommand
     * returns.
     */
    @Override
    public void onResponse(String commandName, String responseJSON) {

    }


    /**
     * Synchronized, so each command gets a distinct sequence number and commands from one handler
     * reach the core one at a time, in that order. It adds appID, seqN and broadcast to the
     * caller's own object, and it returns the number even when a JSON error stopped the send.
     */
    public synchronized int processCommand(JSONObject jsonCommand){
        long initialTime = System.currentTimeMillis();

        int sequenceNumber = seqNum_++;
        try {
            jsonCommand.put("appID", appID_);
            jsonCommand.put("seqN", sequenceNumber);
            jsonCommand.put("broadcast", false);
            core_.processCommand(jsonCommand.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }

        long delay = System.currentTimeMillis() - initialTime;
        // Only a call strictly over 1000 ms is logged, so a call of exactly 1000 ms is not; the
        // whole command text goes into the warning.
        if(delay > 1000){
            Log.w(TAG, "Native core required " + delay + " ms to process command [" + jsonCommand.toString() + "].");
        }

        return sequenceNumber;
    }

    /**
     * The digits go as given, with no check on their content, and dtmfMode is always auto.
     */
    public void sendDTMF(String digits){
        // Process on JSON command
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "sendDTMF");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("dtmf", digits);
            jsonParams.put("dtmfMode", "auto");
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    /**
     * FECCAction.toString turns the action into the string that is sent, and active goes beside it
     * as a boolean.
     */
    public void sendFECC(FECCAction action, boolean active) {
        // Process on JSON command
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "sendFECC");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("action", FECCAction.toString(action));
            jsonParams.put("active", active);
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    /**
     * The hold state goes as onHold for this line; lineStatus_ is not changed here.
     */
    public void setCallOnHold(boolean onHold){
        // Process on JSON command
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "setCallOnHold");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("onHold", onHold);
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    /**
     * Privacy mode carries no lineNum, and isPrivacyModeOn_ is not changed here; it changes in
     * onEvent when the matching notification arrives.
     */
    public void setCameraPrivacyMode(boolean mode){
        // Process on JSON command
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "setCameraPrivacyMode");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("privacyMode", mode);
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    public void setInCallRequestedPrivacyModeOn(boolean inCallRequestedPrivacyModeOn){
        inCallRequestedPrivacyModeOn_ = inCallRequestedPrivacyModeOn;
    }

    /**
     * Sends showH239Stream with show for this line; the bridge's H239 rendering is switched later,
     * in onEvent's h239StreamNotification branch.
     */
    public void setIsH239ActiveMedium(boolean activeMedium) {
        // Process on JSON command
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "showH239Stream");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("show", activeMedium);
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    /**
     * Mute carries no lineNum; isMicMuted_ follows only when a micMutedNotification arrives.
     */
    public void setMicMuted(boolean mute){
        // Process on JSON command
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "setMicMuted");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("micMuted", mute);
            jsonCmd.put("params", jsonParams);
            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

}
