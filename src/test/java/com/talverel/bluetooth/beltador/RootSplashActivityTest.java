/*
 * Drives the root SplashActivity under Robolectric and checks which screen it opens. Each test
 * builds the activity, advances the main looper's virtual clock and reads the one intent the
 * splash started. Connectivity and the preference flags are set before the run because the splash
 * reads them during its checks. runSplash keeps the built activity in a static field so a test can
 * still check isFinishing on it. One test skips the timed flow and instead drives the app-open
 * ad's full-screen callback directly.
 */
package com.talverel.bluetooth.beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.talverel.bluetooth.beltador.activities.SplashActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.common.AppConfig;
import prefs.PreferenceManager;

/** The root SplashActivity (another version's screen): system splash, then the checks, then the root home. */
@RunWith(RobolectricTestRunner.class)
public class RootSplashActivityTest {

    /**
     * Replaced on every runSplash or direct build, so it always refers to the most recently
     * created splash.
     */
    private static SplashActivity splash;

    /**
     * Runs the splash in two windows of virtual time. Nothing may be started within the first 8 s,
     * exactly one activity must be started within the next 30 s, and that intent is returned. A
     * caller that gets null here fails with a NullPointerException when it reads the component.
     */
    private static Intent runSplash() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a null here proves that no
        // second start was queued.
        assertNull(shadowOf(splash).getNextStartedActivity());
        return next;
    }

    @Test
    public void splashLeadsToTheRootHomeScreen() {
        Intent next = runSplash();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineStoreUserAsksConsentThenTriesTheAdAndOpensHomeOnce() {
        online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        Intent next = runSplash();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes this pass only when EEA_USER was actually written as false
        // during the consent step.
        assertFalse(PreferenceManager.getInstance().getBoolean("EEA_USER", true));
    }

    /**
     * The shadow class makes a consent form report itself as available, and instrumentedPackages
     * lets Robolectric apply that shadow to the UMP library classes.
     */
    @Test
    @Config(shadows = SplashActivityTest.FormAvailable.class, instrumentedPackages = "com.google.android.ump")
    public void anAvailableFormThatIsNotNeededStillLeadsHome() {
        online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        Intent next = runSplash();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void appOpenAdFailingToShowFinishesTheSplashAndAllowsAdsAgain() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the anonymous AppOpenAd store the callback in a captured local
        // that stays effectively final.
        FullScreenContentCallback[] callback = new FullScreenContentCallback[1];
        // This subclass only records the callback and shows nothing, so the test alone decides
        // whether the ad succeeds or fails.
        splash.appOpenAd = new AppOpenAd() {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback c) { callback[0] = c; }
            @Override public void show(Activity activity) { }
        };
        // ReflectionHelpers invokes the method by name whatever its access modifier, and this is
        // what registers the callback captured above.
        ReflectionHelpers.callInstanceMethod(splash, "showAppOpenAd");
        // The failure is reported with a null error, so the splash's handler must not need the
        // error object to finish.
        callback[0].onAdFailedToShowFullScreenContent(null);
        assertTrue(splash.isFinishing());
        assertTrue(AppConfig.showingRateDialog);
    }

    @Test
    public void purchaseOrOfflineSkipsConsent() {
        online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
        assertEquals(StartActivity.class.getName(), runSplash().getComponent().getClassName());
        // EEA_USER still returns the default true, which shows that the consent step did not write
        // it while REMOVE_ADS was set.
        assertTrue(PreferenceManager.getInstance().getBoolean("EEA_USER", true));

        // A second run in the same test: with REMOVE_ADS cleared but the device offline, consent
        // must again be skipped.
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
        online(false);
        assertEquals(StartActivity.class.getName(), runSplash().getComponent().getClassName());
        assertTrue(PreferenceManager.getInstance().getBoolean("EEA_USER", true));
    }
}
