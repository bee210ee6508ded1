package com.talverel.bluetooth.beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.AppState;

@RunWith(RobolectricTestRunner.class)
public class RootSearchActivityTest {
    private SearchActivity activity;

    @Before
    public void setUp() {
        bluetoothReady();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    @Test
    public void listsFoundDeviceAndOpensRootFind() {
        found(device("AA:BB:CC:DD:EE:FF", "Speaker", 0x0414), -65);
        assertEquals(activity.getString(R.string.found_devices), text(activity, R.id.txtTitle));
        View row = row((RecyclerView) activity.findViewById(R.id.recycler), 0);
        assertEquals("Speaker", ((TextView) row.findViewById(R.id.scan_row_txt_name)).getText().toString());

        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", next.getStringExtra("mac"));
        assertEquals(-65, next.getIntExtra("rssi", 0));
        assertEquals(0x0400, AppState.bufferSize);
        assertEquals("Audio", SearchActivity.getDeviceTypeName(AppState.bufferSize));
    }

    @Test
    public void bluetoothOffFinishesWithResultOne() {
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
