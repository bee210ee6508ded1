/*
 * Loads Google Mobile Ads banners and native ads into layouts the caller passes in. Each load
 * first checks three things in order: that ads are not purchased, that the user is a Play Store
 * user, and that the device is online. If any check fails, a given layout is hidden instead.
 * Static fields hold the last banner view created and the last native ad bound, so each call
 * replaces what earlier calls stored. For native ads, the loader's callback binds the ad into the
 * supplied NativeAdView and then moves that view into the container. Exceptions inside these
 * methods are caught and printed, not thrown to the caller.
 */
package app.ads;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.talverel.bluetooth.beltador.FireBaseInitializeApp;

import app.common.AppConfig;
import app.common.DialogHelper;
import app.common.ViewIds;

public abstract class AdsApplication extends Application {

    //region Variables

    private static AdView bannerAd;
    /**
     * Used only for the banner load failure log line.
     */
    private static String logTag = "AdNetworkClass";
    /**
     * Set by populateNativeAdView each time an ad is bound. destroyNativeAd and clearNativeAd read
     * it but never reset it to null.
     */
    private static NativeAd nativeAd;

    //endregion

    //region ================ METHODS ================

    private static AdSize getAdSize(Context context) {
        // Determine the screen width (less decorations) to use for the ad width.
        int widthDp = context.getResources().getConfiguration().screenWidthDp;

        // Get the adaptive ad size for that width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp);
    }

    /**
     * A fresh request with no extras, shared by the banner, inline banner and native loaders.
     */
    private static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Expects adView to hold views with the ViewIds ids of matching types: TextView for headline,
     * body, price, store and advertiser, Button for call to action, ImageView for icon, RatingBar
     * for stars. A wrong type or a missing view throws, and the catch below leaves the view partly
     * filled with setNativeAd never called.
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            // Stored before any binding, so the ad can still be destroyed later even if binding
            // fails partway.
            AdsApplication.nativeAd = nativeAd;

            MediaView mediaView = adView.findViewById(ViewIds.adMedia);

            View iconView = adView.findViewById(ViewIds.adAppIcon);
            View headlineView = adView.findViewById(ViewIds.adHeadline);
            View bodyView = adView.findViewById(ViewIds.adBody);
            View starRatingView = adView.findViewById(ViewIds.adStars);
            View priceView = adView.findViewById(ViewIds.adPrice);
            View storeView = adView.findViewById(ViewIds.adStore);
            View advertiserView = adView.findViewById(ViewIds.adAdvertiser);
            View callToActionView = adView.findViewById(ViewIds.adCallToAction);

            // Registering each view tells the SDK which view shows which asset; the
            // adView.getXView() calls below return these same views.
            adView.setIconView(iconView);
            adView.setHeadlineView(headlineView);
            adView.setBodyView(bodyView);
            adView.setStarRatingView(starRatingView);
            adView.setPriceView(priceView);
            adView.setStoreView(storeView);
            adView.setAdvertiserView(advertiserView);
            adView.setCallToActionView(callToActionView);
            adView.setMediaView(mediaView);

            // Headline has no null check, so it is always written. Body and call to action are
            // written here and again in their checks below.
            TextView headlineTextView = (TextView) headlineView;
            headlineTextView.setText(nativeAd.getHeadline());
            TextView bodyTextView = (TextView) bodyView;
            bodyTextView.setText(nativeAd.getBody());
            Button callToActionButton = (Button) callToActionView;
            callToActionButton.setText(nativeAd.getCallToAction());

