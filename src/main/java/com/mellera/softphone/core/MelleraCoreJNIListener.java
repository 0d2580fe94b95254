/*
 * Stands between the native core and one listener. The constructor creates a native counterpart
 * whose handle getPtrToNative returns. Each event or response is posted to the main looper, so the
 * wrapped listener always runs on the UI thread. The core argument is not kept.
 */
package com.mellera.softphone.core;

import android.os.Handler;
import android.os.Looper;

import com.mellera.softphone.sdk.MelleraCoreSDKListener;

/**
 * The native core's handle on one listener. The core calls onEvent and onResponse from its own
 * thread; both are handed on to the listener on the main thread, in the order they came.
 */
public class MelleraCoreJNIListener implements MelleraCoreSDKListener {

    private MelleraCoreSDKListener listener_;
    private Handler mainThreadHandler_ = new Handler(Looper.getMainLooper());
    /**
     * Handle from native_create, fixed for this object's lifetime.
     */
    private long ptrToNative_;

    public MelleraCoreJNIListener(MelleraCoreJNI core, MelleraCoreSDKListener listener) {
        listener_ = listener;
        ptrToNative_ = native_create();
    }

    public long getPtrToNative() {
        return ptrToNative_;
    }

    @Override
    public void onEvent(final String event, final String jsonEvent) {
        // event and jsonEvent are final so the posted Runnable can capture them; the listener sees
        // them only when the main thread runs it.
        mainThreadHandler_.post(new Runnable() {
            @Override
            public void run() {
                listener_.onEvent(event, jsonEvent);
            }
        });
    }

    @Override
    public void onResponse(final String command, final String jsonResponse) {
        mainThreadHandler_.post(new Runnable() {
            @Override
            public void run() {
                listener_.onResponse(command, jsonResponse);
            }
        });
    }

    //NATIVE METHODS
    private native long native_create();
}
