/*
 * Robolectric tests of the launch path from SplashActivity to StartActivity. runSplash sets the
 * splash up and checks that nothing starts in the first seven seconds. It then idles thirty more
 * seconds and takes the single started intent. Tests set network and PreferenceManager flags
 * beforehand to steer the splash through consent and ads. Two tests use @Config to install
 * Robolectric shadows over the consent and ads libraries.
 */
package com.talverel.bluetooth.beltador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.ads.AdsApplicationTest.UnitShadow;
import app.common.AppConfig;
import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Runs the splash past all its timers and returns what it started, asserting it started only that. */
    private static Intent runSplash(boolean[] finished) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing may start during the first seven seconds, so the splash must not leave early.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The array carries isFinishing back to the caller alongside the returned intent.
        finished[0] = splash.isFinishing();
        return next;
    }

    @Test
    public void launchLeadsToTheHomeScreen() {
        Intent launch = BtTestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(BtTestSupport.app().getPackageName());
        // The launcher intent for the package must resolve to the splash.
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
        // EEA_USER is read with default true, so false shows that the consent path wrote it.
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
        // With REMOVE_ADS set, EEA_USER still reads as the default true, so it was not written
        // false.
        assertTrue(PreferenceManager.getInstance().getBoolean("EEA_USER", true));
    }

    /** Consent is not required, yet a form is available and loads. */
    @Implements(UserMessagingPlatform.class)
    public static class FormAvailable {
        @Implementation
        protected static ConsentInformation getConsentInformation(Context context) {
            // The consent info update succeeds at once with NOT_REQUIRED while still reporting a
            // form as available.
            return new ConsentInformation() {
                public void requestConsentInfoUpdate(Activity a, ConsentRequestParameters p,
                        OnConsentInfoUpdateSuccessListener ok, OnConsentInfoUpdateFailureListener fail) {
                    ok.onConsentInfoUpdateSuccess();
                }
                public int getConsentStatus() { return ConsentStatus.NOT_REQUIRED; }
                public boolean isConsentFormAvailable() { return true; }
                public void reset() {}
            };
        }

        @Implementation
        protected static void loadConsentForm(Context context, UserMessagingPlatform.OnConsentFormLoadSuccessListener ok,
                                              UserMessagingPlatform.OnConsentFormLoadFailureListener fail) {
            // The loaded form's show call never invokes its listener. A splash that waited on that
            // form would therefore never reach home.
            ok.onConsentFormLoadSuccess((activity, listener) -> {});
        }
    }

    @Test
    @Config(shadows = FormAvailable.class, instrumentedPackages = "com.google.android.ump")
    public void anAvailableFormThatIsNotNeededStillLeadsHome() {
        BtTestSupport.online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        Intent next = runSplash(new boolean[1]);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(shadows = UnitShadow.class, instrumentedPackages = "com.google.android.gms.ads")
    public void theSplashBannerGetsTheBannerUnit() {
        BtTestSupport.online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Only six seconds are idled, less than the seven in which runSplash expects nothing to
        // start, so the banner unit must be set while the splash is still up.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(AppConfig.bannerAdUnitId, UnitShadow.unit);
    }
}
