/*
 * Wraps one private SharedPreferences file behind a per-application singleton, with typed getters
 * and setters keyed by string.
 */
package com.lansabex.emm.rs.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agent's persistent settings (relay address, silent mode, licence bits...), kept in one
 * SharedPreferences file that survives restarts.
 */
public class EnvStorage {
    public static final String PREF_NAME = "ers_env";
    private static EnvStorage instance = null;
    private final Context appContext;
    private final SharedPreferences prefs;

    private EnvStorage(Context appContext) {
        this.appContext = appContext;
        // MODE_PRIVATE keeps the file readable by this app only.
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** One instance for the application the context belongs to (a new one for a new application). */
    public static synchronized EnvStorage getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The application context is compared by identity, so a Context of another Application
        // object builds a fresh instance; after removeInstance the next call builds one as well.
        if (instance == null || instance.appContext != appContext) {
            instance = new EnvStorage(appContext);
        }
        return instance;
    }

    public static synchronized void removeInstance() {
        // Only drops the cached object; the stored values stay in the file.
        instance = null;
    }

    public boolean getval(String key, boolean defValue) {
        // Reading a key that was stored with another type throws ClassCastException, so each key
        // has to keep one type.
        return prefs.getBoolean(key, defValue);
    }

    public int getval(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public String getval(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setval(String key, boolean value) {
        // apply changes the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setval(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void setval(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void removeval(String key) {
        prefs.edit().remove(key).apply();
    }
}
