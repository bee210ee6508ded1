// Stand-in for the Google Mobile Ads SDK (older formats API): the newer MediaView under its old name.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;

public class MediaView extends com.google.android.gms.ads.nativead.MediaView {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
