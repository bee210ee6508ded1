/*
 * Full-screen exit screen that offers two choices, leaving the app or going back to a home screen,
 * and shows a medium-rectangle banner on each resume when the ad flags allow it. onCreate sets the
 * window features before content is set; initViews wires the two click targets; onResume runs
 * updateAd, which either loads a fresh AdView into the container or hides it. Layout and view ids
 * come from the Layouts and Ids classes, and the ad settings from static AdConfig fields.
 */
package rb.exit.nativelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.DialogHelper;
import exitads.AdConfig;
import exitads.Ids;
import exitads.Layouts;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ExitAppActivity extends Activity {


    RelativeLayout exitLayout, homeLayout;
    RelativeLayout adContainer;
    AdRequest adRequest;
    TextView titleText, messageText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why they come
        // before initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // Any failure while binding views is printed, and the screen stays up without listeners.
        try {
            setContentView(Layouts.activity_exit_app);
            exitLayout = findViewById(Ids.exit_layout);
            homeLayout = findViewById(Ids.home_layout);
            titleText = findViewById(Ids.title_text);
            messageText = findViewById(Ids.message_text);
            exitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitApp();
                }
            });
            homeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHome();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the whole task to the background and then finishes this screen, so the app leaves the
     * foreground without finishing its other activities.
     */
    protected void exitApp() {
            moveTaskToBack(true);
            finish();
    }

    protected void goHome(){
        // Only the class of the stored home instance is used, to start a new copy of that screen;
        // with none configured, every activity of this affinity in the task is finished.
        if (AdConfig.homeActivity !=null) {
            startActivity(new Intent(getApplicationContext(), AdConfig.homeActivity.getClass()));
            finish();
        }else{
            finishAffinity();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; exitApp then also moves the task to the
        // back.
        super.onBackPressed();
        exitApp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAd();
    }

    private void updateAd() {
        // The ad is shown only if ads are not disabled, the device is online and adsEnabled is
        // set; every other case hides the container.
        if (!AdConfig.adsDisabled && DialogHelper.isOnline(this)) {
            if (AdConfig.adsEnabled) {
                loadAd();
            } else {
                hideAd();
            }
        } else {
            hideAd();
        }
    }

    private void hideAd() {
        adContainer = findViewById(Ids.ad_container);
        adContainer.setVisibility(View.GONE);
    }

    private void loadAd() {
        try {
            adRequest = new AdRequest.Builder().build();
            adContainer = (RelativeLayout) findViewById(Ids.ad_container);
            adContainer.setVisibility(View.VISIBLE);
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(AdConfig.adUnitId);
            adView.loadAd(adRequest);
            // Each new AdView replaces any earlier one in the container, so repeated resumes keep
            // a single banner.
            adContainer.removeAllViews();
            adContainer.addView(adView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
