/*
 * Checks FoundDevice's distance labels against signal strength and the placeholder names given to
 * devices that report no name.
 */
package beltador;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talverel.bluetooth.beltador.activities.BtTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FoundDeviceTest {
    @Test
    public void distanceLabelsFollowStrictRssiBounds() {
        // Each bound belongs to the farther band: -40 gives 1m, not 0.5m; -60 gives 2m and -100
        // gives too far. Short.MIN_VALUE, the no-signal value, also reads too far.
        int[] rssi = {-39, -40, -59, -60, -70, -75, -80, -90, -99, -100, Short.MIN_VALUE};
        String[] label = {"0.5m", "1m", "1m", "2m", "3m", "4m", "5m", "5+m", "5+m", "too far", "too far"};
        for (int i = 0; i < rssi.length; i++) {
            assertEquals("rssi " + rssi[i], label[i], new FoundDevice("D", "AA:BB:CC:DD:EE:FF", rssi[i], 1).getDistanceLabel());
        }
    }

    @Test
    public void namelessDeviceKeepsOneNumberedNamePerAddress() {
        // A null name and an empty name both get a numbered "Unknown Device (" name; the number
        // stays the same for one address and differs between addresses.
        FoundDevice first = new FoundDevice(BtTestSupport.device("AA:BB:CC:DD:EE:A1", null, 0x0100), -50);
        FoundDevice again = new FoundDevice(BtTestSupport.device("AA:BB:CC:DD:EE:A1", null, 0x0100), -60);
        FoundDevice other = new FoundDevice(BtTestSupport.device("AA:BB:CC:DD:EE:A2", "", 0x0100), -60);
        assertTrue(first.getName().startsWith("Unknown Device ("));
        assertEquals(first.getName(), again.getName());
        assertNotEquals(first.getName(), other.getName());
        // These are equal despite different signals, so equality follows the address.
        assertEquals(first, again);
        assertEquals(0x0100, first.getDeviceClass());
    }
}
