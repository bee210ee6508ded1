/*
 * Runs a Bluetooth scan, lists the devices it reports and opens FindActivity for the one the user
 * taps. The activity registers itself with a BluetoothScanner as both the devices and the status
 * listener in onResume and onBluetoothOn, and it resets and unregisters the scanner in onPause and
 * onBluetoothOff. Each onDevicesChanged call replaces the kept list, feeds the adapter and swaps
 * the shimmer placeholder for the list. A tap copies that device into AppState before launching.
 * The static helpers turn a class code into an icon and a display name, and back navigation goes
 * through an interstitial whose dismissal or failure closes the screen.
 */
package com.talverel.bluetooth.beltador.activities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.ads.AdsApplication;
import app.ads.InterstitialManager;
import app.common.AppConfig;
import app.common.AppState;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ValueIds;
import app.common.ViewIds;
import beltador.BluetoothScanner;
import beltador.DebugConfig;
import beltador.FoundDevice;
import devicelist.BaseDeviceAdapter;

public class SearchActivity extends AppCompatActivity implements BluetoothScanner.DevicesListener, BluetoothScanner.StatusListener {
    /**
     * Static; onCreate points it at the newest instance of this screen.
     */
    public static Activity currentActivity;
    private TextView titleText;
    private TextView subtitleText;
    LottieAnimationView radarAnimation;
    LottieAnimationView pulseAnimation;
    ImageView staticIcon;
    ImageView refreshButton;
    RelativeLayout scanLayout;
    RecyclerView deviceList;
    ImageView backButton;
    private ShimmerLayout shimmerLayout;
    private BluetoothScanner scanner = new BluetoothScanner();
    /**
     * Raw list that onDevicesChanged replaces wholesale. Item clicks index it and cast each entry
     * to FoundDevice, so it has to line up with the list the adapter was last given.
     */
    private ArrayList devices = new ArrayList<>();
    /**
     * Static, so every instance shares it. selectDevice writes it and openFindActivity reads it,
     * so it is null until the first selectDevice call.
     */
    private static FoundDevice selectedDevice;
    /**
     * Static and replaced in each onCreate; openFindActivity and onDevicesChanged use whichever
     * instance was created last.
     */
    private static BaseDeviceAdapter deviceAdapter;

    /**
     * Keys are the same exact class codes that getCategoryName switches on, and values are
     * drawable ids. Several codes share an icon; for example 0x0D00 through 0x1000 all map to
     * categoryAudio.
     */
    private static final HashMap<Integer, Integer> categoryIcons;

    static {

        // Filled once when the class loads and only read afterwards.
        categoryIcons = new HashMap<>();

        categoryIcons.put(0x0100, DrawableIds.categoryComputer);
        categoryIcons.put(0x0200, DrawableIds.categoryPhone);
        categoryIcons.put(0x0300, DrawableIds.categoryNetworking);
        categoryIcons.put(0x0400, DrawableIds.categoryAudio);
        categoryIcons.put(0x0500, DrawableIds.categoryPeripheral);
        categoryIcons.put(0x0600, DrawableIds.categoryImaging);
        categoryIcons.put(0x0700, DrawableIds.categoryWearable);
        categoryIcons.put(0x0800, DrawableIds.categoryToy);
        categoryIcons.put(0x0900, DrawableIds.categoryHealth);
        // specific audio devices
        categoryIcons.put(0x0A00, DrawableIds.categoryHeadset);
        categoryIcons.put(0x0B00, DrawableIds.categoryEarbuds);
        categoryIcons.put(0x0C00, DrawableIds.categoryHeadset);
        categoryIcons.put(0x0D00, DrawableIds.categoryAudio);
        categoryIcons.put(0x0E00, DrawableIds.categoryAudio);
        categoryIcons.put(0x0F00, DrawableIds.categoryAudio);
        categoryIcons.put(0x1000, DrawableIds.categoryAudio);
        categoryIcons.put(0x1100, DrawableIds.iconCheck);
        categoryIcons.put(0x1200, DrawableIds.categoryHeadset);
    }

    // -------------------- ICON HELPERS --------------------

