// Stand-in for the OneSignal push SDK: records its settings and does nothing else.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    /** The settings of the last init(). */
    public static Builder settings;

    public static Builder startInit(Context context) { return new Builder(); }
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public static class Builder {
        public OSInFocusDisplayOption inFocusDisplaying;
        public boolean unsubscribeWhenDisabled;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplaying = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        public void init() { settings = this; }
    }
}
