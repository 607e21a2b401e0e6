package com.alipay.iot.sdk.utils;

import android.util.Log;

/**
 * The SDK's internal log, written to the Android log. With arguments, msg is a format string for
 * String.format; without, it is logged as is.
 */
public class AlipayIoTLogger {
    private static final String TAG = AlipayIoTLogger.class.getSimpleName();

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return msg;
        }
        return String.format(msg, args);
    }
}
