/*
 * Posted by LineHandler on STATE_EARLYMEDIA and STATE_CONNECTED, after the bridge gets the call
 * layout, to tell the current video layout a call is starting; a missing activity or layout is
 * skipped.
 */
package com.mellera.softphone.core;

class CallStartingNotifyRunnable implements Runnable {
    final LineHandler lineHandler;

    CallStartingNotifyRunnable(LineHandler lineHandler) {
        this.lineHandler = lineHandler;
    }

    @Override
    public void run() {
        VideoActivity videoActivity = MelleraCoreJNI.getInstance().getVideoActivity();
        if(videoActivity != null){
            VideoLayout videoLayout = videoActivity.getVideoLayout();
            if(videoLayout != null) {
                videoLayout.callIsStartingNotification();
            }
        }
    }
}
