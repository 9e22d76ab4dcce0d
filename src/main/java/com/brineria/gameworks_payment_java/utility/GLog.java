package com.brineria.gameworks_payment_java.utility;

import android.util.Log;

/**
 * Writes the library's messages to Android's log under one tag.
 */
public class GLog {
    private static final String TAG = "GLog";

    public static void Log(String msg) {
        Log.i(TAG, msg);
    }

    public static void LogWarning(String msg) {
        Log.w(TAG, msg);
    }
}
