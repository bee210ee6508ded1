/*
 * Checks SearchActivity after Bluetooth is made ready. A found device is listed and opens
 * FindActivity with its address, signal and class. Back with an exit ad waits for the ad, and the
 * adapter turning off finishes the screen. The exit ad test changes shared static and process
 * state and restores it in a finally block.
 */
package com.talverel.bluetooth.beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ads.InterstitialManager;
import app.common.AppConfig;
import app.common.AppState;
import prefs.PreferenceManager;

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
        // A sighting of class 0x0414 at a signal of -65.
        found(device("AA:BB:CC:DD:EE:FF", "Speaker", 0x0414), -65);
        assertEquals(activity.getString(R.string.found_devices), text(activity, R.id.txtTitle));
        View row = row((RecyclerView) activity.findViewById(R.id.recycler), 0);
        assertEquals("Speaker", ((TextView) row.findViewById(R.id.scan_row_txt_name)).getText().toString());

        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", next.getStringExtra("mac"));
        assertEquals(-65, next.getIntExtra("rssi", 0));
        // The stored class keeps 0x0400 of the found 0x0414, and that value is named Audio.
        assertEquals(0x0400, AppState.selectedDeviceClass);
        assertEquals("Audio", SearchActivity.getDeviceTypeName(AppState.selectedDeviceClass));
    }

    @Test
    public void backWithAShownExitAdClosesOnlyThroughTheAd() {
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        // An ad whose show and callback hooks do nothing, so nothing happens until the test calls
        // the exit ad's failure hook itself.
        InterstitialManager.interstitialAd = new InterstitialAd() {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { }
            @Override public void show(Activity a) { }
        };
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        Lifecycle.State before = process.getCurrentState();
        // The process is marked as started, as when the app is in the foreground.
        process.setCurrentState(Lifecycle.State.STARTED);
        try {
            // With the ad in place, back does not finish the screen.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            // Once the ad fails to show, the screen finishes and the rate dialog flag is set.
            activity.exitAd.onAdFailedToShow();
            assertTrue(activity.isFinishing());
            assertTrue(AppConfig.showingRateDialog);
        } finally {
            // Restores the shared process state and clears the static ad, so later tests are
            // unaffected.
            process.setCurrentState(before);
            InterstitialManager.interstitialAd = null;
        }
    }

    @Test
    public void bluetoothOffFinishesWithResultOne() {
        // Turning the adapter off finishes the screen with result code 1.
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
