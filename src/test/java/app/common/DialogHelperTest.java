/*
 * Tests DialogHelper's network check and exit dialog on Robolectric shadows. onlineWith attaches
 * capabilities with at most one transport to the active network and asks isOnline. The exit test
 * clicks the dialog's cancel button and then shows the dialog again at once to check the throttle.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    /**
     * A null transport leaves the capabilities with no transport at all.
     */
    private static boolean onlineWith(Integer transport) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (transport != null) shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return DialogHelper.isOnline(app);
    }

    @Test
    public void onlineOnlyOverAKnownTransportOfAnActiveNetwork() {
        assertTrue(onlineWith(NetworkCapabilities.TRANSPORT_WIFI));
        assertTrue(onlineWith(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertTrue(onlineWith(NetworkCapabilities.TRANSPORT_ETHERNET));
        // A network with only a VPN transport counts as offline, as does one with no transport.
        assertFalse(onlineWith(NetworkCapabilities.TRANSPORT_VPN));
        assertFalse(onlineWith(null));

        Context app = RuntimeEnvironment.getApplication();
        // With no active network info there are no capabilities to read, so isOnline must return
        // false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(DialogHelper.isOnline(app));
    }

    @Test
    public void exitDialogNoKeepsTheAppAndASecondDialogWithinASecondIsDropped() {
        // Zeroing the last-shown time keeps an earlier test's dialog from throttling the first
        // dialog here.
        DialogThrottle.lastShownMillis = 0;
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DialogHelper.showExitDialog(a, a);
        Dialog first = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and leaves the activity running.
        first.findViewById(ViewIds.exitDialogCancelButton).performClick();
        assertFalse(first.isShowing());
        assertFalse(a.isFinishing());

        DialogHelper.showExitDialog(a, a);
        // The second call comes right after the first, so no new dialog is created and the latest
        // one is still the first.
        assertEquals(first, ShadowDialog.getLatestDialog());
    }
}
