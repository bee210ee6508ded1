// Stand-in for the Google Mobile Ads SDK: load callback of InterstitialAd (the stand-in always calls onAdFailedToLoad).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
