package rc.letshow.common.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.fabric.sdk.android.Fabric;
import rc.letshow.AppCacheDir;

/**
 * printf-style logcat wrapper. c is for important lifecycle lines, l also writes to the log file
 * (AppCacheDir.getLogFilePath), s is for secret values and is kept out of the log.
 */
public class LogUtil {
    private static Fabric _fabric;
    private static PrintWriter _logFile;
    private static boolean _logFileDetached;

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (Exception e) {
            // Some callers pass a raw message as the format.
            return fmt;
        }
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void c(String tag, String fmt, Object... args) {
        String msg = format(fmt, args);
        Log.i(tag, msg);
        writeFile(tag, msg);
    }

    public static void l(String tag, String fmt, Object... args) {
        String msg = format(fmt, args);
        Log.d(tag, msg);
        writeFile(tag, msg);
    }

    /** A secret value: only its length reaches the log. */
    public static void s(String tag, String value) {
        Log.d(tag, "<secret, " + (value == null ? 0 : value.length()) + " chars>");
    }

    public static boolean canLogToFile() {
        return !_logFileDetached && AppCacheDir.getAppHome() != null;
    }

    public static void initCrashlytics(Fabric fabric) {
        _fabric = fabric;
    }

    /** Closes the log file; later lines go to logcat only. */
    public static synchronized void deatchLogFile() {
        _logFileDetached = true;
        if (_logFile != null) {
            _logFile.close();
            _logFile = null;
        }
    }

    private static synchronized void writeFile(String tag, String msg) {
        if (!canLogToFile()) {
            return;
        }
        try {
            if (_logFile == null) {
                _logFile = new PrintWriter(new FileWriter(AppCacheDir.getLogFilePath(), true), true);
            }
            _logFile.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + tag + ": " + msg);
        } catch (IOException e) {
            Log.w("LogUtil", "log file: " + e);
        }
    }
}
