// Stand-in for the Google Mobile Ads SDK: a real FrameLayout that keeps the asset views the app reads back (no ad ever arrives).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View iconView, bodyView, starRatingView, priceView, storeView, advertiserView, callToActionView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View v) { iconView = v; }
    public View getIconView() { return iconView; }
    /**
     * This stub drops the headline view, while the SDK keeps it for getHeadlineView.
     */
    public void setHeadlineView(View v) { }
    public void setBodyView(View v) { bodyView = v; }
    public View getBodyView() { return bodyView; }
    public void setStarRatingView(View v) { starRatingView = v; }
    public View getStarRatingView() { return starRatingView; }
    public void setPriceView(View v) { priceView = v; }
    public View getPriceView() { return priceView; }
    public void setStoreView(View v) { storeView = v; }
    public View getStoreView() { return storeView; }
    public void setAdvertiserView(View v) { advertiserView = v; }
    public View getAdvertiserView() { return advertiserView; }
    public void setCallToActionView(View v) { callToActionView = v; }
    public View getCallToActionView() { return callToActionView; }
    /**
     * This stub also drops the media view and ignores the ad below, while the SDK keeps the view
     * and registers the ad.
     */
    public void setMediaView(MediaView v) { }
    public void setNativeAd(NativeAd ad) { }
}
