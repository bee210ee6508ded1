/*
 * Robolectric tests of the favourites screen: they seed DeviceStore, launch
 * FavouriteDeviceActivity, then read rows out of its RecyclerView. The first test follows a tap
 * into FindActivity and checks the extras and the live distance shown there. The second walks the
 * unfavourite confirmation dialog through its No and Yes paths. Both rely on the screen listing
 * what was written to the store before setupActivity.
 */
package com.talverel.bluetooth.beltador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.common.AppState;
import app.common.ViewIds;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import store.DeviceStore;

@RunWith(RobolectricTestRunner.class)
public class FavouriteDeviceActivityTest {
  private static View row(FavouriteDeviceActivity activity, int position) {
    RecyclerView list = activity.findViewById(ViewIds.favouriteList);
    // Idling runs any posted list update so the row gets laid out.
    // findViewHolderForAdapterPosition returns null for a position with no bound holder, and the
    // next line would then throw.
    shadowOf(Looper.getMainLooper()).idle();
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  @Test
  public void listsTheStoreAndATapOpensFindForThatDevice() {
    BtTestSupport.bluetoothReady();
    BluetoothDevice phone = BtTestSupport.device("5C:11:22:33:44:55", "Buds", 1028);
    // The class and signal are stored as the strings "1028" and "-62". The intent checks below
    // expect them back as the ints 1028 and -62.
    new DeviceStore(RuntimeEnvironment.getApplication()).addFavorite("Buds", "5C:11:22:33:44:55", "1028", "-62");
    FavouriteDeviceActivity activity = Robolectric.setupActivity(FavouriteDeviceActivity.class);

    assertEquals(View.GONE, activity.findViewById(ViewIds.emptyText).getVisibility());
    View row = row(activity, 0);
    assertEquals("Buds", ((TextView) row.findViewById(ViewIds.itemName)).getText().toString());
    // The distance column of a favourite row is expected to hold the category name of the stored
    // class, not a distance.
    assertEquals(SearchActivity.getCategoryName(1028),
        ((TextView) row.findViewById(ViewIds.itemDistance)).getText().toString());

    row.findViewById(ViewIds.itemContainer).performClick();
    Intent find = shadowOf(activity).getNextStartedActivity();
    assertEquals(FindActivity.class.getName(), find.getComponent().getClassName());
    assertEquals("5C:11:22:33:44:55", find.getStringExtra("mac"));
    // Besides setting the extras, the tap is expected to record the tapped address in
    // AppState.selectedDevice.
    assertEquals("5C:11:22:33:44:55", AppState.selectedDevice.getAddress());
    assertEquals("Buds", find.getStringExtra("name"));
    assertEquals(-62, find.getIntExtra("rssi", 0));
    assertEquals(1028, find.getIntExtra("type", 0));

    FindActivity findScreen = Robolectric.buildActivity(FindActivity.class, find).setup().get();
    // Six idle seconds with no sighting turn the label to Out of Range. A sighting of the same
    // address at -50 then reads 1m.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals("Out of Range", BtTestSupport.text(findScreen, ViewIds.distanceText));
    BtTestSupport.found(phone, -50);
    assertEquals("1m", BtTestSupport.text(findScreen, ViewIds.distanceText));
  }

  @Test
  public void unfavouriteAsksThenRemovesAndShowsTheEmptyText() {
    DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
    store.addFavorite("Speaker", "00:11:22:33:44:55", "1044", "0");
    FavouriteDeviceActivity activity = Robolectric.setupActivity(FavouriteDeviceActivity.class);

    row(activity, 0).findViewById(ViewIds.unfavouriteButton).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // No must leave the favourite in place, so the same row is fetched again for the Yes path.
    dialog.findViewById(ViewIds.dialogNoButton).performClick();
    assertTrue(store.isFavorite("Speaker"));

    row(activity, 0).findViewById(ViewIds.unfavouriteButton).performClick();
    ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogYesButton).performClick();
    assertFalse(store.isFavorite("Speaker"));
    // Removing the only entry empties the adapter and brings back the empty text that was hidden
    // in the first test.
    assertEquals(0, ((RecyclerView) activity.findViewById(ViewIds.favouriteList)).getAdapter().getItemCount());
    assertEquals(View.VISIBLE, activity.findViewById(ViewIds.emptyText).getVisibility());
  }
}
