/*
 * A lazily created singleton over one private SharedPreferences file named app_prefs, opened from
 * the application context on every call. Getters return the given default when a key is absent.
 * Setters write through apply(), so the in-memory value changes at once while the disk write
 * happens in the background.
 */
package app.startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.fire.SmoSdkApplication;

/**
 * The app's own key-value store: one SharedPreferences file of the application context.
 */
public final class SharedPrefs {
    public static final String FILE_NAME = "app_prefs";
    public static SharedPrefs instance;

    public static synchronized SharedPrefs getInstance() {
        if (instance == null) {
            instance = new SharedPrefs();
        }
        return instance;
    }

    /**
     * Looked up on each call rather than cached. Android hands back the same instance for a file
     * name within a process.
     */
    public SharedPreferences prefs() {
        return SmoSdkApplication.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
