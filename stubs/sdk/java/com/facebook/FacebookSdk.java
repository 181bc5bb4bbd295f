// Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookSdk). Nothing is sent to
// Facebook: it only keeps the application context and the logging behaviours it is given.
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {
    static final String TAG = "FacebookSdk(stand-in)";

    private static Context applicationContext;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.i(TAG, "sdkInitialize");
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
        Log.i(TAG, "addLoggingBehavior " + behavior);
    }

    /** The context given to sdkInitialize, or null before it. */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
