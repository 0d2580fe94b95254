/*
 * Posted by LineHandler on STATE_DISCONNECTED: hides the current video activity's H239 button and
 * tells its video layout the call is closing; nothing runs without an activity, and the layout
 * step is skipped without a layout.
 */
package com.mellera.softphone.core;

class CallClosingRunnable implements Runnable {
    final LineHandler lineHandler;

    CallClosingRunnable(LineHandler lineHandler) {
        this.lineHandler = lineHandler;
    }

    @Override
    public void run() {

        VideoActivity videoActivity = MelleraCoreJNI.getInstance().getVideoActivity();
        if(videoActivity != null) {
            videoActivity.setH239ButtonVisible(false);
            VideoLayout videoLayout = videoActivity.getVideoLayout();
            if (videoLayout != null) {
                videoLayout.callIsClosingNotification();
            }
        }

    }
}
