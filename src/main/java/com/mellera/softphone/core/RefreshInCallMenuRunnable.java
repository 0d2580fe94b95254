/*
 * Posted by LineHandler after mute, privacy-mode, data-channel and H239-stream events to refresh
 * the current video activity's in-call menu; it is skipped when no activity is held.
 */
package com.mellera.softphone.core;

class RefreshInCallMenuRunnable implements Runnable {
    final LineHandler lineHandler;

    RefreshInCallMenuRunnable(LineHandler lineHandler) {
        this.lineHandler = lineHandler;
    }

    @Override
    public void run() {
        VideoActivity videoActivity = MelleraCoreJNI.getInstance().getVideoActivity();
        if(videoActivity != null){
            videoActivity.refreshInCallMenu(true);
        }
    }
}
