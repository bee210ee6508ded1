/*
 * A confirmation screen shown once the tracked device is found. It displays the name and distance
 * label that FindActivity passed as extras, animates the check icon and may show the rate dialog.
 * A native ad is requested on every resume and cleared on pause. The done button and back both
 * close every screen of the search flow through their static instance fields, then close this one.
 */
package com.talverel.bluetooth.beltador.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.nativead.NativeAdView;

import app.ads.AdsApplication;
import app.common.AppConfig;
import app.common.AttrIds;
import app.common.DialogHelper;
import app.common.LayoutIds;
import app.common.ValueIds;
import app.common.ViewIds;

public class FoundDoneActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only when it still points at this object.
     */
    public static Activity instance;

    ImageView checkIcon;
    Button doneButton;
    Animation scaleAnimation;
    Animation fadeAnimation;
    private void showAd(){
        loadNativeAd();
    }
    /**
     * Each static reference is null-checked, so screens the user never opened are skipped. This
     * activity finishes last, with no exit transition.
     */
    private void finishAllActivities() {
        if (SearchActivity.currentActivity != null) {
            SearchActivity.currentActivity.finish();
        }

        if (FindActivity.instance != null) {
            FindActivity.instance.finish();
        }

        if (HelpActivity.instance != null) {
            HelpActivity.instance.finish();
        }

        if (FavouriteDeviceActivity.instance != null) {
            FavouriteDeviceActivity.instance.finish();
        }

        if (BluetoothInfoActivity.currentActivity != null) {
            BluetoothInfoActivity.currentActivity.finish();
        }

        if (DeviceInfoActivity.instance != null) {
            DeviceInfoActivity.instance.finish();
        }
        if (PairedDeviceActivity.instance != null) {
            PairedDeviceActivity.instance.finish();
        }


        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The ad view is inflated without a parent; AdsApplication receives it together with the frame
     * and the container to place it in.
     */
    private void loadNativeAd() {
        RelativeLayout adContainer = findViewById(ViewIds.adContainer);

        FrameLayout nativeFrame = findViewById(ViewIds.nativeAdFrame);

        NativeAdView nativeAdView = (NativeAdView) getLayoutInflater().inflate(LayoutIds.nativeAdLayout, null);

        AdsApplication.loadNativeAd(
                this,
                nativeFrame,
                adContainer,
                nativeAdView
        );
    }

    /**
     * AnimationSet(false) lets each child keep its own interpolator, while fade and scale run
     * together on the icon.
     */
    private void startIconAnimations() {
        AnimationSet iconAnimations = new AnimationSet(false);
        iconAnimations.addAnimation(fadeAnimation);
        iconAnimations.addAnimation(scaleAnimation);
        checkIcon.startAnimation(iconAnimations);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the whole flow is closed, not only this screen.
        super.onBackPressed();
        finishAllActivities();
    }

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFoundDone);
        instance = this;

        getWindow().setStatusBarColor(
                ContextCompat.getColor(this, ValueIds.statusBarColor)
        );

        getWindow().setNavigationBarColor(
                ContextCompat.getColor(this, ValueIds.statusBarColor)
        );
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(
                        getWindow(),
                        getWindow().getDecorView()
                );

        windowInsetsController.setAppearanceLightStatusBars(true);
        windowInsetsController.setAppearanceLightNavigationBars(true);

        AppConfig.showingRateDialog=true;

        Intent intent= getIntent();
        String name= intent.getStringExtra("device_name");
        String distance= intent.getStringExtra("device_distance");

        scaleAnimation= AnimationUtils.loadAnimation(this, AttrIds.scaleIn);
        fadeAnimation= AnimationUtils.loadAnimation(this, AttrIds.fadeIn);

        doneButton=findViewById(ViewIds.doneButton);
        checkIcon=findViewById(ViewIds.checkIcon);
        startIconAnimations();
        doneButton.setOnClickListener(e->{
            finishAllActivities();
        });
        // Runs on every creation; showRatePrompt itself limits how often the dialog appears.
        showRatePrompt(this);

        TextView deviceName= findViewById(ViewIds.foundDeviceName);
        TextView deviceDistance=findViewById(ViewIds.foundDeviceDistance);
        deviceName.setText(name);
        deviceDistance.setText(distance);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
        // destroyNativeAd runs on destroy, while onPause only clears the ad so that onResume can
        // request a new one.
        AdsApplication.destroyNativeAd();
    }
    @Override
    protected void onPause(){
        super.onPause();
        AdsApplication.clearNativeAd();
    }
    @Override public void onResume(){
        super.onResume();
        showAd();
    }




    /**
     * The stored count rises by one on every call, and the dialog shows only while the new value
     * is at most 2. For example, a stored 0 becomes 1 and shows the dialog, while a stored 2
     * becomes 3 and does not. The count is saved either way.
     */
    public void showRatePrompt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rate_app", Context.MODE_PRIVATE);
        int launchCount = prefs.getInt("rate_count", 0);
        launchCount++;
        if (launchCount<=2){
            DialogHelper.showRateDialog(context);
        }
        prefs.edit().putInt("rate_count", launchCount).apply();
    }

}
