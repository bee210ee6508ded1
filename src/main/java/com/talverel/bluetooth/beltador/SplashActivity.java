/*
 * Keeps the system splash up while it decides whether to show an app-open ad before moving on to
 * StartActivity. A runnable posted from onCreate reads the purchase state and, 5000 ms later,
 * either schedules the move to StartActivity or, for online Play Store users, updates consent info
 * and may show the consent form. After consent, continueAdsProcess either loads an app-open ad
 * with fallback timers or moves on after adDelaySeconds. The waitingForAd flag is shared by the
 * load callbacks and the fallback timers, so whichever opens StartActivity first clears it and the
 * later ones do nothing.
 */
package com.talverel.bluetooth.beltador;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import prefs.PreferenceManager;

import app.common.AppConfig;
import app.common.DialogHelper;

public class SplashActivity extends AppCompatActivity {

    ConsentInformation consentInformation;
    ConsentForm consentForm;
    AppOpenAd appOpenAd;
    AdRequest adRequest;

    String logTag = "SplashActivity :";
    /**
     * Seconds scheduleSplashFinish waits; multiplied by 1000 for the handler, so 3 gives 3000 ms.
     */
    int adDelaySeconds = 3;
    /**
     * True from loadAppOpenAd until StartActivity is opened; the 15000 ms and 3000 ms fallback
     * timers act only while it is still true.
     */
    boolean waitingForAd = false;
    /**
     * Read once in initAndCheckAds; when true, REMOVE_ADS is stored and consent is skipped.
     */
    boolean removeAdsPurchased = false;
    /**
     * Set by the first continueAdsProcess; the consent form's reload after a dismissal can reach it
     * again, and those later calls do nothing.
     */
    boolean adsProcessStarted = false;
    /**
     * Delay before initAdsRunnable runs; the purchase check then waits another 5000 ms, so the
     * first ad decision comes about 6 s after onCreate.
     */
    private final int splashDelayMs = 1000;
    /**
     * Read by the splash screen's keep-on-screen condition; it is set false only just before the
     * consent form shows, so otherwise the system splash stays over this activity.
     */
    private boolean keepSplashVisible = true;

