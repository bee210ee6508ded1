/*
 * Checks that readOrDefault gives the default only while the key is unset. Once a value is stored,
 * even false, that value wins over the default of true.
 */
package datastore;

import static org.junit.Assert.assertEquals;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;
import org.junit.Test;

public class PreferenceExtensionsKtTest {
  @Test
  public void defaultOnlyWhenTheKeyHasNoValue() {
    Preferences.Key<Boolean> key = PreferencesKeys.booleanKey("flag");
    MutablePreferences prefs = PreferencesFactory.createMutable();
    assertEquals(true, PreferenceExtensionsKt.readOrDefault(prefs, key, true));
    // False differs from the default, so the two cases can be told apart.
    prefs.set(key, false);
    assertEquals(false, PreferenceExtensionsKt.readOrDefault(prefs, key, true));
  }
}
