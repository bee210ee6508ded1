/*
 * Robolectric tests of FindActivity started for one target address, with BtTestSupport helpers
 * driving the Bluetooth events. Each test builds the screen through start or an
 * ActivityController. It then feeds sightings, bond changes, idle time or an A2DP broadcast, and
 * reads the distance label, toasts, started intents, the vibrator and dialogs. The target is
 * chosen in setUp, before any screen starts.
 */
package com.talverel.bluetooth.beltador.activities;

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
import android.widget.ImageView;

import com.talverel.bluetooth.beltador.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.common.DrawableIds;
import dialog.CustomDialog;

@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private BluetoothDevice target;

    @Before
    public void setUp() {
        // Picking the target here lets every later found and bond call in a test refer to this one
        // device.
        target = chosen(MAC, "Tracker", 0x0204);
    }

    @After
    public void tearDown() {
        // MediaPlayer shadow state is static, so the media info provider set in the siren test is
        // cleared before the next test runs.
        ShadowMediaPlayer.resetStaticState();
    }

    private FindActivity start(int rssi) {
        Intent i = new Intent(app(), FindActivity.class).putExtra("mac", MAC).putExtra("name", "Tracker")
                .putExtra("rssi", rssi).putExtra("type", 1);
        return Robolectric.buildActivity(FindActivity.class, i).setup().get();
    }

    private String distance(FindActivity a) {
        return text(a, R.id.find_txt_distance);
    }

    private long vibrated() {
        // getMilliseconds gives the duration of the latest vibrate call on the shadow vibrator,
        // and 0 if none was made.
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void followsTargetPairsAndOpensFoundAndHelp() {
        FindActivity a = start(-50);
        assertEquals("Tracker", text(a, R.id.txtDeviceName));
        assertEquals("Phone", text(a, R.id.txtDeviceType));
        assertEquals(DrawableIds.categoryPhone, drawableRes((ImageView) a.findViewById(R.id.find_img_device)));
        assertEquals("1m", distance(a));

        // Six seconds with no sighting make the label Out of Range. A sighting at -35 then brings
        // it back as 0.5m.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Out of Range", distance(a));
        found(target, -35);
        assertEquals("0.5m", distance(a));

        a.findViewById(R.id.find_rel_pair).performClick();
        assertEquals("Pairing...", ShadowToast.getTextOfLatestToast());
        // The bond moves from bonding to bonded. The pair button is expected to hide once the
        // device is bonded.
        bond(target, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals("Paired...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.find_rel_pair).getVisibility());

        a.findViewById(R.id.find_rel_found).performClick();
        Intent done = shadowOf(a).getNextStartedActivity();
        assertEquals(FoundDoneActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("Tracker", done.getStringExtra("device_name"));
        // The found screen gets the distance text as it is shown at that moment, 0.5m.
        assertEquals("0.5m", done.getStringExtra("device_distance"));

        a.findViewById(R.id.ll_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vibrationGrowsWithSignal() {
        FindActivity a = start(-80);
        // Starting at -80 produces no vibration at all.
        assertEquals(0, vibrated());
        int[] rssi = {-79, -74, -65, -55, -39};
        // Each sighting sets one vibration length. For example, -79 gives 200 ms and -39 gives
        // 2000 ms, so a stronger signal vibrates longer.
        long[] ms = {200, 300, 500, 1000, 2000};
        for (int i = 0; i < rssi.length; i++) {
            found(target, rssi[i]);
            assertEquals("rssi " + rssi[i], ms[i], vibrated());
        }
    }

    @Test
    public void scanningResumesAfterAnotherScreen() {
        org.robolectric.android.controller.ActivityController<FindActivity> c = Robolectric.buildActivity(FindActivity.class,
                new Intent(app(), FindActivity.class).putExtra("mac", MAC).putExtra("rssi", -50).putExtra("type", 1)).setup();
        // After a full pause, stop, restart and resume cycle, the six-second timeout must still
        // take the label to Out of Range.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Out of Range", distance(c.get()));
    }

    @Test
    public void sirenPlaysOnlyWithA2dpConnected() {
        FindActivity a = start(-50);
        a.findViewById(R.id.find_rel_play).performClick();
        // With no A2DP connection, play shows a CustomDialog instead of sound.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The provider gives every source a 1000 ms duration and no preparation delay, so the
        // shadow MediaPlayer can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        // The broadcast is delivered on the main looper, so the looper is idled before the second
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.find_rel_play).performClick();
        assertEquals(a.getString(R.string.playing), text(a, R.id.find_lbl_play));
        // Once A2DP is connected, the label switches to playing. The latest dialog stays
        // dismissed, so no new one appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
