/*
 * Confirmation screen shown once a device is found. Its close button finishes the search, find and
 * help screens through their static references, then finishes itself. System back does nothing. A
 * native ad loads on each resume, is cleared on pause and is destroyed on destroy.
 * foundDoneActivity is set in onCreate and cleared in onDestroy only while it still points to this
 * instance.
 */
package com.talverel.bluetooth.beltador;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdsApplication;

import com.google.android.gms.ads.nativead.NativeAdView;

import app.common.AppConfig;

public class FoundDoneActivity extends AppCompatActivity {
    
    public static Activity foundDoneActivity;
    
    Button closeButton;

    private void reloadAd() {
        loadNativeAd();
    }

    /**
     * Each static reference is null-checked, because that screen may never have opened or may
     * already have cleared its reference when destroyed.
     */
    private void closeAllScreens() {
        if (SearchActivity.currentActivity != null) {
            SearchActivity.currentActivity.finish();
        }
        if (FindActivity.currentActivity != null) {
            FindActivity.currentActivity.finish();
        }
        if (HelpActivity.helpActivity != null) {
            HelpActivity.helpActivity.finish();
        }
        finish();
        overridePendingTransition(0, 0);
    }

    private void loadNativeAd() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        // Inflates a new NativeAdView with no parent on every call. It passes both the native ad
        // frame and ad_layout to AdsApplication.
        AdsApplication.loadNativeAd(this, (FrameLayout) findViewById(R.id.native_ad_layout), relativeLayout, (NativeAdView) getLayoutInflater().inflate(R.layout.layout_native_ad, null));
    }

    /**
     * Empty body, so system back is ignored and the close button is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An exception during setup is printed and not rethrown.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_found_done);
            foundDoneActivity = this;
            AppConfig.showingRateDialog = true;
            Button button = (Button) findViewById(R.id.btn_close);
            this.closeButton = button;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FoundDoneActivity.this.closeAllScreens();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points here, so a newer instance's reference
        // survives.
        if (foundDoneActivity == this) foundDoneActivity = null;
        AdsApplication.destroyNativeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad is cleared on pause; onResume loads a new one.
        AdsApplication.clearNativeAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadAd();
    }
}
