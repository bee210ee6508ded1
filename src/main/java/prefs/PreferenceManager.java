/*
 * Keeps one private SharedPreferences file behind a single shared instance. Callers reach it
 * through getInstance and read or write booleans and strings by key.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key/value settings over one SharedPreferences file. init(context) runs once in the
 * Application's onCreate before any getInstance().
 */
public class PreferenceManager {

    private static final String PREFS_NAME = "app_preferences";
    private static PreferenceManager instance;
    private final SharedPreferences preferences;

    private PreferenceManager(Context context) {
        // Uses the application context, so the instance keeps no activity alive; MODE_PRIVATE
        // keeps the file to this app.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // A second call builds a new wrapper over the same file, so values already stored are
        // still there.
        instance = new PreferenceManager(context);
    }

    public static synchronized PreferenceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PreferenceManager.init(context) has not run");
        }
        return instance;
    }

    /**
     * Returns defValue when the key is absent, for example getBoolean("REMOVE_ADS", true) gives
     * true until a value is written.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
