/*
 * Robolectric tests of SearchActivity, with Bluetooth made ready before the screen is built.
 * Devices reach the list either through the found helper or as FoundDevice objects handed straight
 * to the list's BaseDeviceAdapter. The tests then read rows, favourites in DeviceStore and the
 * intent that opens FindActivity. Other tests check that Bluetooth or location going off finishes
 * the screen with result 1, and call the static category and icon lookups directly.
 */
package com.talverel.bluetooth.beltador.activities;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talverel.bluetooth.beltador.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import app.common.DrawableIds;
import beltador.DebugConfig;
import beltador.FoundDevice;
import devicelist.BaseDeviceAdapter;
import store.DeviceStore;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;

    @Before
    public void setUp() {
        bluetoothReady();
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        activity = controller.get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    @Test
    public void foundDeviceIsListedFavouredAndOpensFind() {
        BluetoothDevice d = device("AA:BB:CC:DD:EE:FF", "Tracker", 0x010C);
        // A sighting at -50 fills the first row, switches the title to found_devices and shows the
        // refresh icon.
        found(d, -50);

        View row = row(list(), 0);
        assertEquals("Tracker", ((TextView) row.findViewById(R.id.scan_row_txt_name)).getText().toString());
        // The distance column shows the category name, and 0x010C is expected as Computer.
        assertEquals("Computer", ((TextView) row.findViewById(R.id.scan_row_txt_distance)).getText().toString());
        assertEquals("Unpaired", ((TextView) row.findViewById(R.id.scan_row_txt_status)).getText().toString());
        assertEquals(DrawableIds.signalStrong, drawableRes(row.findViewById(R.id.scan_row_img_signal)));
        assertEquals(activity.getString(R.string.found_devices), text(activity, R.id.txtTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_refresh).getVisibility());

        DeviceStore store = new DeviceStore(activity);
        row.findViewById(R.id.scan_row_img_favourite).performClick();
        assertTrue(store.isFavorite("Tracker"));
        assertEquals("AA:BB:CC:DD:EE:FF", store.getFavourites().get(0).getId());
        // The row is fetched again after the tap, because the favourite icon is checked on the row
        // as it is bound now.
        row = row(list(), 0);
        assertEquals(DrawableIds.favourite, drawableRes(row.findViewById(R.id.scan_row_img_favourite)));
        row.findViewById(R.id.scan_row_img_favourite).performClick();
        assertFalse(store.isFavorite("Tracker"));

        row(list(), 0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", next.getStringExtra("mac"));
        assertEquals("Tracker", next.getStringExtra("name"));
        assertEquals(-50, next.getIntExtra("rssi", 0));
        // Only the presence of type is checked, not its value.
        assertTrue(next.hasExtra("type"));
    }

    @Test
    public void bluetoothOffFinishesWithResultOne() {
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(activity.isFinishing());
        // Result code 1 is expected together with finishing.
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void locationOffFinishesOnNextListWithResultOne() {
        location(false);
        // Location is switched off before the sighting. The screen is expected to finish when that
        // next list update arrives.
        found(device("AA:BB:CC:DD:EE:01", "Phone", 0x020C), -70);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void categoryNamesAndIconsFollowTheClass() {
        assertEquals("Phone", SearchActivity.getCategoryName(0x0200));
        assertEquals("Audio Device", SearchActivity.getCategoryName(0x0404));
        // 0x1F00 has no named category and falls back to Uncategorized.
        assertEquals("Uncategorized", SearchActivity.getCategoryName(0x1F00));
        assertEquals(DrawableIds.categoryComputer, SearchActivity.getCategoryIcon(0x0100));
        assertEquals(DrawableIds.categoryPeripheral, SearchActivity.getCategoryIcon(0x0500));
        // 0x0450 is not an exact class code, yet it shares the major bits 0x0400 with the audio
        // classes and gets the audio icon.
        assertEquals(DrawableIds.categoryAudio, SearchActivity.getCategoryIcon(0x0450));
        assertEquals(DrawableIds.categoryUncategorized, SearchActivity.getCategoryIcon(0x1F00));
    }

    @Test
    public void signalIconsFollowRssiBands() {
        // -59 and -60 pin the edge between strong and medium, and Short.MIN_VALUE maps to the
        // unknown icon.
        int[] rssi = {-59, -60, -75, -90, Short.MIN_VALUE};
        int[] icon = {DrawableIds.signalStrong, DrawableIds.signalMedium, DrawableIds.signalWeak, DrawableIds.signalNone, DrawableIds.signalUnknown};
        ArrayList<FoundDevice> devices = new ArrayList<>();
        // The suffix gives each device its own address, EE:10 to EE:14, and every device has type
        // 1.
        for (int i = 0; i < rssi.length; i++) devices.add(new FoundDevice("D" + i, "AA:BB:CC:DD:EE:1" + i, rssi[i], 1));
        BaseDeviceAdapter adapter = (BaseDeviceAdapter) list().getAdapter();
        adapter.setDevices(devices);
        for (int i = 0; i < rssi.length; i++) {
            ImageView signal = row(list(), i).findViewById(R.id.scan_row_img_signal);
            assertEquals("rssi " + rssi[i], icon[i], drawableRes(signal));
        }
        // With debugEnabled false, the same -59 device that drew the strong icon is expected to
        // get signalOff.
        DebugConfig.debugEnabled = false;
        adapter.setDevices(new ArrayList<>(Arrays.asList(devices.get(0))));
        assertEquals(DrawableIds.signalOff, drawableRes(row(list(), 0).findViewById(R.id.scan_row_img_signal)));
    }
}