    public static int getCategoryIcon(int deviceClass) {

        // The exact match is checked first, so a listed code never reaches the range fallback. For
        // example, 0x0A00 returns categoryHeadset rather than categoryAudio.
        if (categoryIcons.containsKey(deviceClass)) {
            // The stored Integer is unboxed to the int drawable id.
            return categoryIcons.get(deviceClass);
        }

        // fallback for audio range
        if ((deviceClass >= 0x0400 && deviceClass < 0x0500) ||
                (deviceClass >= 0x0A00 && deviceClass < 0x1400)) {
            // Unlisted codes in 0x0400..0x04FF or 0x0A00..0x13FF get categoryAudio; for example
            // 0x0450 and 0x1300 land here.
            return DrawableIds.categoryAudio;
        }

        // Unlisted peripheral codes in 0x0500..0x05FF get the 0x0500 icon.
        if (deviceClass >= 0x0500 && deviceClass < 0x0600) {
            // This is the categoryPeripheral entry, so for example 0x0580 gets the same icon as
            // 0x0500.
            return categoryIcons.get(0x0500);
        }

        // Everything else, including 0 and negative values, gets categoryUncategorized.
        return DrawableIds.categoryUncategorized;
    }

    // -------------------- NAME HELPER --------------------

    public static String getCategoryName(int deviceClass) {
        // Matches exact codes only. 0x1300 has a name here but no map entry, so its icon comes
        // from the audio range fallback in getCategoryIcon instead.
        switch (deviceClass) {
            case 0x0100:
                return "Computer";
            case 0x0200:
                return "Phone";
            case 0x0300:
                return "Networking";
            case 0x0400:
                return "Audio";
            case 0x0500:
                return "Peripheral";
            case 0x0600:
                return "Imaging";
            case 0x0700:
                return "Wearable Watch";
            case 0x0800:
                return "Toy";
            case 0x0900:
                return "Health/Fitness";
            case 0x0A00:
                return "Headset";
            case 0x0B00:
                return "Earbuds";
            case 0x0C00:
                return "Headphones";
            case 0x0D00:
                return "Bluetooth Speaker";
            case 0x0E00:
                return "Soundbar";
            case 0x0F00:
                return "Smart Speaker";
            case 0x1000:
                return "Hearing Aid";
            case 0x1100:
                return "Audio Accessory";
            case 0x1200:
                return "Microphone";
            case 0x1300:
                return "Amplifier";
        }

        // Only 0x0400..0x05FF gets a generic name, by its block. An unlisted code in
        // 0x0A00..0x13FF, such as 0x1250, still gets an audio icon but is named "Uncategorized".
        if (deviceClass >= 0x0400 && deviceClass < 0x0600) {
            return deviceClass < 0x0500 ? "Audio Device" : "Peripheral";
        }

        return "Uncategorized";
    }

