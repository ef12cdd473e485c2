/*
 * Thin wrappers over android.util.Log. Calls without a tag use the fixed app tag, log and
 * logTagged forward to the debug calls, and error logs the throwable under the app tag.
 */
package com.lordavia.common.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    private static final String TAG = "MagicVideoMaker";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void log(String msg) {
        d(msg);
    }

    public static void logTagged(String tag, String msg) {
        d(tag, msg);
    }

    public static void error(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }
}
