/*
 * Lists the saved favourite devices and lets the user remove one by tapping it. refreshFavourites
 * reloads the list from a new DeviceStore, toggles the empty-state text and installs a fresh
 * FavouriteAdapter that shares the favourites list and the click callback. The callback looks up
 * the tapped DeviceLabel by position, removes it from the store by its label and calls
 * refreshFavourites again. getDeviceIcon is a static mapping from a Bluetooth class value to a
 * drawable. Back navigation runs through an interstitial manager whose callbacks finish the
 * screen.
 */
package com.talverel.bluetooth.beltador.activities;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdsApplication;
import app.ads.InterstitialManager;
import app.common.AppConfig;
import app.common.DrawableIds;
import app.common.FavouriteCallback;
import app.common.LayoutIds;
import app.common.ValueIds;
import app.common.ViewIds;
import beltador.DeviceLabel;
import devicelist.FavouriteAdapter;
import store.DeviceStore;

public class FavouriteDeviceActivity extends AppCompatActivity {

    ImageView backButton;
    TextView emptyView;
    RecyclerView recyclerView;
    DeviceStore favouriteStore;
    FavouriteAdapter adapter;
    FavouriteCallback itemClickListener;
    /**
     * Raw list of DeviceLabel entries that each refreshFavourites replaces. The click callback
     * indexes into the current list, which is the same list the adapter displays.
     */
    List favourites = new ArrayList<>();
    public static Activity instance;
    InterstitialManager interstitialManager;

    private void refreshBannerAd(){
        loadBannerAd();
    }

    private void loadBannerAd(){
        AdsApplication.loadBannerAd(this,findViewById(ViewIds.bannerContainer));
    }

    /**
     * Explicit cases are matched first. Any remaining value from 1024 up to 1279 falls back to the
     * audio icon, from 1280 up to 1535 to the peripheral icon, and everything else gets the
     * generic icon.
     */
    public static int getDeviceIcon(int majorClass) {
        // The cases mix major-class constants with full device-class constants. For example, 1040
        // (AUDIO_VIDEO_MICROPHONE) matches its own case and gets the audio icon, while 1028 misses
        // every case and reaches the range fallback.
        switch (majorClass) {

            case BluetoothClass.Device.Major.COMPUTER:
                return DrawableIds.computer;

            case BluetoothClass.Device.Major.PHONE:
                return DrawableIds.phone;

            case BluetoothClass.Device.Major.NETWORKING:
                return DrawableIds.networking;

            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return DrawableIds.audioVideo;

            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                return DrawableIds.audio;

            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                return DrawableIds.portableAudio;

            case BluetoothClass.Device.Major.PERIPHERAL:
                return DrawableIds.peripheral;

            case BluetoothClass.Device.Major.IMAGING:
                return DrawableIds.imaging;

            case BluetoothClass.Device.Major.WEARABLE:
                return DrawableIds.wearable;

            case BluetoothClass.Device.Major.TOY:
                return DrawableIds.toy;

            case BluetoothClass.Device.Major.HEALTH:
                return DrawableIds.health;

            default:

                // Remaining audio/video and peripheral device classes
                if (majorClass >= BluetoothClass.Device.Major.AUDIO_VIDEO && majorClass < BluetoothClass.Device.Major.IMAGING) {
                    // For example, 1028 is below PERIPHERAL (1280) and gets the audio icon, while
                    // 1300 lies between 1280 and IMAGING (1536) and gets the peripheral icon.
                    return majorClass < BluetoothClass.Device.Major.PERIPHERAL ? DrawableIds.audio : DrawableIds.peripheral;
                }

                return DrawableIds.otherDevice;
        }
    }

    @Override
    public void onBackPressed() {
        if (interstitialManager != null) {
            interstitialManager.showIfStarted(this);
            return;
        } else {
            exitWithoutAd();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    private void exitWithoutAd() {
        // Sets the shared AppConfig.showingRateDialog flag, then finishes without a transition
        // animation.
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void initExitHandler() {
        // Both dismissed and failed-to-show finish the screen, so leaving does not depend on an ad
        // being shown.
        interstitialManager = new InterstitialManager(this) {
            @Override
            public void onAdDismissed() {
                exitWithoutAd();
            }

            @Override
            public void onAdFailedToShow() {
                exitWithoutAd();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFavouriteDevice);
        instance=this;
        getWindow().setStatusBarColor(ContextCompat.getColor(this, ValueIds.statusBarColor));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, ValueIds.statusBarColor));
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);
        // Created before the back button listener is set, because that listener calls
        // onBackPressed, which uses this manager.
        initExitHandler();
        backButton=findViewById(ViewIds.backButton);
        emptyView=findViewById(ViewIds.emptyText);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Must be assigned before the first refreshFavourites, because each new adapter is built
        // with this callback.
        itemClickListener=new FavouriteCallback() {
            @Override
            public void onItemClick(int position) {
                DeviceLabel favourite = (DeviceLabel) favourites.get(position);
                // Removal goes by the entry's label, and the whole list and adapter are then
                // rebuilt rather than the existing adapter being notified.
                favouriteStore.removeFavorite(favourite.getLabel());
                refreshFavourites();
            }
        };
        refreshFavourites();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner ad reloads every time the screen returns to the front.
        refreshBannerAd();
    }

    public void refreshFavourites(){
        // A new store is created on each call, and its favourites replace the list field, so
        // positions passed to the click callback refer to this latest list.
        this.favouriteStore=new DeviceStore(this);
        this.favourites = this.favouriteStore.getFavourites();
        // An empty list shows the empty-state text, and any entry hides it.
        if (favourites.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        recyclerView=findViewById(ViewIds.favouriteList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        adapter=new FavouriteAdapter(this,this,this.favourites,itemClickListener);
        recyclerView.setAdapter(adapter);
    }
}
