// Stand-in for the Google Mobile Ads SDK (older formats API): base of native ads, holding the Image type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
