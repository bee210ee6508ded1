/*
 * Reads a DataStore preference and returns the given default when the key has no stored value.
 */
package datastore;

import androidx.datastore.preferences.core.Preferences;

public abstract class PreferenceExtensionsKt {
    public static final Object readOrDefault(Preferences preferences, Preferences.Key key, Object defaultValue) {
        Object value = preferences.get(key);
        return value == null ? defaultValue : value;
    }
}
