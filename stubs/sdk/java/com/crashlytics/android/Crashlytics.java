// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, the Fabric kit). No crash report
// is sent anywhere: the user identifier it is given is kept and logged.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics(stand-in)";

    private static String userIdentifier;

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "setUserIdentifier " + identifier);
    }
}
