/*
 * Drives BluetoothScanner directly and through system broadcasts under Robolectric, with a Screen
 * context registered as the listener that records the last device list and whether the adapter
 * went off. Devices are added by hand or through ACTION_FOUND broadcasts. A list reaches the
 * screen only when the scanner notifies, so several tests call notifyListener themselves before
 * reading screen.last.
 */
package beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    /** A context that takes the scanner's lists and adapter events, as the screens do. */
    static class Screen extends ContextWrapper implements BluetoothScanner.DevicesListener, BluetoothScanner.StatusListener {
        /**
         * Snapshot of the most recent list the scanner published; null until the first
         * notification.
         */
        ArrayList last;
        /**
         * Set once an adapter-off event arrives and never cleared within a test.
         */
        boolean off;
        Screen() { super(app()); }
        /**
         * Copies the list so the test reads the devices as they were at notification time, even if
         * the scanner later changes its own list.
         */
        public void onDevicesChanged(ArrayList devices) { last = new ArrayList(devices); }
        public void onBluetoothOn() {}
        public void onBluetoothOff() { off = true; }
    }

    private BluetoothScanner scanner;
    private Screen screen;

    @Before
    public void setUp() {
        bluetoothReady();
        scanner = new BluetoothScanner();
        screen = new Screen();
        // Registers the screen, which implements both listener interfaces.
        scanner.register(screen);
    }

    @Test
    public void staleEntriesStayButLoseTheirSignal() {
        FoundDevice old = new FoundDevice("Old", "AA:BB:CC:DD:EE:01", -50, 1);
        // Backdates the sighting by 13 seconds so the stale pass treats it as old, while the fresh
        // entry, seen just now, stays current.
        old.setLastSeen(System.currentTimeMillis() - 13000);
        FoundDevice fresh = new FoundDevice("Fresh", "AA:BB:CC:DD:EE:02", -55, 1);
        scanner.addDevice(old);
        scanner.addDevice(fresh);
        // Stale entries are not dropped: both stay in the list, and the old one's signal is set to
        // Short.MIN_VALUE.
        scanner.removeStaleDevices();
        scanner.notifyListener();
        assertEquals(2, screen.last.size());
        assertEquals(Short.MIN_VALUE, old.getRssi());
        assertEquals(-55, fresh.getRssi());
    }

    @Test
    public void sightingUpdatesTheEntryButKeepsAKnownName() {
        scanner.addDevice(new FoundDevice("Tracker", "AA:BB:CC:DD:EE:01", -80, 1));
        // Same address with an empty name: the entry is updated in place, so the list keeps one
        // item, the signal becomes -40 and the earlier name survives.
        scanner.addDevice(new FoundDevice("", "AA:BB:CC:DD:EE:01", -40, 1));
        scanner.notifyListener();
        assertEquals(1, screen.last.size());
        FoundDevice d = (FoundDevice) screen.last.get(0);
        assertEquals("Tracker", d.getName());
        assertEquals(-40, d.getRssi());
    }

    @Test
    public void targetAddressKeepsOnlyTheTargetAndPublishesAtOnce() {
        // With a target address set, sightings of other addresses are ignored, and a target
        // sighting is published without a call to notifyListener.
        scanner.setTargetAddress("AA:BB:CC:DD:EE:FF");
        scanner.setDiscoveryEnabled(true);
        scanner.resume();
        found(device("AA:BB:CC:DD:EE:01", "Other", 0x0100), -40);
        // Either nothing was published yet or an empty list was.
        assertTrue(screen.last == null || screen.last.isEmpty());
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("AA:BB:CC:DD:EE:FF", "Tracker", 0x0100))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -45));
        // Broadcasts sent through the application are queued on the main looper; idling it
        // delivers ACTION_FOUND to the scanner's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.last.size());
        assertEquals(-45, ((FoundDevice) screen.last.get(0)).getRssi());
    }

    @Test
    public void pairedPollMarksNamesOnceWithoutSignal() {
        BluetoothDevice bonded = device("AA:BB:CC:DD:EE:03", "Watch", 0x0704);
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        scanner.loadBondedDevices();
        // Loading twice checks that the paired suffix is added only once, giving "Watch (paired)"
        // and not "Watch (paired) (paired)".
        scanner.loadBondedDevices();
        FoundDevice d = (FoundDevice) screen.last.get(0);
        assertEquals("Watch (paired)", d.getName());
        // Bonded devices come from the adapter's bond list, not from a sighting, so they carry no
        // signal.
        assertEquals(Short.MIN_VALUE, d.getRssi());
        assertEquals(BluetoothDevice.BOND_BONDED, d.getBondState());
        scanner.reset();
    }

    @Test
    public void adapterAndA2dpBroadcastsReachTheScanner() {
        app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothScanner.isA2dpConnected());
        app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED));
        // No idle follows the disconnect broadcast; the check below needs it to have been
        // delivered by the time adapterState returns.
        adapterState(BluetoothAdapter.STATE_OFF);
        assertFalse(BluetoothScanner.isA2dpConnected());
        assertTrue(screen.off);
    }
}
