/*
 * Stores one string in a private SharedPreferences file under a fixed key, and reads it back. Each
 * helper opens the same named file, so instances share the value.
 */
package com.BRABETOR.smartSCAN.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    //==============================================================================================
    // Static fields

    public static final String PREF_NAME = "com.BRABETOR.smartSCAN_Android";
    public static final String PREF_KEY_TEST_STRING = "test_string";

    //==============================================================================================
    // Private fields

    private SharedPreferences mPreferences;

    //==============================================================================================
    // Constructors(s)

    public PreferencesHelper(Context context) {
        super();
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    //==============================================================================================
    // Public methods

    public void saveTestString(String value) {
        // commit writes to disk synchronously and blocks the calling thread; its boolean result is
        // ignored.
        mPreferences.edit().putString(PREF_KEY_TEST_STRING, value).commit();
    }

    public String getTestString() {
        // Returns null until a value has been saved.
        return mPreferences.getString(PREF_KEY_TEST_STRING, null);
    }
}