    /**
     * Does nothing when the shimmer view was not found, and in that case the list's visibility is
     * left unchanged too.
     */
    private void hideShimmer() {
        if (shimmerLayout != null) {
            shimmerLayout.stopShimmerAnimation();
            shimmerLayout.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the placeholder and hides the list, the reverse of hideShimmer, with the same null
     * guard.
     */
    private void showShimmer() {
        if (shimmerLayout != null) {
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmerAnimation();
            deviceList.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        loadBanner();
    }

    /**
     * Raises AppConfig.showingRateDialog before finishing. Passing 0, 0 to
     * overridePendingTransition turns off the exit animation.
     */
    private void closeScreen() {
        AppConfig.showingRateDialog = true;
        finish();

        overridePendingTransition(0, 0);

    }

    /**
     * While DebugConfig.debugEnabled is false, the tap goes through selectDevice, and
     * openFindActivity then sets the flag to true. Later taps therefore take the first branch and
     * build the Intent from the AppState fields the click handler has just written. Both branches
     * send the same four extras.
     */
    private void openFindScreen() {
        if (DebugConfig.debugEnabled) {
            startActivity(new Intent(this, FindActivity.class)
                    .putExtra("mac", AppState.selectedDeviceAddress)
                    .putExtra("name", AppState.selectedDeviceName)
                    .putExtra("rssi", AppState.selectedDeviceRssi)
                    .putExtra("type", AppState.selectedDeviceType));
        } else {
            selectDevice(AppState.selectedFoundDevice);
        }
    }

    /**
     * Created in onCreate; onBackPressed routes through the ad only when this is non-null.
     */
    InterstitialManager interstitialManager;

    /**
     * Hands the view found by ViewIds.adContainer to AdsApplication, which does the loading.
     */
    private void loadBanner() {
        AdsApplication.loadBannerAd(
                this,
                findViewById(ViewIds.adContainer)
        );


    }

    private void createInterstitial() {
        // Dismissing the ad or failing to show it closes this screen.
        interstitialManager = new InterstitialManager(this) {
            @Override
            public void onAdDismissed() {
                closeScreen();
            }

            @Override
            public void onAdFailedToShow() {
                closeScreen();
            }
        };
    }

    /**
     * The animated radar and pulse replace the static icon while scanning; showIdleState reverses
     * this.
     */
    private void showScanningState() {
        radarAnimation.setVisibility(View.VISIBLE);
        pulseAnimation.setVisibility(View.VISIBLE);
        staticIcon.setVisibility(View.GONE);
    }

    private void showIdleState() {
        radarAnimation.setVisibility(View.GONE);
        pulseAnimation.setVisibility(View.GONE);
        staticIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The static selectedDevice must be set before openFindActivity runs, because it reads the
     * address, name, RSSI and type from it.
     */
    public void selectDevice(FoundDevice device) {
        selectedDevice = device;
        openFindActivity();
    }

    /**
     * Empties the adapter before starting FindActivity, so the list is blank on return until the
     * next onDevicesChanged.
     */
    public void openFindActivity() {
        DebugConfig.debugEnabled = true;
        deviceAdapter.clearDevices();
        startActivity(new Intent(this, FindActivity.class)
                .putExtra("mac", selectedDevice.getAddress())
                .putExtra("name", selectedDevice.getName())
                .putExtra("rssi", selectedDevice.getRssi())
                .putExtra("type", selectedDevice.getDeviceType()));

    }

    /**
     * Uses the same scan setup as onResume: classic discovery and LE scanning on, paired devices
     * off, then resume. The UI goes back to the searching state with shimmer and animations.
     */
    @Override
    public void onBluetoothOn() {
        scanner.register(this);
        scanner.setDiscoveryEnabled(true);
        scanner.setLeScanEnabled(true);
        scanner.setPairedEnabled(false);
        scanner.resume();
        refreshButton.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
        showShimmer();
        showScanningState();
    }

    /**
     * Stops the scan and finishes with result code 1, the same code onResume and onDevicesChanged
     * use when scanning cannot go on.
     */
    @Override
    public void onBluetoothOff() {
        scanner.reset();
        scanner.unregister(this);
        showIdleState();
        setResult(1);
        finish();
    }

    /**
     * When an interstitial manager exists, closing is left to its onAdDismissed or
     * onAdFailedToShow callbacks and the method returns at once. Only when the manager is null
     * does closeScreen run, followed by the super call and the transition override.
     */
    @Override
    public void onBackPressed() {
        if (interstitialManager != null) {
            interstitialManager.showIfStarted(this);
            return;
        } else {
            closeScreen();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Only Resources.NotFoundException is caught; any other exception thrown during setup leaves
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(LayoutIds.searchScreen);
            currentActivity = this;
            getWindow().setStatusBarColor(
                    ContextCompat.getColor(this, ValueIds.statusBarColor)
            );
            getWindow().setNavigationBarColor(
                    ContextCompat.getColor(this, ValueIds.statusBarColor)
            );
            // Light bar appearance gives dark status and navigation icons over the color set just
            // above.
            WindowInsetsControllerCompat controller =
                    new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);

            AppConfig.showingRateDialog = true;
            createInterstitial();

            titleText = findViewById(ViewIds.titleText);
            subtitleText = findViewById(ViewIds.subtitleText);
            radarAnimation = findViewById(ViewIds.radarAnimation);
            pulseAnimation = findViewById(ViewIds.pulseAnimation);
            staticIcon = findViewById(ViewIds.staticIcon);
            refreshButton = findViewById(ViewIds.refreshButton);
            backButton = findViewById(ViewIds.backButton);
            scanLayout = findViewById(ViewIds.scanLayout);
            shimmerLayout = findViewById(ViewIds.shimmerLayout);

            refreshButton.setVisibility(View.GONE);
            deviceList = findViewById(ViewIds.deviceList);
            deviceList.setLayoutManager(new LinearLayoutManager(this));
            deviceList.setHasFixedSize(true);

            // The placeholder stays until the first onDevicesChanged calls hideShimmer.
            showShimmer();

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            deviceAdapter = new BaseDeviceAdapter(this) {
                @Override
                public void onItemClick(int position, View view) {
                    // Only taps on the item's button act. The bounds check against devices skips a
                    // position the kept list no longer has, and any exception is printed rather
                    // than thrown.
                    if (view.getId() == ViewIds.deviceItemButton) {
                        try {
                            if (position < devices.size()) {
                                FoundDevice device = (FoundDevice) devices.get(position);

                                AppState.selectedDevice = device.getDevice();
                                AppState.selectedDeviceName = device.getName();
                                AppState.selectedDeviceClass = device.getDeviceClass();
                                AppState.selectedDeviceAddress = device.getAddress();
                                AppState.selectedDeviceRssi = device.getRssi();
                                AppState.selectedDeviceType = device.getDeviceType();
                                AppState.selectedFoundDevice = device;
                                // selectedDeviceBonded is true only for BOND_BONDED; a device that
                                // is bonding or not bonded gives false.
                                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                    AppState.selectedDeviceBonded = true;
                                } else {
                                    AppState.selectedDeviceBonded = false;
                                }
                                openFindScreen();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
            deviceList.setAdapter(deviceAdapter);
            titleText.setText(getResources().getString(StringIds.searchingText));
            // Starts with no old results. The scan itself begins in onResume, which runs after
            // onCreate.
            scanner.clearDevices();
            // Clears the results and restarts the scan with the onResume settings, but it does not
            // register again or switch to the scanning animation.
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleText.setText(getResources().getString(StringIds.searchingText));
                    scanner.clearDevices();
                    scanner.setDiscoveryEnabled(true);
                    scanner.setLeScanEnabled(true);
                    scanner.setPairedEnabled(false);
                    scanner.resume();
                    refreshButton.setVisibility(View.GONE);
                    scanLayout.setVisibility(View.VISIBLE);
                    showShimmer();

                }
            });
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resetting and unregistering here keeps scanner callbacks from reaching a screen that is not
     * in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        scanner.reset();
        scanner.unregister(this);
    }

    /**
     * Any failure while registering, starting the scan or loading the banner finishes the screen
     * with result 1.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            scanner.register(this);
            scanner.setDiscoveryEnabled(true);
            scanner.setLeScanEnabled(true);
            scanner.setPairedEnabled(false);
            scanner.resume();
            loadBannerAd();
        } catch (Exception ex) {
            setResult(1);
            finish();
        }
    }

    /**
     * Acts only while both Bluetooth and location are on; otherwise it finishes with result 1. For
     * example, a list of three devices hides the shimmer, sets the found-devices title, shows the
     * refresh button and hides the scan layout and subtitle. An empty list hides the shimmer but
     * leaves the searching title in place and keeps refresh hidden.
     */
    @Override
    public void onDevicesChanged(ArrayList devices) {
        if (scanner.isBluetoothEnabled() && scanner.isLocationEnabled(this)) {
            this.devices = devices;
            hideShimmer();
            deviceAdapter.setDevices(devices);
            if (devices.size() > 0) {
                titleText.setText(getResources().getString(StringIds.foundDevicesText));
                refreshButton.setVisibility(View.VISIBLE);
                scanLayout.setVisibility(View.GONE);
                subtitleText.setVisibility(View.GONE);
            }
        } else {
            setResult(1);
            finish();
        }
    }
}
