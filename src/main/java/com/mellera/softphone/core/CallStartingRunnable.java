/*
 * Posted by LineHandler on STATE_INCOMING and STATE_DIALTONE to tell the current video activity's
 * layout that a call is starting; a missing activity or layout is skipped.
 */
package com.mellera.softphone.core;

class CallStartingRunnable implements Runnable {
    final LineHandler lineHandler;

    CallStartingRunnable(LineHandler lineHandler) {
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
