/*
 * Holds the splash for five seconds, then either goes straight to StartActivity or runs consent
 * and ads first. Users with a purchase, offline users and non-store users go to scheduleStart,
 * which waits three more seconds before opening StartActivity. Online store users go through the
 * consent check into continueAdsFlow. When the GOOGLE_PLAY_STORE_USERS_ONLY preference is set,
 * that flow shows a banner, arms a 15-second timeout and loads an app-open ad five seconds later.
 * The waitingForAd flag decides whether the timeout or the ad callbacks open StartActivity, and a
 * banner click cancels both timers until onResume reloads the ad.
 */
package com.talverel.bluetooth.beltador.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.MobileAds;
import com.talverel.bluetooth.beltador.FireBaseInitializeApp;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import app.ads.AdsApplication;
import app.common.AppConfig;
import app.common.DialogHelper;
import app.common.LayoutIds;
import app.common.ViewIds;

import prefs.PreferenceManager;

public class SplashActivity extends AppCompatActivity {
    String logTag = "SplashActivity :";
    private AdView bannerAdView;
    /**
     * Multiplied by 1000 in scheduleStart, so 3 gives a 3000 ms delay.
     */
    int splashSeconds = 3;
    /**
     * waitingForAd is true from the start of each app-open load until either the timeout or a
     * loaded ad opens StartActivity. bannerClicked makes onResume reload the ad.
     */
    boolean waitingForAd = false, bannerClicked = false, adsPurchased = false;
    /**
     * Set by the first continueAdsFlow; the consent form's reload after a dismissal can reach it
     * again, and those later calls do nothing.
     */
    boolean adsFlowStarted = false;
    /**
     * Kept in fields so that the banner click listener and the load failure can remove them from
     * their handlers.
     */
    Runnable timeoutRunnable, appOpenAdRunnable;
    Handler timeoutHandler;
    Handler appOpenAdHandler;
    /**
     * Cleared once the ad has shown or a load has failed; showAppOpenAd does nothing while it is
     * null.
     */
    private AppOpenAd appOpenAd;
    AdRequest adRequest;

