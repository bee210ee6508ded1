package exitads;

import android.app.Activity;
import android.content.Intent;

import rb.exit.nativelibrary.ExitAppActivity;

/**
 * Entry point of the exit screen: init keeps the home screen, showExitAd stores the ad settings and
 * opens ExitAppActivity from it.
 */
public class AdsManager {

    public static void init(Activity activity) {
        AdConfig.homeActivity = activity;
    }

    public static void showExitAd(boolean adsDisabled, boolean adsEnabled, String adUnitId) {
        AdConfig.adsDisabled = adsDisabled;
        AdConfig.adsEnabled = adsEnabled;
        AdConfig.adUnitId = adUnitId;
        if (AdConfig.homeActivity != null) {
            AdConfig.homeActivity.startActivity(new Intent(AdConfig.homeActivity, ExitAppActivity.class));
        }
    }
}
