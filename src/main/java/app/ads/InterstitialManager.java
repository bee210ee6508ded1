package app.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.talverel.bluetooth.beltador.FireBaseInitializeApp;

import app.common.AppConfig;
import app.common.DialogHelper;

/**
 * interstitialAd is static, so all subclasses share one loaded ad. Subclasses supply the dismissal
 * and failure handling.
 */
public abstract class InterstitialManager {

    //region Variables
    public static InterstitialAd interstitialAd;
    //endregion

    //region Constructors

    public InterstitialManager(Context context) {
        // Loads only under the same checks as the banners. Otherwise interstitialAd keeps whatever
        // an earlier instance left.
        if (!FireBaseInitializeApp.isAdsPurchased()) {
            if (FireBaseInitializeApp.isGooglePlayStoreUser()) {
                if (DialogHelper.isOnline(context)) {
                    loadInterstitialAd(context);
                }
            }
        }
    }

    //endregion

    //region Methods

    private void showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            // The ad may have been loaded by another screen's manager; its callbacks go to this one.
            interstitialAd.setFullScreenContentCallback(new InterstitialLoadCallback(activity).new FullScreenCallback());
            interstitialAd.show(activity);
        }
        // The flag is cleared whether or not an ad was shown.
        AppConfig.showingRateDialog = false;
    }

    final void loadInterstitialAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, AppConfig.interstitialAdUnitId, adRequest, new InterstitialLoadCallback(context));
    }

    /**
     * If the checks pass but no ad is loaded, onAdDismissed is called at once. If the process is
     * below STARTED, the ad is kept for later and onAdDismissed is called at once.
     */
    public void showIfStarted(Activity activity) {
        if (!FireBaseInitializeApp.isAdsPurchased()) {
            if (FireBaseInitializeApp.isGooglePlayStoreUser()) {
                if (interstitialAd != null) {
                    // Only show while the app process is at least in the STARTED state.
                    if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        showInterstitialAd(activity);
                    } else {
                        onAdDismissed();
                    }
                } else {
                    onAdDismissed();
                }
            } else {
                onAdDismissed();
            }
        } else {
            onAdDismissed();
        }
    }

    //endregion

    //region Callbacks

    class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        private final Context context;

        InterstitialLoadCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // A failed load leaves nothing to show, so showIfStarted then calls onAdDismissed.
            interstitialAd = null;
        }

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            onInterstitialLoaded(ad);
        }

        public void onInterstitialLoaded(InterstitialAd ad) {
            super.onAdLoaded(ad);
            Log.e("InterstitialAdsManager", "Interstitial Ad Loaded!");
            interstitialAd = ad;
            interstitialAd.setFullScreenContentCallback(new FullScreenCallback());
        }

        class FullScreenCallback extends FullScreenContentCallback {

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.e("TAG", "The ad was dismissed.");
                onAdDismissed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adErrorInfo) {
                // Called when ad fails to show.
                Log.e("TAG", "The ad failed to show.");
                onAdFailedToShow();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.e("TAG", "The ad was shown.");
                // A shown ad is dropped and a replacement load starts at once, ready for the next
                // showIfStarted.
                interstitialAd = null;
                loadInterstitialAd(context);
            }
        }
    }

    public abstract void onAdDismissed();

    public abstract void onAdFailedToShow();

    //endregion
}
