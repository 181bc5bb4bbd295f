/*
 * Small display helpers: thousands separators, truncation, mm:ss formatting and phone-number
 * masking.
 */
package rc.letshow.util;

import android.text.TextUtils;

public class StringUtils {
    public static String joinBycomma(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        // Groups digits in threes from the right by reversing, chunking from the left and
        // reversing back. For example, "1234567" reverses to "7654321" and chunks to "765,432,1,".
        // With the trailing comma cut, it reverses back to "1,234,567".
        String strReverse = new StringBuffer(str).reverse().toString();
        int length = str.length();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; ) {
            int end = i + 3;
            if (end >= length) {
                end = length;
            }
            buffer.append(strReverse.substring(i, end)).append(",");
            i = end;
        }
        String result = buffer.toString().substring(0, buffer.length() - 1);

        return new StringBuffer(result).reverse().toString();
    }

    public static String subNickName(String str, int len) {
        if (TextUtils.isEmpty(str)) {
            str = "";
        } else {
            // Keeps only the text before the first '@', then cuts it to at most len characters, so
            // "abcdef@x" with len 4 gives "abcd".
            if (str.contains("@")) {
                str = str.substring(0, str.indexOf("@"));
            }
            int realLen = str.length();
            if (realLen >= len) {
                str = str.substring(0, len);
            }
        }

        return str;
    }

    public static String subString(String str, int len) {
        if (TextUtils.isEmpty(str)) {
            str = "";
        } else {
            int realLen = str.length();
            if (realLen >= len) {
                str = str.substring(0, len);
            }
        }

        return str;
    }

    public static String formatTime(long time) {
        String timeFormat;

        if (time <= 0) {
            timeFormat = "00:00";
        } else {
            // time is in seconds: 125 gives 02:05. Minutes are not capped at 59, so 3725 gives
            // 62:05.
            long minute = time / 60;
            long second = time % 60;
            String minuteStr = minute >= 10 ? String.valueOf(minute) : "0" + minute;
            String secondStr = second >= 10 ? String.valueOf(second) : "0"
                    + second;
            timeFormat = minuteStr + ":" + secondStr;
        }

        return timeFormat;
    }

    public static String formatMobile(String mobile) {
        // Needs at least 11 characters and keeps characters 0 to 2 and 7 to 9 around four stars,
        // so "abcdefghijk" becomes "abc****hij". Shorter input gives eleven stars.
        return (mobile.length() > 10) ? mobile.substring(0, 3) + "****" + mobile.substring(7, 10) : "***********";
    }
}
