/*
 * Process-wide settings kept as mutable statics: the store link prefix, ad unit IDs, a product ID,
 * and flags for ads and the rate dialog.
 */
package app.common;

import android.app.Application;

public abstract class AppConfig extends Application {
  /**
   * DialogHelper appends the app's package name to this to build the rating and share link.
   */
  public static String storeUrlPrefix = "https://play.google.com/store/apps/details?id=";
  public static String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000001";
  public static String interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000002";
  public static String rewardedAdUnitId = "ca-app-pub-0000000000000000/0000000003";
  public static String nativeAdUnitId = "ca-app-pub-0000000000000000/0000000004";
  public static String appOpenAdUnitId = "ca-app-pub-0000000000000000/0000000005";
  public static String splashAdUnitId = "ca-app-pub-0000000000000000/0000000006";
  public static String removeAdsProductId = "ad.free_remove.ads";
  public static boolean adsEnabled = true;
  public static boolean adsRemoved;
	public static boolean showingRateDialog;
}