            // A missing body, call to action, rating or advertiser uses INVISIBLE, which keeps its
            // space; a missing icon, price or store uses GONE, which collapses it.
            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }

            // getStarRating is a boxed Double, so the null check comes before floatValue().
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // Layout overrides: body and store are always hidden, rating and advertiser always shown.
            bodyView.setVisibility(View.GONE);
            // These run after the null checks and override them. A missing rating or advertiser
            // still ends VISIBLE, showing whatever the view held before, and a present body or
            // store still ends GONE.
            starRatingView.setVisibility(View.VISIBLE);
            advertiserView.setVisibility(View.VISIBLE);
            storeView.setVisibility(View.GONE);
            // Called last, after every asset view is registered and filled; it is skipped if
            // anything above throws.
            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            // Failure is only printed, so the caller of the load still adds the view to its
            // container.
            e.printStackTrace();
        }
    }

    /**
     * Calls destroy() on the last populated ad. The field keeps its reference, so a second call reaches
     * the same object again.
     */
    public static void destroyNativeAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    /**
     * A null layout throws inside the try and is only printed, so callers may pass null.
     */
    public static void hideLayout(RelativeLayout relativeLayout) {
        try {
            relativeLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each passing call creates a new AdView, overwrites bannerAd, and adds it to adContainer
     * without removing existing children. Calling twice on one container therefore adds two
     * banners.
     */
    public static void loadBannerAd(Context context, RelativeLayout adContainer) {
        try {
            if (!FireBaseInitializeApp.isAdsPurchased()) {
                if (FireBaseInitializeApp.isGooglePlayStoreUser()) {
                    if (DialogHelper.isOnline(context)) {
                        // Create a new ad view.
                        bannerAd = new AdView(context);
                        // The width is the current screen width in dp, for example 360, and the
                        // SDK picks the banner height for that width in the current orientation.
                        bannerAd.setAdSize(getAdSize(context));
                        bannerAd.setAdUnitId(AppConfig.bannerAdUnitId);

                        // Start loading the ad in the background.
                        bannerAd.loadAd(buildAdRequest());

                        //Ad Container
                        adContainer.setVisibility(View.VISIBLE);
                        // The container is shown as soon as the load starts, before any ad content
                        // arrives.
                        adContainer.addView(bannerAd);

                        // Only a load failure is acted on, with a log line; onAdClicked just
                        // defers to the base class.
                        bannerAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                Log.e(logTag, "Banner Ad Failed to Load!");
                            }
                        });
                    } else {
                        // Any failed check hides the container this same way, without creating a
                        // view.
                        hideLayout(adContainer);
                    }
                } else {
                    hideLayout(adContainer);
                }
            } else {
                hideLayout(adContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same checks as loadBannerAd, but with the fixed size AdSize.MEDIUM_RECTANGLE and no listener, so a
     * failed load is silent.
     */
    public static void loadInlineBannerAd(Context context, RelativeLayout adContainer) {
        try {

            if (!FireBaseInitializeApp.isAdsPurchased()) {
                if (FireBaseInitializeApp.isGooglePlayStoreUser()) {
                    if (DialogHelper.isOnline(context)) {
                        // Create a new ad view.
                        bannerAd = new AdView(context);
                        // A fixed 300x250 dp size. The bannerAd field is shared with loadBannerAd,
                        // so it holds whichever banner was created last.
                        bannerAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        bannerAd.setAdUnitId(AppConfig.bannerAdUnitId);

                        // Start loading the ad in the background.
                        bannerAd.loadAd(buildAdRequest());

                        //Ad Container
                        adContainer.setVisibility(View.VISIBLE);
                        adContainer.addView(bannerAd);
                    } else {
                        hideLayout(adContainer);
                    }
                } else {
                    hideLayout(adContainer);
                }
            } else {
                hideLayout(adContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When the checks pass, nativeAdContainer receives adView after the ad loads. When a check
     * fails, only hideLayout is hidden and nativeAdContainer is left as it is.
     */
    public static void loadNativeAd(Context context, FrameLayout nativeAdContainer, RelativeLayout hideLayout, NativeAdView adView) {
        try {

            if (!FireBaseInitializeApp.isAdsPurchased()) {
                if (FireBaseInitializeApp.isGooglePlayStoreUser()) {
                    if (DialogHelper.isOnline(context)) {
                        // Requests native ads with AppConfig.splashAdUnitId.
                        AdLoader.Builder builder = new AdLoader.Builder(context, AppConfig.splashAdUnitId);

                        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                            @Override

                            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                                // Binds first, then clears the container so adView becomes its
                                // only child. This runs once for each ad the loader delivers.
                                populateNativeAdView(unifiedNativeAd, adView);
                                nativeAdContainer.removeAllViews();
                                nativeAdContainer.addView(adView);
                            }
                        });

                        // Video assets in the native ad start muted.
                        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                        builder.withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).build());

                        AdLoader adLoader = builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                // A failed load is neither logged nor hidden, so the container
                                // keeps whatever it showed before.
                                super.onAdFailedToLoad(adError);

                            }
                        }).build();

                        adLoader.loadAd(buildAdRequest());
                    } else {
                        hideLayout(hideLayout);
                    }
                } else {
                    hideLayout(hideLayout);
                }
            } else {
                hideLayout(hideLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does the same as destroyNativeAd.
     */
    public static void clearNativeAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }


    //endregion

}
