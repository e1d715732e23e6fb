package com.briritia.neotreksgrid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store. Every value sits under its own key in the "UserDefaults" preferences
 * file, the file the map, menu and settings fragments open by name to listen for changes. The keys
 * are those of UserDefaultsKeys and the ones the callers pass.
 */
public class UserDefaults {

    private static final String PREFERENCES_NAME = "UserDefaults";

    /**
     * Int arrays are stored as one string of comma-separated values, for example "12,40,-1".
     */
    private static final String ARRAY_SEPARATOR = ",";

    private final SharedPreferences preferences;

    private UserDefaults(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The platform keeps one preferences object per file, so every instance reads and writes the
     * same values.
     */
    public static UserDefaults getInstance(Context context) {
        return new UserDefaults(context);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float getFloat(String key) {
        return getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    /**
     * Stores the values pairwise with the keys in one edit, so readers never see some keys
     * updated and others not.
     */
    public void setFloats(String[] keys, float[] values) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putFloat(keys[i], values[i]);
        }
        editor.apply();
    }

    /**
     * Returns null when nothing is stored.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns an empty array when nothing is stored.
     */
    public int[] getInts(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null || stored.isEmpty()) {
            return new int[0];
        }
        String[] parts = stored.split(ARRAY_SEPARATOR);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    public void setInts(String key, int[] values) {
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                stored.append(ARRAY_SEPARATOR);
            }
            stored.append(values[i]);
        }
        preferences.edit().putString(key, stored.toString()).apply();
    }
}
