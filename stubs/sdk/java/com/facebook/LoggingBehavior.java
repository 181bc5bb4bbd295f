// Stand-in for the Facebook Android SDK 4.x (com.facebook.LoggingBehavior): the one behaviour the
// app turns on.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
