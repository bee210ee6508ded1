package com.talverel.bluetooth.beltador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Runs the splash past all its timers and returns what it started, asserting it started only that. */
    private static Intent runSplash(boolean[] finished) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNull(shadowOf(splash).getNextStartedActivity());
        finished[0] = splash.isFinishing();
        return next;
    }

    @Test
    public void launchLeadsToTheHomeScreen() {
        Intent launch = BtTestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(BtTestSupport.app().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        boolean[] finished = {false};
        Intent next = runSplash(finished);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(finished[0]);
    }

    @Test
    public void onlineStoreUserGoesThroughConsentAndTheAdLoadToHomeOnce() {
        BtTestSupport.online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        boolean[] finished = {false};
        Intent next = runSplash(finished);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PreferenceManager.getInstance().getBoolean("EEA_USER", true));
        assertTrue(finished[0]);
    }

    @Test
    public void aPurchaseSkipsConsent() {
        BtTestSupport.online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
        boolean[] finished = {false};
        Intent next = runSplash(finished);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferenceManager.getInstance().getBoolean("EEA_USER", true));
    }
}
