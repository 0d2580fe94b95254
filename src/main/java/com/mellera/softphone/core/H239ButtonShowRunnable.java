/*
 * Posted by LineHandler on VIDEO_H239_RX to show the current video activity's H239 button; it does
 * nothing when no video activity is held.
 */
package com.mellera.softphone.core;

class H239ButtonShowRunnable implements Runnable {
    final LineHandler lineHandler;

    H239ButtonShowRunnable(LineHandler lineHandler) {
        this.lineHandler = lineHandler;
    }

    @Override
    public void run() {
        VideoActivity videoActivity = MelleraCoreJNI.getInstance().getVideoActivity();
        if(videoActivity != null) {
            videoActivity.setH239ButtonVisible(true);
        }
    }
}
