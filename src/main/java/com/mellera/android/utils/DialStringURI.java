/*
 * Parses a dial string URI into called party (user info), server (host), dialing options and
 * scheme, all in the constructor; the getters then only return the stored results. Each field
 * falls back to an empty string instead of null. The object is valid only when both party and
 * server are non-empty.
 */
package com.mellera.android.utils;

import android.net.Uri;

public class DialStringURI {
    protected String calledParty_ = "";
    protected String calledServer_ = "";
    protected String dialingOptions_ = "";
    protected String scheme_ = "";

    protected boolean isValid_ = false;

    public DialStringURI(String str) {
        if (null == str) str = "";

        if (str.length() > 0) {
            Uri uri = Uri.parse(str);

            if (null != uri) {
                calledParty_ = uri.getUserInfo();
                if (null == calledParty_) calledParty_ = "";
                calledParty_ = calledParty_.trim();

                calledServer_ = uri.getHost();
                if (null == calledServer_) calledServer_ = "";
                calledServer_ = calledServer_.trim();

                // Everything after the first ';' in the host becomes the dialing options, and the
                // server keeps the part before it; for example host "srv; x=1" gives server "srv"
                // and options "x=1".
                if (true == calledServer_.contains(";")) {
                    int breakPos = calledServer_.indexOf(";");
                    String options = "";
                    if (calledServer_.length() > breakPos) {
                        options = calledServer_.substring(breakPos + 1).trim();
                    }
                    dialingOptions_ = options;
                    calledServer_ = calledServer_.substring(0, breakPos).trim();
                }

                scheme_ = uri.getScheme();
                if (null == scheme_) scheme_ = "";
            }
        }

        // The scheme and options do not affect validity; an empty or null input stays invalid.
        if ((calledParty_.length() > 0) && (calledServer_.length() > 0)) {
            isValid_ = true;
        }
    }

    public String getCalledParty() {
        return calledParty_;
    }

    public String getCalledServer() {
        return calledServer_;
    }

    public String getDialingOptions() {
        return dialingOptions_;
    }

    public String getScheme() {
        return scheme_;
    }

    public boolean isValid() {
        return isValid_;
    }
}
