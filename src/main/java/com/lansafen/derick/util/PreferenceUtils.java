/*
 * Thin static wrappers over the private SharedPreferences file named config, read and written one
 * key at a time; PhotoUtils reads its domain and companyLetterName from here.
 */
package com.lansafen.derick.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    public static void putInt2(Context ctx, String key, int value) {
        SharedPreferences sp = ctx.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread and its success flag is discarded;
        // each put opens a fresh editor, so related keys are never saved together.
        sp.edit().putInt(key, value).commit();
    }

    public static void putString2(Context ctx, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    public static boolean getBoolean2(Context ctx, String key, boolean values) {
        SharedPreferences sp = ctx.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        // Getters return the given default only when the key is missing; a key stored with a
        // different type makes SharedPreferences throw ClassCastException.
        Boolean bl = sp.getBoolean(key, values);
        return bl;
    }

    public static int getInt2(Context ctx, String key, int values) {
        int result;
        SharedPreferences sp = ctx.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        result = sp.getInt(key, values);
        return result;
    }

    public static String getString2(Context ctx, String key, String value) {
        String result;
        SharedPreferences sp = ctx.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        result = sp.getString(key, value);
        return result;
    }

    public static void putBoolean2(Context ctx, String key, boolean value) {
        SharedPreferences sp = ctx.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, value).commit();
    }

}
