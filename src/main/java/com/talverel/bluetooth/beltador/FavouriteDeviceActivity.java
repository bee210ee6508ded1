/*
 * Lists the favourite devices kept in DeviceStore, and tapping a row removes that device and
 * rebuilds the list. refreshList reads the store, shows or hides the empty message, and builds a
 * new RecyclerView adapter around the current list and the shared itemListener. onCreate must
 * assign itemListener before its first refreshList call, because the adapter receives it when
 * built. Back shows an interstitial whose callbacks close the screen, or closes directly when
 * there is none. A banner ad reloads on each resume. deviceIcon and deviceTypeName map a Bluetooth
 * major device class to a drawable or a label.
 */
package com.talverel.bluetooth.beltador;

import android.bluetooth.BluetoothClass;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import devicelist.FavouriteAdapter;

import app.ads.AdsApplication;
import app.ads.InterstitialManager;

import store.DeviceStore;

import beltador.DeviceLabel;

import java.util.ArrayList;
import java.util.List;

import app.common.AppConfig;
import app.common.FavouriteCallback;

public class FavouriteDeviceActivity extends AppCompatActivity {
    /**
     * Built by initExitAd in onCreate. onBackPressed shows it when non-null instead of closing.
     */
    InterstitialManager exitAd;
    ImageView backButton;
    /**
     * Replaced on every refreshList; the item listener removes through whichever instance was
     * stored last.
     */
    DeviceStore favDb;
    RecyclerView favList;
    FavouriteAdapter adapter;
    FavouriteCallback itemListener;
    TextView emptyText;
    /**
     * Replaced by refreshList with the store's current list; adapter positions index into this
     * list.
     */
    List<DeviceLabel> favourites = new ArrayList();

    private void reloadAd() {
        loadBannerAd();
    }

    /**
     * Sets AppConfig.showingRateDialog, then finishes with the transition animation disabled (0, 0).
     */
    private void closeScreen() {
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Loads the banner into the ad_layout container. It is called from onResume, so it runs each
     * time the screen returns to the foreground.
     */
    private void loadBannerAd() {
        AdsApplication.loadBannerAd(this, (RelativeLayout) findViewById(R.id.ad_layout));
    }

    /**
     * When an exit ad is shown, this screen closes only after the ad is dismissed or fails to
     * show, through onAdDismissed or onAdFailedToShow.
     */
    private void initExitAd() {
        this.exitAd = new InterstitialManager(this) {
            @Override
            public void onAdFailedToShow() {
                FavouriteDeviceActivity.this.closeScreen();
            }

            @Override
            public void onAdDismissed() {
                FavouriteDeviceActivity.this.closeScreen();
            }
        };
    }

    /**
     * Compares the argument with nine BluetoothClass major constants. For example, Major.PHONE
     * gives ic_phone. A value equal to none of them, such as a full device class that still
     * carries minor bits, gives ic_uncategorized_device.
     */
    public static int deviceIcon(int deviceClass) {
        if (deviceClass == BluetoothClass.Device.Major.COMPUTER) {
            return R.drawable.ic_computer;
        }
        if (deviceClass == BluetoothClass.Device.Major.PHONE) {
            return R.drawable.ic_phone;
        }
        if (deviceClass == BluetoothClass.Device.Major.NETWORKING) {
            return R.drawable.ic_networking_device;
        }
        if (deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            return R.drawable.ic_audio_device;
        }
        if (deviceClass == BluetoothClass.Device.Major.PERIPHERAL) {
            return R.drawable.ic_peripheral_device;
        }
        if (deviceClass == BluetoothClass.Device.Major.IMAGING) {
            return R.drawable.ic_imaging_device;
        }
        if (deviceClass == BluetoothClass.Device.Major.WEARABLE) {
            return R.drawable.ic_wearable_device;
        }
        if (deviceClass == BluetoothClass.Device.Major.TOY) {
            return R.drawable.ic_toy_device;
        }
        // HEALTH is the last constant checked; anything else falls back to the uncategorized icon.
        return deviceClass != BluetoothClass.Device.Major.HEALTH ? R.drawable.ic_uncategorized_device : R.drawable.ic_health_device;
    }

    /**
     * Checks the same nine constants in the same order as deviceIcon. For example, AUDIO_VIDEO
     * gives "Audio", WEARABLE gives "Wearable Watch", and an unmatched value gives
     * "Uncategorized".
     */
    public static String deviceTypeName(int deviceClass) {
        return deviceClass != BluetoothClass.Device.Major.COMPUTER ? deviceClass != BluetoothClass.Device.Major.PHONE ? deviceClass != BluetoothClass.Device.Major.NETWORKING ? deviceClass != BluetoothClass.Device.Major.AUDIO_VIDEO ? deviceClass != BluetoothClass.Device.Major.PERIPHERAL ? deviceClass != BluetoothClass.Device.Major.IMAGING ? deviceClass != BluetoothClass.Device.Major.WEARABLE ? deviceClass != BluetoothClass.Device.Major.TOY ? deviceClass != BluetoothClass.Device.Major.HEALTH ? "Uncategorized" : "Health/Fitness" : "Toy" : "Wearable Watch" : "Imaging" : "Peripheral" : "Audio" : "Networking" : "Phone" : "Computer";
    }

    /**
     * Rebuilds everything on each call: a new store, a new layout manager and a new adapter, with
     * no incremental update.
     */
    public void refreshList() {
        DeviceStore favouriteDbHelper = new DeviceStore(this);
        this.favDb = favouriteDbHelper;
        List<DeviceLabel> favourites = favouriteDbHelper.getFavourites();
        this.favourites = favourites;
        // The empty message shows only when there are no favourites.
        this.emptyText.setVisibility(favourites.size() == 0 ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_fav);
        this.favList = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.favList.setHasFixedSize(true);
        // The adapter holds this.favourites and itemListener, so itemListener must already be set
        // when this runs.
        FavouriteAdapter favouriteAdapter = new FavouriteAdapter(this, this, this.favourites, this.itemListener);
        this.adapter = favouriteAdapter;
        this.favList.setAdapter(favouriteAdapter);
    }

    @Override
    public void onBackPressed() {
        // With an exit ad, show it and let its callbacks close the screen; otherwise close
        // directly, and super.onBackPressed runs afterwards with no transition animation.
        if (exitAd != null) {
            exitAd.showIfStarted(this);
            return;
        } else {
            closeScreen();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_device);
        // Runs before the listeners are attached, so a back press already finds exitAd set.
        initExitAd();
        this.backButton = (ImageView) findViewById(R.id.img_back);
        this.emptyText = (TextView) findViewById(R.id.txt_empty);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the on-screen button follows the same exit-ad path
                // as system back.
                FavouriteDeviceActivity.this.onBackPressed();
            }
        });
        // Removes the tapped device from the favourites and reloads the list.
        this.itemListener = new FavouriteCallback() {
            @Override
            public void onItemClick(int position) {
                // position indexes this.favourites, which is the list the current adapter was
                // built from. The row is removed by its label, the stored name.
                FavouriteDeviceActivity.this.favDb.removeFavorite(FavouriteDeviceActivity.this.favourites.get(position).getLabel());
                FavouriteDeviceActivity.this.refreshList();
            }
        };
        // Runs only after itemListener is assigned above, which the adapter needs.
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the banner each time the screen resumes.
        reloadAd();
    }
}
