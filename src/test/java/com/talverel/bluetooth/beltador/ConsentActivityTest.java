/*
 * Checks how ConsentActivity reads the ad settings from the shared PreferenceManager, when it
 * shows or hides its ad area, and what the deactivate button clears. Each test writes preferences
 * first and then builds the activity, since the settings are read during setup.
 */
package com.talverel.bluetooth.beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    /**
     * The same singleton the activity reads, so values written here reach it.
     */
    private final PreferenceManager prefs = PreferenceManager.getInstance();

    @Before
    public void setUp() {
        // Each test starts online and marked as a store install, the two conditions the ad area
        // needs; tests then take one away.
        online(true);
        prefs.putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
    }

    private ConsentActivity start() {
        return Robolectric.buildActivity(ConsentActivity.class).setup().get();
    }

    private static int adLayout(ConsentActivity activity) {
        return activity.findViewById(R.id.ad_layout).getVisibility();
    }

    @Test
    public void resumeReadsAdSettings_andDeactivateClearsChoicesAndRestartsAtSplash() {
        prefs.putString(AdConfig.DEF_ADS_BANNER_ID, "banner-unit");
        prefs.putString(AdConfig.DEF_ADS_TYPE, "1");
        prefs.putBoolean("REMOVE_ADS", true);
        prefs.putBoolean("SHOW_NON_PERSONALIZE_ADS", true);
        prefs.putBoolean("ADS_CONSENT_SET", true);
        // REMOVE_ADS is set, so the ad area stays hidden even though a banner id and an ad type
        // are present.
        ConsentActivity activity = start();
        assertEquals("banner-unit", AdConfig.bannerAdId);
        assertEquals(View.GONE, adLayout(activity));

        activity.findViewById(R.id.btn_deactivate).performClick();

        // Reading with a default of true shows the flags were written as false, not merely
        // removed.
        assertFalse(prefs.getBoolean("REMOVE_ADS", true));
        assertFalse(prefs.getBoolean("SHOW_NON_PERSONALIZE_ADS", true));
        assertFalse(prefs.getBoolean("ADS_CONSENT_SET", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks to the two flags so other flags on the intent don't fail the check; together they
        // clear the old task and restart at the splash.
        assertEquals(flags, next.getFlags() & flags);
    }

    @Test
    public void adLayout_hiddenOfflineOrOutsideStore_bannerLoadedWhenAllowed() {
        prefs.putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        // Outside the store, the area is hidden even while online.
        assertEquals(View.GONE, adLayout(start()));

        prefs.putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        online(false);
        assertEquals(View.GONE, adLayout(start()));

        online(true);
        prefs.putString(AdConfig.DEF_ADS_TYPE, "1");
        ConsentActivity activity = start();
        assertEquals(View.VISIBLE, adLayout(activity));
        // A banner view has been placed into the empty container, giving one child.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.ad_view_container)).getChildCount());
    }

    @Test
    public void adsCountKeepsItsValueOnALaterResume() {
        prefs.putString("MAX_ADS_COUNT", "4");
        // A pause and a second resume must leave the count read on the first resume as "4".
        Robolectric.buildActivity(ConsentActivity.class).setup().pause().resume();
        assertEquals("4", AdConfig.MAX_ADS_COUNT);
    }

    @Test
    public void eeaUserWithoutConsent_asksForConsent_thenCountsItSet() {
        prefs.putBoolean("EEA_USER", true);
        ConsentActivity activity = start();
        // An EEA user with no consent recorded is asked at start, after which the consent flag is
        // stored as set.
        assertTrue(prefs.getBoolean("ADS_CONSENT_SET", false));
        assertEquals(View.VISIBLE, adLayout(activity));
    }
}
