/*
 * Stores and reads string values in one private preferences file. The overloads without a context
 * pass AppApplication.getContext() to the overloads that take one.
 */
package com.actions.voicebletest.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.actions.voicebletest.AppApplication;

public class SharedPreferencesUtil {
    public static final String SHARED_PREFERENCES_NAME = "appSharedPreferences";

    public static void saveSharePerferences(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit() writes synchronously and blocks until the file is saved, unlike apply().
        editor.commit();
    }

    public static String getSharePerferences(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String value = "";
        // A missing key reads as the empty string, so an empty stored value and no stored value
        // look the same to callers.
        value = sharedPreferences.getString(key, value);
        return value;
    }

    public static void saveSharePerferences(String key, String value) {
        saveSharePerferences(AppApplication.getContext(), key, value);
    }

    public static String getSharePerferences(String key) {
        return getSharePerferences(AppApplication.getContext(), key);
    }
}
