/*
 * Writes error and info lines to android.util.Log. Each tag gets the "PaycoLogin." prefix, and
 * String.valueOf turns a null message into the text "null" instead of failing.
 */
package com.pridalio.android.paycologin.log;

import android.util.Log;

/**
 * SDK 로그. android.util.Log 로 남긴다.
 */
public class Logger {
    private static final String PREFIX = "PaycoLogin.";

    private Logger() {
    }

    public static void e(String tag, String message) {
        Log.e(PREFIX + tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(PREFIX + tag, String.valueOf(message), throwable);
    }

    public static void i(String tag, String message) {
        Log.i(PREFIX + tag, String.valueOf(message));
    }
}
