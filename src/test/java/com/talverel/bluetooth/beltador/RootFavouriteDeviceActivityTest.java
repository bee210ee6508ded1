/*
 * Checks that FavouriteDeviceActivity lists the favourites held in DeviceStore and opens a
 * device's screen with its address. It also checks that a confirmed unfavourite removes the entry
 * and reloads the list. The store is filled before the activity starts, because the list is read
 * during setup.
 */
package com.talverel.bluetooth.beltador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.common.ViewIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import store.DeviceStore;

@RunWith(RobolectricTestRunner.class)
public class RootFavouriteDeviceActivityTest {
  @Test
  public void listsTheStoreAndRemovingAnEntryReloads() {
    // A separate DeviceStore on the same application context; the activity sees the entries
    // written here.
    DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
    store.addFavorite("Laptop", "00:11:22:33:44:01", "256", "0");
    store.addFavorite("Watch", "00:11:22:33:44:02", "1792", "0");
    FavouriteDeviceActivity activity = Robolectric.setupActivity(FavouriteDeviceActivity.class);
    RecyclerView list = activity.findViewById(R.id.rv_fav);
    // Lets tasks queued on the main looper run, such as the list layout, before the items are
    // counted.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, list.getAdapter().getItemCount());
    assertEquals(View.GONE, activity.findViewById(R.id.txt_empty).getVisibility());

    // Position 1 is the second entry added, so the list keeps insertion order.
    View second = list.findViewHolderForAdapterPosition(1).itemView;
    assertEquals("Watch", ((TextView) second.findViewById(ViewIds.itemName)).getText().toString());
    second.findViewById(ViewIds.itemContainer).performClick();
    // The device screen receives the address under the "mac" extra.
    assertEquals("00:11:22:33:44:02", shadowOf(activity).getNextStartedActivity().getStringExtra("mac"));
    second.findViewById(ViewIds.unfavouriteButton).performClick();
    // Unfavouriting asks first; the yes button in the dialog does the removal.
    ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogYesButton).performClick();

    assertFalse(store.isFavorite("Watch"));
    assertTrue(store.isFavorite("Laptop"));
    // The list is looked up again, since the reload may have replaced its adapter.
    RecyclerView reloaded = activity.findViewById(R.id.rv_fav);
    assertEquals(1, reloaded.getAdapter().getItemCount());
  }
}
