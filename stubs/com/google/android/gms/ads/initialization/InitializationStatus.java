// Stand-in for the Google Mobile Ads SDK: the status MobileAds.initialize answers with (no adapters, nothing to read).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
