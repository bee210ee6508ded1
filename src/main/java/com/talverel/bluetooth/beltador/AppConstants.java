package com.talverel.bluetooth.beltador;

import app.common.AppConfig;

/**
 * Fixed ids and paths of SplashActivity_NativeAd_New: the consent publisher, the remove-ads product,
 * its ad units and the font it draws the consent dialog with (under src/main/assets).
 */
public class AppConstants {
    public static final String PUBLISHER_ID = "pub-0000000000000000";
    public static final String REMOVE_ADS_SKU = AppConfig.removeAdsProductId;
    public static final String INTERSTITIAL_AD_UNIT = AppConfig.interstitialAdUnitId;
    public static final String NATIVE_AD_UNIT = AppConfig.nativeAdUnitId;
    public static final String FONT_PATH = "fonts/DejaVuSans.ttf";
}
