/*
 * Tests SplashActivity_NativeAd_New: the loading screen that turns into a Continue button leading
 * to StartActivity, and the three actions of its consent dialog. Each consent action writes a
 * ConsentInformation status and the SHOW_NON_PERSONALIZE_ADS and ADS_CONSENT_SET preferences.
 * setUp makes AsyncTask work run inline and idles the looper so that startup work is done before
 * any assertion. tearDown resets the consent status, because ConsentInformation.getInstance hands
 * out a shared instance whose status would otherwise carry into the next test.
 */
package com.talverel.bluetooth.beltador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import prefs.PreferenceManager;

/** Outside the EEA the splash shows its loading screen, then Continue opens the root StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivity_NativeAd_NewTest {
    private SplashActivity_NativeAd_New splash;

    @Before
    public void setUp() {
        // Runnable::run runs each AsyncTask's background work on the calling thread, so it
        // completes during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        splash = Robolectric.buildActivity(SplashActivity_NativeAd_New.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        ConsentInformation.getInstance(splash).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    @Test
    public void loadingScreenThenContinueOpensStart() {
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rel_with_native_ad).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.rel_without_native_ad).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.ad_layout).getVisibility());
        TextView message = splash.findViewById(R.id.txt_msg);
        assertEquals("Loading...", message.getText().toString());
        // The action view stays disabled while the screen reads Loading..., so it cannot be
        // clicked too early.
        assertFalse(splash.findViewById(R.id.rel_action).isEnabled());

        // After 8 s of virtual time the message reads Continue, the progress animation is gone and
        // the action becomes clickable.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("Continue", message.getText().toString());
        assertEquals(View.GONE, splash.findViewById(R.id.progress_lottie).getVisibility());
        assertTrue(splash.findViewById(R.id.rel_action).isEnabled());

        splash.findViewById(R.id.rel_action).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Calls showConsentDialog(false) directly and returns the newest dialog, without going through
     * the splash's own path to it.
     */
    private Dialog consentDialog() {
        splash.showConsentDialog(false);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void consentDialogContinueSetsPersonalizedAndStarts() {
        // The flag is set to true first, so the later false reading proves that Continue cleared
        // it.
        PreferenceManager.getInstance().putBoolean("SHOW_NON_PERSONALIZE_ADS", true);
        consentDialog().findViewById(R.id.eudialog_rel_continue).performClick();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(splash).getConsentStatus());
        assertFalse(PreferenceManager.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", true));
        assertTrue(PreferenceManager.getInstance().getBoolean("ADS_CONSENT_SET", false));
        assertEquals("Thank you for continue to see personalize ads!", ShadowToast.getTextOfLatestToast());
        // StartActivity is opened only after a delay, and 3 s of virtual time is enough to run it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(StartActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentDialogNonPersonalizedAndLearnMore() {
        Dialog dialog = consentDialog();
        dialog.findViewById(R.id.eudialog_lbl_learnmore).performClick();
        // Learn more sends an ACTION_VIEW intent and leaves the dialog open, so the irrelevant
        // option can still be clicked afterwards.
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        dialog.findViewById(R.id.eudialog_rel_irrelevant).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(splash).getConsentStatus());
        assertTrue(PreferenceManager.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false));
        assertTrue(PreferenceManager.getInstance().getBoolean("ADS_CONSENT_SET", false));
    }
}