    private final Runnable initAdsRunnable = new Runnable() {
        @Override
        public void run() {
            // showingRateDialog is cleared for the splash; the ad dismissal callback sets it back
            // to true.
            AppConfig.showingRateDialog = false;
            initAndCheckAds();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The androidx splash library needs installSplashScreen before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        splashScreen.setKeepOnScreenCondition(
                new SplashScreen.KeepOnScreenCondition() {
                    @Override
                    public boolean shouldKeepOnScreen() {
                        return keepSplashVisible;
                    }
                }
        );
        // A no-argument Handler uses the current thread's looper, the main thread in onCreate.
        new Handler().postDelayed(initAdsRunnable, splashDelayMs);
    }

    private void continueAdsProcess() {
        Log.e("SplashScreen", "Continue Ads process call!");
        if (adsProcessStarted) return;
        adsProcessStarted = true;
        // This preference turns on the app-open ad path; without it the splash moves on after
        // adDelaySeconds with adsRemoved set.
        if (PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false)){
            // Upper bound: if waitingForAd is still true 15000 ms after loading starts,
            // StartActivity opens anyway.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (waitingForAd){
                        openStartActivity();
                    }
                }
            }, 15000);
            loadAppOpenAd();
        } else {
            scheduleSplashFinish();
        }
    }

    private void scheduleSplashFinish() {
        AppConfig.adsRemoved = true;
        // Finish splash after adDelay seconds
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                openStartActivity();
            }
        }, adDelaySeconds * 1000);
    }

    /**
     * When dismissed or failing to show, the ad finishes the splash and allows app-open ads again.
     * appOpenAd is cleared once shown, so the same ad is not shown twice.
     */
    private void showAppOpenAd() {
        if (appOpenAd != null){
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.e("TAG", "The ad was dismissed.");
                    // StartActivity was already started under the ad in onAdLoaded, so closing the
                    // ad only finishes the splash, then sets adsRemoved and showingRateDialog to
                    // true.
                    finish();
                    overridePendingTransition(0,0);
                    AppConfig.adsRemoved = true;
                    AppConfig.showingRateDialog = true;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.e("TAG", "The ad failed to show.");
                    // A failed show takes the dismissal path, so the splash still finishes.
                    onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Cleared once shown, so a later call cannot show the same ad again.
                    appOpenAd = null;
                    Log.e("TAG", "The ad was shown.");
                }
            });
        }
        appOpenAd.show(this);
        // showingRateDialog stays false while the ad is up; the dismissal callback sets it back.
        AppConfig.showingRateDialog = false;
    }

    private void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                // EEA_USER is false only for NOT_REQUIRED, and an available form below forces it
                // to true.
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    PreferenceManager.getInstance().putBoolean("EEA_USER", false);
                    Log.e(logTag, "User Consent not required!");
                } else {
                    PreferenceManager.getInstance().putBoolean("EEA_USER", true);
                    Log.e(logTag, "User Consent required!");
                }
                if (consentInformation.isConsentFormAvailable()) {
                    Log.e(logTag, "Consent Form needed!");
                    PreferenceManager.getInstance().putBoolean("EEA_USER", true);
                    // ADS_CONSENT_SET is written when the form is dismissed, so later runs skip
                    // the form and continue straight to the ad flow.
                    if (!PreferenceManager.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        showConsentForm();
                    } else {
                        Log.e(logTag, "Consent already set!");
                        continueAdsProcess();
                    }
                } else {
                    Log.e(logTag, "Consent From not needed!");
                    continueAdsProcess();
                }
            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                Log.e(logTag, "Consent From Failure!");
                // When consent info cannot be updated, a stored REMOVE_ADS still ends the splash
                // quickly; otherwise the ad flow runs as usual.
                checkRemoveAdsThenContinue();
            }
        });
    }

    private void checkRemoveAdsThenContinue() {
        if (PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false)){
            scheduleSplashFinish();
        } else {
            continueAdsProcess();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitApp();
    }

    private void exitApp() {
        // Sends the task back, finishes and then kills the process, so no queued handler runnable
        // can open StartActivity afterwards.
        moveTaskToBack(true);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void openStartActivity() {
        waitingForAd = false;
        // Clearing waitingForAd first stops the pending fallback timers from opening StartActivity
        // a second time.
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Leaves the splash alive so the app-open ad can be shown from it; the ad callbacks finish it
     * later.
     */
    private void openStartActivityNoFinish() {
        waitingForAd = false;
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
    }

    private void loadAppOpenAd() {
        adRequest = new AdRequest.Builder().build();
        waitingForAd = true;
        AppOpenAd.load(this, AppConfig.appOpenAdUnitId, adRequest,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load moves on to StartActivity after 3000 ms unless another
                        // path got there first.
                        appOpenAd = null;
                        AppConfig.adsRemoved = true;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (waitingForAd){
                                    openStartActivity();
                                }
                            }
                        }, 3000);
                    }
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        // Shown only while still waiting and while the app process is at least
                        // STARTED; otherwise the loaded ad is kept, and the 15000 ms timer opens
                        // StartActivity if it is still waiting.
                        if (waitingForAd && ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            // StartActivity is launched first so it sits under the ad, and
                            // clearing waitingForAd disarms the fallback timers.
                            openStartActivityNoFinish();
                            waitingForAd = false;
                            showAppOpenAd();
                            overridePendingTransition(0, 0);
                        }
                    }
                });
    }

    private void initAndCheckAds() {
        // The purchase state is read at once, but the decision waits another 5000 ms on the main
        // looper.
        removeAdsPurchased = FireBaseInitializeApp.isAdsPurchased();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (removeAdsPurchased) {
                    PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
                } else {
                    // Consent and ads are attempted only when online and the Play Store user check
                    // passes; otherwise the splash moves on after adDelaySeconds.
                    if (DialogHelper.isOnline(SplashActivity.this) && FireBaseInitializeApp.isGooglePlayStoreUser()) {
                        requestConsent();
                        return;
                    }
                }
                scheduleSplashFinish();
            }
        },5000);
    }

    /**
     * The form is shown only while the status is REQUIRED; for any other status the flow continues.
     */
    public void showConsentForm() {
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm form) {
                consentForm = form;
                if (consentInformation.getConsentStatus() ==
                        ConsentInformation.ConsentStatus.REQUIRED) {
                    // Releases the system splash so the consent form can be seen.
                    keepSplashVisible = false;
                    consentForm.show(SplashActivity.this,
                            new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    showConsentForm();
                                    // Marks consent as handled so requestConsent skips the form on
                                    // later runs; repeat calls to continueAdsProcess are ignored
                                    // by adsProcessStarted.
                                    PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET", true);
                                    continueAdsProcess();
                                }
                            }
                    );
                } else {
                    // A loaded form is not shown when consent is no longer REQUIRED, and the ad
                    // flow continues.
                    continueAdsProcess();
                }
            }
        },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Log.e(logTag, "Consent From Failure!");
                        // A form that fails to load falls back to the same REMOVE_ADS check as a
                        // failed consent update.
                        checkRemoveAdsThenContinue();
                    }
                }
        );
    }
}
