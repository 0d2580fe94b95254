/*
 * Finishes the one in-call activity it was given; MelleraCoreJNI.finishInCallActivity posts it
 * only for an activity shown on its own.
 */
package com.mellera.softphone.core;

class FinishActivityRunnable implements Runnable {
    final MelleraCoreJNI melleraCoreJNI;
    final InCallActivity activity;
    FinishActivityRunnable(MelleraCoreJNI melleraCoreJNI, InCallActivity activity){
        this.melleraCoreJNI = melleraCoreJNI;
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.finish();
    }
}
