/*
 * Posted by LineHandler on VIDEO_H239_RX_END to hide the current video activity's H239 button; it
 * does nothing when no video activity is held.
 */
package com.mellera.softphone.core;

class H239ButtonHideRunnable implements Runnable {
    final LineHandler lineHandler;

    H239ButtonHideRunnable(LineHandler lineHandler) {
        this.lineHandler = lineHandler;
    }

    @Override
    public void run() {
        VideoActivity videoActivity = MelleraCoreJNI.getInstance().getVideoActivity();
        if (videoActivity != null) {
            videoActivity.setH239ButtonVisible(false);
        }
    }
}
