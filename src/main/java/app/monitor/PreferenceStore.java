package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import com.application.NetworkMonitorApp;

/**
 * Enum singleton over the private SharedPreferences file named by each call. The app stores
 * String and Long values here; a Long is kept as a long, anything else as a String.
 */
public enum PreferenceStore {
    Instance;

    private SharedPreferences getPreferences(String fileName) {
        return NetworkMonitorApp.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives defaultValue.
     */
    public <T> T getValue(Class<T> type, String fileName, String key, T defaultValue) {
        SharedPreferences prefs = getPreferences(fileName);
        if (type == Long.class)
            return type.cast(prefs.getLong(key, (Long) defaultValue));
        return type.cast(prefs.getString(key, (String) defaultValue));
    }

    public <T> void putValue(Class<T> type, String fileName, String key, T value) {
        SharedPreferences.Editor editor = getPreferences(fileName).edit();
        if (type == Long.class)
            editor.putLong(key, (Long) value);
        else
            editor.putString(key, (String) value);
        editor.commit();
    }
}
