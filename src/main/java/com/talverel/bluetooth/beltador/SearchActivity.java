/*
 * Runs a device search screen that shows each device list the BluetoothScanner reports and opens
 * FindActivity for a tapped row. The scanner is registered and started in onResume, onBluetoothOn
 * and the refresh button, each time with classic discovery and LE scanning on and paired devices
 * off. It is reset and unregistered in onPause and onBluetoothOff. A tap copies the device's
 * fields into AppState, then starts FindActivity with the address, name, RSSI and type as extras.
 * Back goes through an interstitial whose callbacks close the screen, and two static helpers map a
 * major device class to an icon and a label.
 */
package com.talverel.bluetooth.beltador;

import devicelist.BaseDeviceAdapter;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdsApplication;
import app.ads.InterstitialManager;

import com.airbnb.lottie.LottieAnimationView;

import beltador.BluetoothScanner;
import beltador.DebugConfig;
import beltador.FoundDevice;

import java.util.ArrayList;

import app.common.AppConfig;
import app.common.AppState;

/**
 * Lists nearby Bluetooth devices from BluetoothScanner and hands a tapped device on to
 * FindActivity. It closes with result code 1 when Bluetooth or location goes off.
 */
public class SearchActivity extends AppCompatActivity implements BluetoothScanner.StatusListener, BluetoothScanner.DevicesListener {

