package com.talverel.bluetooth.beltador;

/**
 * Fixed ids and paths of SplashActivity_NativeAd_New: the consent publisher, the remove-ads product,
 * its ad units and the font it draws the consent dialog with (under src/main/assets).
 */
public class AppConstants {
    public static final String PUBLISHER_ID = "pub-0000000000000000";
    public static final String REMOVE_ADS_SKU = "ad.free_remove.ads";
    public static final String INTERSTITIAL_AD_UNIT = "ca-app-pub-0000000000000000/0000000002";
    public static final String NATIVE_AD_UNIT = "ca-app-pub-0000000000000000/0000000004";
    public static final String FONT_PATH = "fonts/DejaVuSans.ttf";
}
