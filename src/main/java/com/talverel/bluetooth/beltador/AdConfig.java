package com.talverel.bluetooth.beltador;

/**
 * Ad settings of the consent screen: the preference keys they are stored under and the values read
 * on each resume. adsType "1" means AdMob requests, "2" Ad Manager requests.
 */
public class AdConfig {

    public static final String DEF_ADS_BANNER_ID = "DEF_ADS_BANNER_ID";
    public static final String DEF_ADS_INTER_ID = "DEF_ADS_INTER_ID";
    public static final String DEF_ADS_REWARD_ID = "DEF_ADS_REWARD_ID";
    public static final String DEF_ADS_NATIVE_ID = "DEF_ADS_NATIVE_ID";
    public static final String DEF_ADS_OPEN_ID = "DEF_ADS_OPEN_ID";
    public static final String DEF_ADS_TYPE = "DEF_ADS_TYPE";

    public static String MAX_ADS_COUNT = "MAX_ADS_COUNT";

    public static String bannerAdId = "";
    public static String interstitialAdId = "";
    public static String rewardAdId = "";
    public static String nativeAdId = "";
    public static String openAdId = "";
    public static String adsType = "";

    public static boolean consentScreenShown = false;
}