    /**
     * Set to each new instance in onCreate; nothing in this class clears it.
     */
    public static Activity currentActivity;
    private TextView titleText;
    /**
     * One scanner per screen instance, attached and detached in step with the activity's resume
     * and pause.
     */
    private BluetoothScanner scanner = new BluetoothScanner();
    /**
     * Starts empty, so a tap before the first report fails the position check and does nothing.
     */
    private ArrayList<FoundDevice> devices = new ArrayList<>();
    LottieAnimationView bluetoothAnimation, waveAnimation;
    ImageView bluetoothImage, refreshImage, backImage;
    RecyclerView deviceRecycler;
    RelativeLayout animationLayout;
    /**
     * Static, so all instances share it and each onCreate replaces it; openFindActivity clears it
     * through this reference.
     */
    private static BaseDeviceAdapter deviceAdapter;
    /**
     * Static device stored by selectDevice and read by openFindActivity to build the FindActivity
     * extras.
     */
    private static FoundDevice selectedResult;
    /**
     * Created by initExitAd in onCreate; while it is non-null, onBackPressed always takes the ad
     * path.
     */
    InterstitialManager exitAd;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only a missing resource is caught here; any other exception from setup propagates.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_search);
            currentActivity = this;

            // SplashActivity clears this flag during its ad flow; this screen sets it true on
            // entry and again in exitSearch.
            AppConfig.showingRateDialog = true;

            initExitAd();

            titleText = findViewById(R.id.txtTitle);
            waveAnimation = findViewById(R.id.animation_view_wave);
            bluetoothAnimation = findViewById(R.id.animation_view_bluetooth);
            bluetoothImage = findViewById(R.id.search_img_bluetooth);
            refreshImage = findViewById(R.id.img_refresh);
            backImage = findViewById(R.id.img_back);
            animationLayout = findViewById(R.id.search_rel_animations);
            // Refresh stays hidden until onDevicesChanged reports the first non-empty list.
            refreshImage.setVisibility(View.GONE);
            deviceRecycler = findViewById(R.id.recycler);

            deviceRecycler.setLayoutManager(new LinearLayoutManager(this));

            // Tells RecyclerView that content changes do not change its own size, so it can skip
            // re-measuring on each update.
            deviceRecycler.setHasFixedSize(true);

            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The on-screen back button reuses onBackPressed, so both ways out go through
                    // the exit ad.
                    onBackPressed();
                }
            });

            // Only taps on the row container react. The position is checked against devices
            // because onDevicesChanged can swap in a new list between drawing a row and tapping
            // it.
            deviceAdapter = new BaseDeviceAdapter(SearchActivity.this) {
                @Override
                public void onItemClick(int position, View v) {
                    if (v.getId() == R.id.scan_row_rel_main) {
                        try {
                            if (position < devices.size()) {
                                FoundDevice data = devices.get(position);
                                // navigateToDevice reads the selection from AppState, so
                                // every field must be copied before it is called.
                                AppState.selectedDevice = data.getDevice();
                                AppState.selectedDeviceName = data.getName();
                                AppState.selectedDeviceClass = data.getDeviceClass();
                                AppState.selectedDeviceAddress = data.getAddress();
                                AppState.selectedDeviceRssi = data.getRssi();
                                AppState.selectedDeviceType = data.getDeviceType();
                                AppState.selectedFoundDevice = data;
                                // Only BOND_BONDED counts; BOND_BONDING and BOND_NONE both store
                                // false.
                                if (data.getBondState() == BluetoothDevice.BOND_BONDED) {
                                    AppState.selectedDeviceBonded = true;
                                } else {
                                    AppState.selectedDeviceBonded = false;
                                }
                                navigateToDevice();
                            }
                        } catch (Exception e) {
                            // A failure while copying or navigating is only logged, and the list
                            // stays on screen.
                            e.printStackTrace();
                        }
                    }
                }
            };

            deviceRecycler.setAdapter(deviceAdapter);

            titleText.setText(getResources().getString(R.string.searching));

            // Starts from an empty scanner list; the scan itself is started in onResume.
            scanner.clearDevices();

            // Clears the list and repeats the onResume scan setup, then hides refresh and brings
            // back the searching animation until devices are reported again.
            refreshImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleText.setText(getResources().getString(R.string.searching));
                    scanner.clearDevices();
                    scanner.setDiscoveryEnabled(true);
                    scanner.setLeScanEnabled(true);
                    scanner.setPairedEnabled(false);
                    scanner.resume();
                    refreshImage.setVisibility(View.GONE);
                    animationLayout.setVisibility(View.VISIBLE);
                }
            });

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scanning and detaches this listener while another activity, such as FindActivity,
        // is on top.
        scanner.reset();
        scanner.unregister(this);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Same setup as onBluetoothOn and the refresh button.
            scanner.register(this);
            scanner.setDiscoveryEnabled(true);
            scanner.setLeScanEnabled(true);
            scanner.setPairedEnabled(false);
            scanner.resume();
            refreshBanner();
        } catch (Exception e) {
            e.toString();
            setResult(1);
            finish();
        }
    }

    private void refreshBanner() {
        loadBanner();
    }

    /**
     * Sets debugEnabled so later taps skip this path and open FindActivity directly. selectedResult
     * must be set first, as selectDevice does.
     */
    public void openFindActivity() {
        DebugConfig.debugEnabled = true;
        // Clears the rows before leaving, so on return the list is empty until the scanner reports
        // again.
        deviceAdapter.clearDevices();
        // FindActivity gets the address under the key "mac" plus name, rssi and type;
        // navigateToDevice uses the same four keys.
        startActivity(new Intent(this, FindActivity.class).putExtra("mac", selectedResult.getAddress())
                .putExtra("name", selectedResult.getName())
                .putExtra("rssi", selectedResult.getRssi())
                .putExtra("type", selectedResult.getDeviceType()));
    }

    @Override
    public void onBluetoothOff() {
        // Scanning stops and callbacks are dropped before finishing, so no list update reaches the
        // closing screen.
        scanner.reset();
        scanner.unregister(this);
        showBluetoothIcon();
        setResult(1);
        finish();
    }

    @Override
    public void onBluetoothOn() {
        // Restarts the scan and returns the view to the searching state: refresh hidden,
        // animations shown.
        scanner.register(this);
        scanner.setDiscoveryEnabled(true);
        scanner.setLeScanEnabled(true);
        scanner.setPairedEnabled(false);
        scanner.resume();
        refreshImage.setVisibility(View.GONE);
        animationLayout.setVisibility(View.VISIBLE);
        showScanningAnimation();
    }

    /**
     * Bluetooth or location off ends the screen with result 1, the same as
     * onBluetoothOff. An empty list keeps the searching title and animation. The first
     * non-empty list switches to the found title and shows refresh. devices takes the same list
     * given to the adapter, so click positions index the rows shown.
     */
    @Override
    public void onDevicesChanged(ArrayList list) {
        if (scanner.isBluetoothEnabled() && scanner.isLocationEnabled(this)) {
            devices = list;
            deviceAdapter.setDevices(list);
            if (list.size() > 0) {
                titleText.setText(getResources().getString(R.string.found_devices));
                refreshImage.setVisibility(View.VISIBLE);
                animationLayout.setVisibility(View.GONE);
            }
        } else {
            setResult(1);
            finish();
        }
    }

    /**
     * The first selection goes through selectDevice and openFindActivity, which reset the adapter
     * and set debugEnabled. After that, FindActivity is started straight from AppState.
     */
    private void navigateToDevice() {
        if (DebugConfig.debugEnabled) {
            // The RSSI sent here is the value stored at tap time, not a fresh reading.
            startActivity(new Intent(this, FindActivity.class).putExtra("mac", AppState.selectedDeviceAddress)
                    .putExtra("name", AppState.selectedDeviceName)
                    .putExtra("rssi", AppState.selectedDeviceRssi)
                    .putExtra("type", AppState.selectedDeviceType));
        } else {
            selectDevice(AppState.selectedFoundDevice);
        }
    }

    /**
     * Stores result as selectedResult and opens FindActivity, which also sets debugEnabled for
     * later taps.
     */
    public void selectDevice(FoundDevice result) {
        selectedResult = result;
        openFindActivity();
    }

    private void loadBanner() {
        // Requested on every resume through refreshBanner, into the ad_layout container.
        AdsApplication.loadBannerAd(this, (RelativeLayout) findViewById(R.id.ad_layout));
    }

    private void initExitAd() {
        // Both callbacks go to exitSearch, so the screen closes whether the ad is dismissed or
        // fails to show.
        exitAd = new InterstitialManager(this) {
            @Override
            public void onAdFailedToShow() {
                exitSearch();
            }

            @Override
            public void onAdDismissed() {
                exitSearch();
            }

        };
    }

    /**
     * Scanning state: both animations shown, static icon hidden; showBluetoothIcon is the reverse.
     */
    private void showScanningAnimation() {
        waveAnimation.setVisibility(View.VISIBLE);
        bluetoothAnimation.setVisibility(View.VISIBLE);
        bluetoothImage.setVisibility(View.GONE);
    }

    private void showBluetoothIcon() {
        waveAnimation.setVisibility(View.GONE);
        bluetoothAnimation.setVisibility(View.GONE);
        bluetoothImage.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a BluetoothClass.Device.Major value to a drawable, for example PHONE to ic_phone; any
     * value not listed, UNCATEGORIZED included, gives ic_uncategorized_device.
     */
    public static int getDeviceIconRes(int majorDeviceClass) {
        switch (majorDeviceClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return R.drawable.ic_audio_device;
            case BluetoothClass.Device.Major.COMPUTER:
                return R.drawable.ic_computer;
            case BluetoothClass.Device.Major.HEALTH:
                return R.drawable.ic_health_device;
            case BluetoothClass.Device.Major.IMAGING:
                return R.drawable.ic_imaging_device;
            case BluetoothClass.Device.Major.NETWORKING:
                return R.drawable.ic_networking_device;
            case BluetoothClass.Device.Major.PERIPHERAL:
                return R.drawable.ic_peripheral_device;
            case BluetoothClass.Device.Major.PHONE:
                return R.drawable.ic_phone;
            case BluetoothClass.Device.Major.TOY:
                return R.drawable.ic_toy_device;
            case BluetoothClass.Device.Major.WEARABLE:
                return R.drawable.ic_wearable_device;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
            default:
                return R.drawable.ic_uncategorized_device;
        }
    }

    /**
     * Same cases as getDeviceIconRes, mapped to fixed English labels; WEARABLE reads "Wearable
     * Watch", and any value not listed gives "Uncategorized".
     */
    public static String getDeviceTypeName(int majorDeviceClass) {
        switch (majorDeviceClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return "Audio";
            case BluetoothClass.Device.Major.COMPUTER:
                return "Computer";
            case BluetoothClass.Device.Major.HEALTH:
                return "Health/Fitness";
            case BluetoothClass.Device.Major.IMAGING:
                return "Imaging";
            case BluetoothClass.Device.Major.NETWORKING:
                return "Networking";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "Peripheral";
            case BluetoothClass.Device.Major.PHONE:
                return "Phone";
            case BluetoothClass.Device.Major.TOY:
                return "Toy";
            case BluetoothClass.Device.Major.WEARABLE:
                return "Wearable Watch";
            case BluetoothClass.Device.Major.UNCATEGORIZED:
            default:
                return "Uncategorized";
        }
    }

    /**
     * With the exit ad the screen closes only through its callbacks, after the ad is dismissed or
     * fails to show. Passing 0,0 to overridePendingTransition turns off the transition animation.
     */
    @Override
    public void onBackPressed() {
        if (exitAd != null) {
            exitAd.showIfStarted(this);
            return;
        } else {
            exitSearch();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Single close path for both ad callbacks and the no-ad case; finish is followed by a zero
     * transition so the screen leaves without animation.
     */
    private void exitSearch() {
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }
}
