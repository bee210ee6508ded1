package exitads;

import android.app.Activity;

/**
 * Settings of the exit screen, written by AdsManager and read by ExitAppActivity.
 */
public class AdConfig {
    public static Activity homeActivity;
    public static boolean adsDisabled;
    public static boolean adsEnabled;
    public static String adUnitId;
}
