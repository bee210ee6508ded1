/*
 * Checks what the Application does in onCreate: the preference store is usable, an app-open
 * analytics event is logged, billing is connected, and the static store-install flag is derived
 * from the installer package name. onCreate is run again after each change to the recorded
 * installer, and the flag is read back each time.
 */
package com.talverel.bluetooth.beltador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.BillingManager;
import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class FireBaseInitializeAppTest {

    /**
     * Robolectric builds the Application named in the manifest and runs its onCreate before each
     * test, so the cast needs the manifest to name this class.
     */
    private final FireBaseInitializeApp app = (FireBaseInitializeApp) RuntimeEnvironment.getApplication();

    private boolean startWithInstaller(String installer) {
        // Sets both the initiating and the installing package to the same name before rerunning
        // onCreate, which recomputes the flag.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), installer, installer);
        app.onCreate();
        return FireBaseInitializeApp.isGooglePlayStoreUser();
    }

    @Test
    public void appStart_preparesPreferences_logsAppOpen_connectsBilling() {
        PreferenceManager.getInstance().putString("probe", "ready");
        assertEquals("ready", PreferenceManager.getInstance().getString("probe", ""));

        List<Pair<String, Bundle>> events = app.analytics.getLoggedEvents();
        // Only the most recent event is checked, so earlier events may also have been logged.
        Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals(FirebaseAnalytics.Event.APP_OPEN, last.first);
        assertEquals("App Open", last.second.getString(FirebaseAnalytics.Param.SCREEN_NAME));

        assertNotNull(app.billingManager.getBillingClient());
        assertSame(app.billingManager, BillingManager.getInstance(app));
        assertFalse("unpaid", FireBaseInitializeApp.isAdsPurchased());
    }

    @Test
    public void storeInstallFlag_followsInstaller_knownStoresOnly() {
        // Robolectric records no installer by default, so the flag starts false.
        assertFalse("no installer recorded", FireBaseInitializeApp.isGooglePlayStoreUser());
        assertTrue(startWithInstaller("com.android.vending"));
        // The installer name is compared without regard to case.
        assertTrue("case ignored", startWithInstaller("COM.AMAZON.VENEZIA"));
        assertTrue(startWithInstaller("com.vivo.appstore"));
        assertFalse(startWithInstaller("com.example.sideloader"));
        assertFalse(startWithInstaller(null));
    }
}
