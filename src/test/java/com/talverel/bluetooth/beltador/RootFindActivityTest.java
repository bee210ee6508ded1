/*
 * Checks FindActivity for a single chosen device: the type and distance shown, vibration on a
 * close sighting, pairing, playing a sound once audio is connected, and the buttons that open the
 * found and help screens. Setup starts the activity with the device's mac, name, signal and type
 * extras. Between steps, the main looper runs queued broadcasts.
 */
package com.talverel.bluetooth.beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.common.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class RootFindActivityTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private BluetoothDevice target;
    private ActivityController<FindActivity> controller;
    private FindActivity activity;

    @Before
    public void setUp() {
        target = chosen(MAC, "Tracker", 0x0704);
        // The extras give a starting signal of -50, which the test expects to show as 1m.
        controller = Robolectric.buildActivity(FindActivity.class, new Intent(app(), FindActivity.class)
                .putExtra("mac", MAC).putExtra("name", "Tracker").putExtra("rssi", -50).putExtra("type", 1)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // ShadowMediaPlayer keeps its media info provider in static state, so it is cleared after
        // each test.
        ShadowMediaPlayer.resetStaticState();
    }

    private String distance() {
        return text(activity, R.id.find_txt_distance);
    }

    @Test
    public void followsRssiPairsPlaysAndOpensFoundAndHelp() {
        assertEquals("Wearable Watch", text(activity, R.id.txtDeviceType));
        assertEquals("1m", distance());
        // -35 is above -40, so the distance becomes 0.5m and the phone vibrates for 2000 ms.
        found(target, -35);
        assertEquals("0.5m", distance());
        assertEquals(2000, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        activity.findViewById(R.id.find_rel_pair).performClick();
        assertEquals("Pairing...", ShadowToast.getTextOfLatestToast());
        // The bond goes from bonding to bonded; once bonded, the pair row is hidden.
        bond(target, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals("Paired...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.find_rel_pair).getVisibility());

        // Gives every data source a 1000 ms duration and no preparation delay, so the player can
        // prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Marks an A2DP device as connected before the play tap; idling the main looper delivers
        // the broadcast.
        app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.find_rel_play).performClick();
        assertEquals(activity.getString(R.string.playing), text(activity, R.id.find_lbl_play));

        activity.findViewById(R.id.find_rel_found).performClick();
        assertEquals(FoundDoneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.find_rel_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppConfig.adsEnabled);
    }

    @Test
    public void scanningResumesAfterAnotherScreen() {
        // Runs the full leave-and-return cycle, as when another screen covers this one.
        controller.pause().stop().restart().start().resume();
        // Six seconds pass with no sighting of the target, after which the distance text is
        // expected to be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("", distance());
    }
}
