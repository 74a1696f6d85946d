/*
 * Stand-in for the CSP's preference store on Android (outside code that can't be had here): the provider's
 * settings kept in the app's SharedPreferences.
 */
package ru.ZalteVio.JCP.tools.pref_store;

import android.content.Context;
import android.content.SharedPreferences;

public final class AndroidPrefStore {

    private final SharedPreferences preferences;

    public AndroidPrefStore(Context context) {
        preferences = context.getSharedPreferences("jcp_prefs", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
