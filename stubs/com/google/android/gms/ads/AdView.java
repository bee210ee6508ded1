// Stand-in for the Google Mobile Ads SDK: a real empty banner view; every load answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
