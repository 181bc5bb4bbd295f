// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.Tracker). send()
// logs the hit with the current screen name; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GATracker(stand-in)";

    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "tracker 0x" + Integer.toHexString(configResId) + " screen=" + screenName + " hit=" + params);
    }
}
