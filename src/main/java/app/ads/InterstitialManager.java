package app.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.a0_2;
import androidx.lifecycle.k_2;

import com.talverel.bluetooth.beltador.FireBaseInitializeApp;

import q3.g_2;
import q3.l_2;
import q3.m_2;

import app.common.AppConfig;
import app.common.DialogHelper;

/**
 * interstitialAd is static, so all subclasses share one loaded ad. Subclasses supply the dismissal
 * and failure handling.
 */
public abstract class InterstitialManager {

    //region Variables
    public static d4.a_2 interstitialAd;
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
            interstitialAd.e(activity);
        }
        // The flag is cleared whether or not an ad was shown.
        AppConfig.showingRateDialog = false;
    }

    final void loadInterstitialAd(Context context) {
        g_2 adRequest = new g_2.a_2().k();
        d4.a_2.b(context, AppConfig.nativeAdUnitId, adRequest, new InterstitialLoadCallback(context));
    }

    /**
     * If the checks pass but no ad is loaded, no callback runs. If the process is below STARTED,
     * the ad is kept for later and onAdDismissed is called at once.
     */
    public void showIfStarted(Activity activity) {
        if (!FireBaseInitializeApp.isAdsPurchased()) {
            if (FireBaseInitializeApp.isGooglePlayStoreUser()) {
                if (interstitialAd != null) {
                    // Only show while the app process is at least in the STARTED state.
                    if (a0_2.m().z().b().e(k_2.b_2.STARTED)) {
                        showInterstitialAd(activity);
                    } else {
                        onAdDismissed();
                    }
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

    class InterstitialLoadCallback extends d4.b_2 {
        private final Context context;

        InterstitialLoadCallback(Context context) {
            this.context = context;
        }

        @Override
        public void a(m_2 loadAdError) {
            super.a(loadAdError);
            // A failed load leaves nothing to show, so showIfStarted then skips silently.
            interstitialAd = null;
        }

        @Override
        public void b(Object ad) {
            onInterstitialLoaded((d4.a_2) ad);
        }

        public void onInterstitialLoaded(d4.a_2 ad) {
            super.b(ad);
            Log.e("InterstitialAdsManager", "Interstitial Ad Loaded!");
            interstitialAd = ad;
            interstitialAd.c(new FullScreenCallback());
        }

        class FullScreenCallback extends l_2 {

            @Override
            public void b() {
                Log.e("TAG", "The ad was dismissed.");
                onAdDismissed();
            }

            @Override
            public void c(q3.b_2 adErrorInfo) {
                // Called when ad fails to show.
                Log.e("TAG", "The ad failed to show.");
                onAdFailedToShow();
            }

            @Override
            public void e() {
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
