// Stand-in for the Google Mobile Ads SDK: callback of full-screen ad loads (the stand-ins always call onAdFailedToLoad).
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
