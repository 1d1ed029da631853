/*
 * Lazily created, process-wide singleton that stores strings, ints and booleans by key in one
 * private SharedPreferences file. Callers must call init with a Context before any getter or
 * setter, because sharedPreferences stays null until then.
 */
package com.cynevan.musicbox.manager.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单存储数据
 */
public class SFUtil {
    private static final String PREF_FILE_NAME = "MyAppPreferences";
    private Context ctx;
    private SharedPreferences sharedPreferences;

    private SFUtil() {
    }

    private static SFUtil instance;

    /**
     * Synchronized so that two threads calling this for the first time at once still end up
     * sharing one instance.
     */
    public static synchronized SFUtil getInstance() {
        if (instance == null) {
            instance = new SFUtil();
        }
        return instance;
    }

    /**
     * Calling init again replaces the handle, but the file name is fixed, so every call opens the
     * same store.
     */
    public void init(Context ctx) {
        this.ctx = ctx;
        this.sharedPreferences = ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        // apply() writes in the background and returns at once, so the caller is never told
        // whether the write failed.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void setInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    public void clear() {
        sharedPreferences.edit().clear().apply();
    }
}
