/*
 * Decides, each time this screen resumes, whether to show an adaptive banner ad, and lets the user
 * reset their ad choices. onResume copies ad unit ids and the ad type from stored preferences into
 * static AdConfig fields, then runs checkConsentAndLoadAds. That method reads the REMOVE_ADS,
 * EEA_USER, ADS_CONSENT_SET and GOOGLE_PLAY_STORE_USERS_ONLY flags and the network state to
 * request consent, load a banner or hide the ad layout. loadAds relies on AdConfig.adsType having
 * been refreshed first. The deactivate button clears three preference flags and restarts
 * SplashActivity in a fresh task.
 */
package com.talverel.bluetooth.beltador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import app.common.DialogHelper;
import prefs.PreferenceManager;

public class ConsentActivity extends Activity {

    /**
     * Looked up in onCreate and again in loadAds; it hosts whichever banner view is created.
     */
    private FrameLayout adViewContainer;
    private AdView adView;
    private AdManagerAdView adManagerAdView;
    /**
     * Only the request matching AdConfig.adsType ("1" for this one, "2" for adManagerRequest) is
     * built, and the other stays as it was.
     */
    AdRequest adRequest;
    AdManagerAdRequest adManagerRequest;
    Button deactivateButton;
    RelativeLayout adLayout;

    /**
     * Decision tree, for example: ads not removed, online, EEA_USER true and ADS_CONSENT_SET false
     * leads to requestConsent. A non-EEA user with GOOGLE_PLAY_STORE_USERS_ONLY true gets loadAds,
     * and with it false gets the layout hidden.
     */
    private void checkConsentAndLoadAds()
    {
        boolean adsShouldBeHidden = false;
        if (!PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false))
        {
            if (DialogHelper.isOnline(this))
            {
                if (PreferenceManager.getInstance().getBoolean("EEA_USER", false))
                {
                    if (!PreferenceManager.getInstance().getBoolean("ADS_CONSENT_SET", false))
                    {
                        // With consent not yet recorded, control passes to ConsentHelper with this
                        // activity given as both arguments, and this method neither loads nor
                        // hides ads on this path.
                        ConsentHelper.requestConsent(this,this);
                    }
                    else
                    {
                        if (PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false))
                        {
                            loadAds();
                        }
                        else
                        {
                            adsShouldBeHidden = true;
                        }
                    }
                }
                else
                {
                    if (PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false))
                    {
                        loadAds();
                    }
                    else
                    {
                        adsShouldBeHidden = true;
                    }
                }
            }
            else
            {
                adsShouldBeHidden = true;
            }
        }
        else
        {
            adsShouldBeHidden = true;
        }
        // Only the hide path changes visibility here, and the load path leaves the layout as
        // inflated.
        if (adsShouldBeHidden)
        {
            hideAdLayout();
        }
    }

    private void hideAdLayout() {
        // The layout is looked up on each call rather than reusing a field set in onCreate.
        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        adLayout.setVisibility(View.GONE);
    }

    private void loadAds() {
        try {
            // When non-personalized ads are requested, the extras bundle carries "npa" = "1"
            // through the AdMob adapter's network extras. Otherwise a plain request is built.
            if (PreferenceManager.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                // An adsType other than "1" or "2" builds no request here and creates no view
                // below.
                if (AdConfig.adsType.equals("1")) {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adRequest = builder.build();
                } else if (AdConfig.adsType.equals("2")) {
                    AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adManagerRequest = builder.build();
                }
            } else {
                if (AdConfig.adsType.equals("1")) {
                    adRequest = new AdRequest.Builder().build();
                } else if (AdConfig.adsType.equals("2")) {
                    adManagerRequest = new AdManagerAdRequest.Builder().build();
                }
            }

            adViewContainer = findViewById(R.id.ad_view_container);
            if (AdConfig.adsType.equals("1")) {
                adView = new AdView(this);
                adView.setAdUnitId(AdConfig.bannerAdId);
                // Clearing the container first means a second onResume replaces the earlier banner
                // instead of stacking another one.
                adViewContainer.removeAllViews();
                adViewContainer.addView(adView);
                // The size is set after the view is attached and before loadAd.
                AdSize adSize = getAdSize();
                adView.setAdSize(adSize);
                adView.loadAd(adRequest);
            } else if (AdConfig.adsType.equals("2")) {
                adManagerAdView = new AdManagerAdView(this);
                adManagerAdView.setAdUnitId(AdConfig.bannerAdId);
                adViewContainer.removeAllViews();
                adViewContainer.addView(adManagerAdView);
                AdSize adSize = getAdSize();
                adManagerAdView.setAdSize(adSize);
                adManagerAdView.loadAd(adManagerRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the display width to dp for the anchored adaptive size, for example 1080 px at
     * density 2.75 gives 392 dp, since the cast truncates 392.7.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen mode is applied before setContentView inflates the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_consent);
        adViewContainer = findViewById(R.id.ad_view_container);
        deactivateButton = (Button) findViewById(R.id.btn_deactivate);
        // A static flag shared through AdConfig marks that this screen has been shown.
        AdConfig.consentScreenShown=true;
        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting these flags means the next run of the consent check treats the user as
                // not having chosen. The three task flags drop the current back stack so
                // SplashActivity becomes the root of a new task.
                PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
                PreferenceManager.getInstance().putBoolean("SHOW_NON_PERSONALIZE_ADS", false);
                PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET", false);
                Intent i = new Intent(ConsentActivity.this, SplashActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        try {

            super.onResume();
            // These reads run on every resume and must finish before the consent check, because
            // loadAds reads bannerAdId and adsType from AdConfig.
            AdConfig.bannerAdId = PreferenceManager.getInstance().getString(AdConfig.DEF_ADS_BANNER_ID, "");
            AdConfig.interstitialAdId = PreferenceManager.getInstance().getString(AdConfig.DEF_ADS_INTER_ID, "");
            AdConfig.rewardAdId = PreferenceManager.getInstance().getString(AdConfig.DEF_ADS_REWARD_ID, "");
            AdConfig.nativeAdId = PreferenceManager.getInstance().getString(AdConfig.DEF_ADS_NATIVE_ID, "");
            AdConfig.openAdId = PreferenceManager.getInstance().getString(AdConfig.DEF_ADS_OPEN_ID, "");
            AdConfig.adsType = PreferenceManager.getInstance().getString(AdConfig.DEF_ADS_TYPE, "");
            AdConfig.MAX_ADS_COUNT = PreferenceManager.getInstance().getString("MAX_ADS_COUNT", "");
            // onResume already runs on the main thread, so runOnUiThread runs the check
            // immediately rather than queueing it.
            runOnUiThread (new Runnable()
            {
                @Override
                public void run()
                {

                    checkConsentAndLoadAds();
                }
            });
        } catch (Exception ex) {
            ex.toString();
        }
    }
}
