/*
 * Java side of the native softphone core, reachable through getInstance. startNativeInitialization
 * moves UNINITALIZED to INITIALIZING, loads the library and calls native_initialize, and a load
 * failure ends in ERROR. onInitializedNative then stores the native pointer and sets INITIALIZED,
 * and start sets RUNNING and runs native_start on a new thread. processCommand forwards JSON only
 * in INITIALIZED or RUNNING. Listeners are wrapped in MelleraCoreJNIListener and registered by
 * pointer, and the class also holds the current video activity that the UI runnables read.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import java.util.HashMap;
import java.util.Map;

public class MelleraCoreJNI implements MelleraCoreSDK {
    public enum CoreJNIState {
        UNINITALIZED, INITIALIZING, INITIALIZED, RUNNING, ERROR
    }

    /**
     * Public and mutable; processCommand warns only when a native call takes strictly longer than
     * this many milliseconds.
     */
    public static int THRESHOLD_HANDLE_TIMEOUT_MILLIS_LOG_WARN = 1000;
    
    /**
     * Returns the most recently constructed instance, or null before any constructor has run.
     */
    public static MelleraCoreJNI getInstance(){
        return singleton_;
    }
    
    private static MelleraCoreJNI singleton_;
    
    private static String TAG = "MelleraCoreJNI";

    private PowerManager.WakeLock cpuWakeLock_;
    private CoreJNIState state_;
    private MelleraCoreSDKListener listener_;

    private VideoActivity videoActivity_ = null;
    /**
     * Keyed by the caller's listener, so unregisterListener can find the wrapper and its native
     * pointer.
     */
    private Map<MelleraCoreSDKListener, MelleraCoreJNIListener> jniListeners_ = new HashMap<MelleraCoreSDKListener, MelleraCoreJNIListener>();
    private Application androidApp_ = null;
    /**
     * Zero until onInitializedNative stores it; every native call except native_initialize passes
     * it.
     */
    private long ptrToNativeSide_;

    /**
     * Each construction replaces the instance that getInstance returns and takes a partial wake
     * lock at once, which only finalize releases.
     */
    public MelleraCoreJNI(Application androidApp){
        MelleraCoreJNI.singleton_ = this;
        this.state_ = CoreJNIState.UNINITALIZED;
        this.androidApp_ = androidApp;

        PowerManager pm = (PowerManager) androidApp_.getSystemService(Context.POWER_SERVICE);
        cpuWakeLock_ = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        cpuWakeLock_.acquire();
    }

    @Override
    protected void finalize() throws Throwable {
        // The finally block makes the wake-lock release and super.finalize run even when
        // native_uninitialize throws.
        try {
            native_uninitialize(ptrToNativeSide_);
        }finally{
            if(cpuWakeLock_.isHeld()){
                cpuWakeLock_.release();
            }
            super.finalize();    
        }
    }

    public synchronized void processCommand(String jsonCommand){

        // Three states are refused, leaving INITIALIZED and RUNNING, so commands are accepted
        // before start too; a refused command is logged with the state and dropped.
        if (state_ != CoreJNIState.INITIALIZING &&
                state_ != CoreJNIState.UNINITALIZED &&
                state_ != CoreJNIState.ERROR) {

            long initialTime = System.currentTimeMillis();
            native_processCommand(ptrToNativeSide_, jsonCommand);
            long delay = System.currentTimeMillis() - initialTime;
            if(delay > THRESHOLD_HANDLE_TIMEOUT_MILLIS_LOG_WARN){
                Log.w(TAG, "Native core required " + delay + " ms to process command [" + jsonCommand + "].");
            }

        } else {
            Log.e(TAG, "Cannot process command [" + jsonCommand + "] because MelleraCoreJNI is not ready. Currente state [" + state_ + "].");
        }
    }

    /**
     * Returns the native registration result, which LineHandler keeps as its appID.
     */
    public synchronized int registerListener(MelleraCoreSDKListener listener){
        MelleraCoreJNIListener melleraCoreJNIListener =  new MelleraCoreJNIListener(this, listener);
        jniListeners_.put(listener, melleraCoreJNIListener);
        return native_registerListener(ptrToNativeSide_, melleraCoreJNIListener.getPtrToNative());
    }

    /**
     * Shows the in-call screen on its own, over the application; with showCallMenu its options
     * menu opens once it is shown.
     */
    public synchronized void showInCallActivity(boolean showCallMenu) {
        Intent intent = new Intent(androidApp_, InCallActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
        // context, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(InCallActivity.EXTRA_SHOW_CALL_MENU, showCallMenu);
        androidApp_.startActivity(intent);
    }

    /**
     * The call is over: an in-call activity shown on its own finishes, one that is a tab's content
     * stays.
     */
    public synchronized void finishInCallActivity() {
        // The finish is posted with the activity captured now, so a later change of videoActivity_
        // does not redirect it.
        if (videoActivity_ instanceof InCallActivity && ((InCallActivity) videoActivity_).getParent() == null) {
            ApplicationHandler.runOnMainThread(new FinishActivityRunnable(this, (InCallActivity) videoActivity_));
        }
    }

    public synchronized VideoActivity getVideoActivity() {
        return videoActivity_;
    }

    public synchronized void addInCallActivity(InCallActivity activity) {
        videoActivity_ = activity;
    }

    /**
     * Only the activity currently held is cleared, so a newer one stays.
     */
    public synchronized void removeInCallActivity(InCallActivity activity) {
        if (videoActivity_ == activity) {
            videoActivity_ = null;
        }
    }

    /**
     * The state check and change run under the lock, while the thread is started outside it. A
     * second call sees RUNNING and returns true without starting another thread, and any state
     * other than INITIALIZED or RUNNING returns false.
     */
    public boolean start(){
        synchronized (this) {
            if (state_ == CoreJNIState.RUNNING) {
                return true;
            }
            if (state_ == CoreJNIState.INITIALIZED) {
                state_ = CoreJNIState.RUNNING;
            } else {
                Log.e(TAG, "Current status [" + state_ + "] don't allow start invokation.");
                return false;
            }
        }

        // Run the native core on its own thread.
        Thread coreThread = new Thread(new Runnable() {
            @Override
            public void run() {
                native_start(ptrToNativeSide_);
            }
        });
        coreThread.start();
        return true;
    }

    /**
     * Returns true once the library is loaded and native_initialize has returned, with the state
     * still INITIALIZING until onInitializedNative runs. It returns false on a second call, or on
     * a load failure, which leaves ERROR.
     */
    public boolean startNativeInitialization(){
        boolean needsInitialization = false;
        synchronized (this) {
            needsInitialization = (state_ == CoreJNIState.UNINITALIZED);
        }
        if (needsInitialization) {
            synchronized (this) {
                state_ = CoreJNIState.INITIALIZING;
            }

            try {
                System.loadLibrary("miroid-native");
                native_initialize(this.androidApp_);
            } catch(UnsatisfiedLinkError e) {
                Log.e(TAG, "Load library failed, UnsatisfiedLinkError: " + e.getMessage());
                state_ = CoreJNIState.ERROR;
                return false;
            } catch(SecurityException e) {
                Log.e(TAG, "Load library failed, SecurityException: " + e.getMessage());
                state_ = CoreJNIState.ERROR;
                return false;
            }
            return true;
        }
        return false;
    }

    public void stop() {
        Log.e(TAG, "Stop method not implemented.");
    }

    /**
     * A listener that was never registered, or was already removed, is ignored.
     */
    public synchronized void unregisterListener(MelleraCoreSDKListener listener) {
        MelleraCoreJNIListener melleraCoreJNIListener =  jniListeners_.remove(listener);
        if (melleraCoreJNIListener != null)
            native_unregisterListener(ptrToNativeSide_, melleraCoreJNIListener.getPtrToNative());
    }

    /**
     * The pointer is written before the state change inside the lock, so a thread that reads
     * INITIALIZED under the lock also sees the pointer.
     */
    private void onInitializedNative(long ptrToNativePtr) {
        this.ptrToNativeSide_ = ptrToNativePtr;
        synchronized(this){
            state_ = CoreJNIState.INITIALIZED;
        }
    }
    
    //NATIVE METHODS
    private native void native_initialize(Application application);
    private native void native_uninitialize(long ptrToNativePtr);
    private native void native_processCommand(long ptrToNativePtr, String jsonCommand);
    private native int native_registerListener(long ptrToNativePtr, long ptrToMelleraCoreJNIListener);
    private native void native_start(long ptrToNativePtr);
    private native void native_unregisterListener(long ptrToNativePtr, long ptrToMelleraCoreJNIListener);
    
}
