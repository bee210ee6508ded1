// Stand-in for the Google Mobile Ads SDK: a real empty Ad Manager banner view; every load answers "no fill".
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {
    public AdManagerAdView(Context context) {
        super(context);
    }
}
