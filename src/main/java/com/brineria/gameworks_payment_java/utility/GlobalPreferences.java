/*
 * Stores boolean and int values under caller-chosen keys in one private SharedPreferences file, so
 * they survive app restarts.
 */
package com.brineria.gameworks_payment_java.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across launches in one SharedPreferences file of the app.
 */
public class GlobalPreferences {
    private static final String FILE_NAME = "global_preferences";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a get
     * right after a put already sees the new value.
     */
    public static void put(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    /**
     * defValue comes back when the key is absent; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }
}
