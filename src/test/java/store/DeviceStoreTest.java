/*
 * Checks DeviceStore's favourites against the Robolectric application context. Entries are keyed
 * by exact name, kept in insertion order and read back by a new store instance.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beltador.DeviceLabel;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
  @Test
  public void keepsOneEntryPerNameAReAddReplacingAndMovingItLast() {
    DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
    store.addFavorite("Buds", "AA:00:00:00:00:01", "1028", "-60");
    // A name with apostrophes must come back unchanged.
    store.addFavorite("O'Brien's Watch", "AA:00:00:00:00:02", "1792", "0");
    // Re-adding Buds replaces its id, class and signal and moves the entry after the watch.
    store.addFavorite("Buds", "AA:00:00:00:00:03", "1048", "-70");

    // A second DeviceStore reads the same data, so the list outlives the instance.
    List<DeviceLabel> favourites = new DeviceStore(RuntimeEnvironment.getApplication()).getFavourites();
    assertEquals(2, favourites.size());
    assertEquals("O'Brien's Watch", favourites.get(0).getLabel());
    DeviceLabel buds = favourites.get(1);
    assertEquals("Buds", buds.getName());
    assertEquals("AA:00:00:00:00:03", buds.getId());
    assertEquals("Buds", buds.getLabel());
    assertEquals("1048", buds.getDeviceClass());
    assertEquals("-70", buds.getRssi());
    assertTrue(store.isFavorite("O'Brien's Watch"));
    // Lookup is case-sensitive, so lower-case buds is not found.
    assertFalse(store.isFavorite("buds"));
  }

  @Test
  public void removesOnlyTheNamedEntryAndIgnoresADeviceWithoutName() {
    DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
    store.addFavorite("Speaker", "AA:00:00:00:00:04", "1044", "0");
    store.addFavorite("Phone", "AA:00:00:00:00:05", "512", "0");
    // A null name is not stored. After Speaker is removed only Phone is left, and removing null
    // changes nothing.
    store.addFavorite(null, "AA:00:00:00:00:06", "0", "0");

    assertFalse(store.isFavorite(null));
    store.removeFavorite(null);
    store.removeFavorite("Speaker");
    assertFalse(store.isFavorite("Speaker"));
    assertTrue(store.isFavorite("Phone"));
    assertEquals(1, store.getFavourites().size());
  }
}
