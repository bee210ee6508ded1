/*
 * Checks the rows of InfoActivity: remove ads, GDPR reset, share, rate and privacy policy. Each
 * row either opens a confirmation dialog, found as the latest dialog and clicked through
 * clickDialogButton, or starts an activity, read back from the shadow activity. Which ad rows
 * appear depends on three preferences plus the network state. These are all set before the
 * activity is built, because visibility is decided during setup.
 */
package com.talverel.bluetooth.beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.DialogThrottle;
import app.common.ViewIds;
import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The throttle's last-shown time is static, so a dialog shown in an earlier test would
        // otherwise carry over into this one.
        DialogThrottle.lastShownMillis = 0;
        online(true);
        // Starts each test as an online store install, the conditions for the ad rows; tests
        // change one at a time.
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
    }

    private InfoActivity start() {
        return Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    /**
     * Fails if the latest dialog is not showing, then clicks the view with this id inside it.
     */
    private static void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
    }

    @Test
    public void removeAdsRow_runsBillingFlow_andUnpaidUserSeesCancelToast() {
        InfoActivity activity = start();
        assertEquals("1.0", ((TextView) activity.findViewById(ViewIds.versionText)).getText().toString());
        View removeAds = activity.findViewById(ViewIds.removeAdsLayout);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        removeAds.performClick();
        // Confirming starts the billing flow; with no purchase completed, the user is told it was
        // canceled and nothing is saved.
        clickDialogButton(ViewIds.positiveButton);

        assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast());
        // REMOVE_ADS stays false and the row stays visible, so the user can try again.
        assertFalse(PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false));
        assertEquals(View.VISIBLE, removeAds.getVisibility());
    }

    @Test
    public void adRows_hiddenWhenPurchasedOfflineOrNotStoreInstall() {
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
        // Already purchased, so there is no remove ads row.
        assertEquals(View.GONE, start().findViewById(ViewIds.removeAdsLayout).getVisibility());

        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
        online(false);
        assertEquals(View.GONE, start().findViewById(ViewIds.removeAdsLayout).getVisibility());

        online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        // Outside the store the whole ads view is hidden, not just the remove ads row.
        assertEquals(View.GONE, start().findViewById(ViewIds.adsView).getVisibility());
    }

    @Test
    public void gdprRow_onlyForEeaUsers_andResetClearsConsentSet() {
        // Without EEA_USER set, the GDPR row is hidden.
        assertEquals(View.GONE, start().findViewById(ViewIds.gdprLayout).getVisibility());

        PreferenceManager.getInstance().putBoolean("EEA_USER", true);
        PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET", true);
        InfoActivity activity = start();
        View gdpr = activity.findViewById(ViewIds.gdprLayout);
        assertEquals(View.VISIBLE, gdpr.getVisibility());

        gdpr.performClick();
        clickDialogButton(ViewIds.positiveButton);

        // Read with a default of true, so false means the flag was written as false, not removed.
        assertFalse(PreferenceManager.getInstance().getBoolean("ADS_CONSENT_SET", true));
        assertEquals("GDPR Consent reset successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRow_sendsAppNameAndStoreLink() {
        InfoActivity activity = start();
        activity.findViewById(ViewIds.shareLayout).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, which carries the actual ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(app.getString(R.string.app_name)));
        // The text starts with the app name and ends with the package name, which closes the store
        // link.
        assertTrue(text, text.endsWith(app.getPackageName()));
    }

    @Test
    public void rateRow_opensLinkDialog() {
        InfoActivity activity = start();
        activity.findViewById(ViewIds.rateLayout).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void privacyRow_opensPolicyWhenOnline_toastWhenOffline() {
        InfoActivity activity = start();
        activity.findViewById(ViewIds.privacyPolicyLayout).performClick();
        // Online, the row opens the policy screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());

        online(false);
        activity.findViewById(ViewIds.privacyPolicyLayout).performClick();
        assertEquals("Internet not connected!", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumed the earlier intent, so null here means the offline click
        // started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
