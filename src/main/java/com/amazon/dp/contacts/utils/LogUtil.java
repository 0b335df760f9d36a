/*
 * Writes debug-priority log lines, appending a throwable's stack trace when there is one, but only
 * on builds whose type is not user; both public overloads pass through the DBG check before
 * reaching the private printer.
 */
package com.amazon.dp.contacts.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * LogUtil logs debug messages on non-user builds only.
 */
public class LogUtil {
    // Log only on eng and userdebug builds.
    private static final boolean DBG = !"user".equalsIgnoreCase(Build.TYPE);

    public static void logd(final String tag, final String message) {
        logd(tag, message, null);
    }

    public static void logd(final String tag, final String message, final Throwable er) {
        if (DBG) {
            print_log(Log.DEBUG, tag, message, er);
        }
    }

    private static void print_log(final int priority, String tag,
                                  String message, final Throwable er) {
        final String line = Log.getStackTraceString(er);
        // When the trace string is empty, as for a null throwable, the message is logged unchanged
        // with no trailing newline.
        if (!TextUtils.isEmpty(line)) {
            message = message + "\n" + line;
        }
        Log.println(priority, tag, message);
    }
}