    /**
     * Sets waitingForAd before loading. Measured from continueAdsFlow, the load starts at 5 s and
     * the timeout fires at 15 s. An ad that loads at 8 s clears the flag, so the timeout then does
     * nothing. An ad that loads at 16 s finds the flag already cleared and is only stored.
     */
    private void loadAppOpenAd() {
        adRequest = new AdRequest.Builder().build();
        waitingForAd = true;

        AppOpenAd.load(this, AppConfig.appOpenAdUnitId, adRequest, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // On this path the pending timeout is removed before scheduleStart, and a failure
                // after the timeout has already opened StartActivity posts no second start.
                appOpenAd = null;
                AppConfig.adsRemoved = true;
                if (timeoutHandler != null) {
                    Log.e(logTag, "Splash handler stopped...");
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                if (waitingForAd) {
                    scheduleStart();
                }
            }

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                handleLoadedAd(ad);
            }

            public void handleLoadedAd(AppOpenAd ad) {
                appOpenAd = ad;
                // The process-wide lifecycle check skips showing while the app is in the
                // background. The flag stays true in that case, so a still-pending timeout can
                // open StartActivity instead.
                if (waitingForAd && ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // StartActivity opens without this screen finishing. finish happens in the
                    // callback that logs the dismissal or the failure to show.
                    openStartActivityDirect();   //  Open FIRST
                    waitingForAd = false;
                    showAppOpenAd();
                    // Suppresses the transition animation for the activity just started.
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    private void showBanner() {
        loadBanner(this, findViewById(ViewIds.adContainer));
    }

    /**
     * The purchase state is read once here, before the delay. With a purchase the user waits 5000
     * ms here plus 3000 ms in scheduleStart, so StartActivity opens after about eight seconds.
     */
    private void startSplashTimer() {
        adsPurchased = FireBaseInitializeApp.isAdsPurchased();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adsPurchased) {
                    //If Ads already been purchased, Then Just call PreferenceManager set AdsRemoved
                    PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
                    //And Call scheduleStart Method to goto StartActivity
                    scheduleStart();

                } else {
                    //If User not already Purchased Ads. Let's Check User Is Online Or Not.
                    boolean isOnline = DialogHelper.isOnline(SplashActivity.this);
                    if (isOnline) {
                        //If User is Online. Then Check
                        // if User is from Google Play Store If Yes, Then Call request Consent
                        // and if No. Then Start Directly "StartActivity".
                        if (FireBaseInitializeApp.isGooglePlayStoreUser()) {
                            requestConsent();
                        } else {
                            scheduleStart();
                        }
                    } else {
                        //If User Not Is Online Then Start Directly "StartActivity".
                        scheduleStart();

                    }

                }
            }

        }, 5000);
    }

    /**
     * Returns an anchored adaptive banner for the current orientation, sized to the full screen
     * width in dp.
     */
    private static AdSize getBannerAdSize(Context context) {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, context.getResources().getConfiguration().screenWidthDp);
    }

    /**
     * Depends on the GOOGLE_PLAY_STORE_USERS_ONLY preference, which defaults to false and is a
     * separate check from FireBaseInitializeApp.isGooglePlayStoreUser. When the preference is
     * unset, the flow goes straight to scheduleStart with no ads.
     */
    private void continueAdsFlow() {
        Log.e("SplashScreen", "Continue Ads process call!");
        if (adsFlowStarted) return;
        adsFlowStarted = true;
        boolean storeUserOnly = PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        if (storeUserOnly) {
            showBanner();
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (waitingForAd) {
                        waitingForAd = false;
                        openStartActivity();
                    }
                }
            };
            timeoutHandler.postDelayed(timeoutRunnable, 15000);
            Log.e(logTag, "Load Interstitial after load Banner Ad...");
            startAppOpenAdTimer();
        } else {
            scheduleStart();
        }
    }

    /**
     * Marks ads as removed and hides the banner container before the delayed start. The Runnable
     * is not kept in a field, so nothing can cancel it once it is posted.
     */
    private void scheduleStart() {
        AppConfig.adsRemoved = true;
        hideBanner();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                openStartActivity();
            }
        }, splashSeconds * 1000);
    }

    /**
     * Does nothing when no ad is held. Both the dismissal callback and the failure callback finish
     * this screen, which is how the splash ends after openStartActivityDirect.
     */
    private void showAppOpenAd() {
        if (appOpenAd != null) {

            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.e("TAG", "The ad was dismissed.");
                    finish();
                    overridePendingTransition(0, 0);
                    AppConfig.adsRemoved = true;
                    AppConfig.showingRateDialog = true;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adErrorInfo) {
                    Log.e("TAG", "The ad failed to show.");
                    finish();
                    overridePendingTransition(0, 0);
                    AppConfig.adsRemoved = true;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    appOpenAd = null;
                    Log.e("TAG", "The ad was shown.");
                }
            });
            appOpenAd.show(this);
            // Runs right after the show call and before any callback; a dismissal sets it back to
            // true.
            AppConfig.showingRateDialog = false;
        }
    }

    /**
     * The under-age tag is set to false. A failed update goes through proceedAfterConsent, which
     * checks the purchase again rather than stopping.
     */
    private void requestConsent() {
        final ConsentRequestParameters consentRequest = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        this.consentInfo = UserMessagingPlatform.getConsentInformation(this);
        this.consentInfo.requestConsentInfoUpdate(this, consentRequest, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                // NOT_REQUIRED stores EEA_USER as false and any other status stores true. When a
                // form is available, EEA_USER is then forced to true.
                if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    PreferenceManager.getInstance().putBoolean("EEA_USER", false);
                    Log.e(logTag, "User Consent not required!");
                } else {
                    PreferenceManager.getInstance().putBoolean("EEA_USER", true);
                    Log.e(logTag, "User Consent required!");
                }
                if (consentInfo.isConsentFormAvailable()) {
                    Log.e(logTag, "Consent Form needed!");
                    PreferenceManager.getInstance().putBoolean("EEA_USER", true);
                    boolean adsConsentSet = PreferenceManager.getInstance().getBoolean("ADS_CONSENT_SET", false);
                    if (adsConsentSet) {
                        Log.e(logTag, "Consent already set!");
                        continueAdsFlow();
                    } else {
                        requestConsentForm();
                    }
                } else {
                    Log.e(logTag, "Consent From not needed!");
                    continueAdsFlow();
                }
            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                proceedAfterConsent();
            }
        });
    }

    /**
     * Re-reads the purchase state. Without a purchase the ads flow continues; with one,
     * StartActivity opens after the usual delay.
     */
    private void proceedAfterConsent() {
        if (!FireBaseInitializeApp.isAdsPurchased()) {
            continueAdsFlow();
        } else {
            scheduleStart();
        }
    }

    /**
     * Sends the task to the back, finishes every activity in the affinity and ends the process.
     */
    private void exitApp() {
        bannerClicked = false;
        moveTaskToBack(true);
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    private void hideBanner() {
        AdsApplication.hideLayout((RelativeLayout)
                findViewById(ViewIds.adContainer));
    }

    /**
     * The full exit path: clears showingRateDialog, opens StartActivity and finishes the splash.
     * Both the timeout and scheduleStart call it.
     */
    private void openStartActivity() {
        AppConfig.showingRateDialog = false;
        Intent intent = new Intent(SplashActivity.this, StartActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Unlike openStartActivity, this leaves the splash open behind the app-open ad, and the ad
     * callbacks finish it.
     */
    private void openStartActivityDirect() {
        waitingForAd = false;

        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
    }

    /**
     * Delays the app-open load by 5000 ms after the banner request, well inside the 15000 ms
     * timeout.
     */
    private void startAppOpenAdTimer() {
        appOpenAdHandler = new Handler(Looper.getMainLooper());
        appOpenAdRunnable = new Runnable() {
            @Override
            public void run() {
                loadAppOpenAd();
            }
        };
        appOpenAdHandler.postDelayed(appOpenAdRunnable, 5000);
    }

    private ConsentForm consentForm;
    private ConsentInformation consentInfo;

    public void requestConsentForm() {

        UserMessagingPlatform.loadConsentForm(SplashActivity.this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                SplashActivity.this.consentForm = consentForm;
                // The form is shown only when the status is REQUIRED. Any other continues the flow;
                // after the dismissal below has continued it, continueAdsFlow does nothing.
                if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(SplashActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            requestConsentForm();
                            PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET", true);
                            continueAdsFlow();
                        }
                    });
                } else {
                    continueAdsFlow();
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            // A form that fails to load falls back to the same path as a failed consent update.
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                proceedAfterConsent();
            }
        });
    }

    /**
     * Builds a banner only when there is no purchase, the user is a store user and the device is
     * online; every other case hides the container. Any exception is printed and the splash
     * carries on.
     */
    public void loadBanner(Context context, RelativeLayout adContainer) {
        try {
            boolean existingPurchase = FireBaseInitializeApp.isAdsPurchased();
            if (existingPurchase) {

                AdsApplication.hideLayout(adContainer);

            } else {
                boolean storeUserOnly = FireBaseInitializeApp.isGooglePlayStoreUser();
                if (storeUserOnly) {
                    boolean isOnline = DialogHelper.isOnline(context);
                    if (isOnline) {
                        bannerAdView = new AdView(context);
                        bannerAdView.setAdSize(getBannerAdSize(context));
                        bannerAdView.setAdUnitId(AppConfig.bannerAdUnitId);
                        bannerAdView.loadAd(buildAdRequest());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                        adContainer.addView(bannerAdView, params);

                        // Set AdListener
                        bannerAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                bannerClicked = true;
                                if (timeoutHandler != null) {
                                    Log.e(logTag, "Splash handler stopped...");
                                    timeoutHandler.removeCallbacks(timeoutRunnable);
                                }
                                if (appOpenAdHandler != null) {
                                    Log.e(logTag, "Interstitial handler stopped...");
                                    appOpenAdHandler.removeCallbacks(appOpenAdRunnable);
                                }
                            }
                        });

                    } else {

                        AdsApplication.hideLayout(adContainer);
                    }

                } else {

                    AdsApplication.hideLayout(adContainer);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pressing back on the splash exits the whole app rather than just this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        bannerClicked = false;
        exitApp();// Call method to exit application completely.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.splashScreen);
        AppConfig.showingRateDialog = false;

        MobileAds.initialize(SplashActivity.this, initializationStatus -> {
            Log.e(logTag, "AdMob initialized early");
        });

        startSplashTimer();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs only after a banner click. The reload sets waitingForAd again, and because the
        // click removed the timeout, only the load callbacks can move on. A failure goes to
        // scheduleStart, and an ad that loads while the app is in the foreground opens
        // StartActivity.
        if (bannerClicked) {
            Log.e(logTag, "Return after Banner Clicked...");
            loadAppOpenAd();
        }
    }
}
