/*
 * Shows a screen of facts about the phone's own Bluetooth adapter: its name, on/off state,
 * discoverability, bonded-device count, an estimated Bluetooth version and LE feature support.
 * onCreate binds the views, fetches the default adapter and registers a receiver for state,
 * scan-mode and bond broadcasts. Once permissions are confirmed, refreshInfo fills every field,
 * and a main-thread Handler repeats the count and feature checks every five seconds until onPause
 * clears it. The update methods return early when the adapter or their view is null, so a device
 * without Bluetooth keeps the placeholder texts set by showError. Back navigation goes through an
 * interstitial manager whose callbacks finish the screen.
 */
package com.talverel.bluetooth.beltador.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Set;

import app.ads.AdsApplication;
import app.ads.InterstitialManager;
import app.common.AppConfig;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.ValueIds;
import app.common.ViewIds;

public class DeviceInfoActivity extends AppCompatActivity  {

    private TextView deviceNameView;
    private TextView bondedCountView;
    private TextView stateView;
    private TextView scanModeView;
    private TextView addressView;
    private TextView versionView;
    private TextView le2MPhyView;
    private TextView multiAdvertisingView;
    private TextView extendedAdvertisingView;
    private TextView periodicAdvertisingView;
    private TextView coreSpecView;
    private ImageView iconView;
    private ImageView backButton;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Bound to the main looper, so the periodic refresh runs on the UI thread and may touch views
     * directly. Only this activity posts to it, which lets stopPeriodicRefresh clear everything on
     * it at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    InterstitialManager interstitialManager;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this object, so
     * destroying an older screen never clears a newer one.
     */
    public static Activity instance;

    /**
     * Android 12 (API 31) replaced the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions with the
     * runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN, so the pair checked depends on the release,
     * and both of a pair must be granted.
     */
    private boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }

        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    private void bindViews() {
        deviceNameView = findViewById(ViewIds.deviceName);
        bondedCountView = findViewById(ViewIds.bondedCount);
        stateView = findViewById(ViewIds.adapterState);
        scanModeView = findViewById(ViewIds.scanMode);
        backButton=findViewById(ViewIds.backButton);
        iconView=findViewById(ViewIds.deviceIcon);
        versionView = findViewById(ViewIds.bluetoothVersion);
        addressView=findViewById(ViewIds.addressPrivacy);
        multiAdvertisingView=findViewById(ViewIds.multiAdvertising);
        le2MPhyView=findViewById(ViewIds.le2MPhy);
        extendedAdvertisingView=findViewById(ViewIds.extendedAdvertising);
        periodicAdvertisingView=findViewById(ViewIds.periodicAdvertising);
        coreSpecView=findViewById(ViewIds.coreSpecification);
        // Back goes through onBackPressed, which uses interstitialManager, so onCreate runs
        // initExitHandler before binding the views.
        backButton.setOnClickListener(view -> onBackPressed());

        if (iconView != null) {
            iconView.setImageResource(DrawableIds.deviceInfo);
        }
    }


    /**
     * Keeps the screen in step with system broadcasts for as long as the activity exists. A
     * missing extra arrives as BluetoothAdapter.ERROR, which the update methods show as Unknown.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                updateAdapterState(state);

            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
                updateScanMode(mode);

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A bond broadcast concerns one device, so the whole bonded set is read again
                // rather than adjusted.
                updateBondedCount();
            }
        }
    };

    /**
     * Registered once in onCreate and unregistered in onDestroy, so broadcasts keep updating the
     * views while the screen is paused.
     */
    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
    }


    private void requestBluetoothPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.BLUETOOTH_SCAN
            };
        } else {
            permissions = new String[]{
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN
            };
        }
        // Request code 101 is the value onRequestPermissionsResult matches, and the answer arrives
        // there asynchronously.
        ActivityCompat.requestPermissions(this, permissions, 101);
    }

    /**
     * Replaces the displayed fields with placeholder texts. It is called when no adapter exists or
     * when permissions are refused.
     */
    private void showError(String message) {
        deviceNameView.setText("Error");
        bondedCountView.setText("0");
        if (stateView != null) {
            stateView.setText("Not Supported");
        }
        if (scanModeView != null) {
            scanModeView.setText("N/A");
        }
        if (versionView != null) {
            versionView.setText("N/A");
        }
        if (addressView != null) {
            addressView.setText("N/A");
        }
        if (multiAdvertisingView != null) {
            multiAdvertisingView.setText("N/A");
        }if (le2MPhyView != null) {
            le2MPhyView.setText("N/A");
        }

    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth. The null stays in the field,
     * and every later update checks it and returns early.
     */
    private void initAdapter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            showError("Bluetooth not supported on this device.");
            return;
        }
    }

    /**
     * The runnable re-posts itself every 5000 ms, and the chain ends once the activity is
     * finishing or destroyed, because it then skips the re-post. Features are read again only
     * while the adapter is enabled, but the bonded count is read even when it is off.
     */
    private void startPeriodicRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed() && bluetoothAdapter != null) {
                    updateBondedCount();
                    if (bluetoothAdapter.isEnabled()) {
                        updateFeatures();
                    }
                    handler.postDelayed(this, 5000);
                }
            }
        }, 5000);
    }

    /**
     * Passing null removes every pending runnable and message on this handler, which ends the
     * refresh chain. onPause and onDestroy both call it, and onResume starts a new chain.
     */
    private void stopPeriodicRefresh() {
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * When the adapter reports STATE_ON, updateAdapterState already refreshes the count and
     * features, so the next two calls repeat that work. In any other state they are the only
     * refresh.
     */
    private void refreshInfo() {
        if (bluetoothAdapter == null) return;

        String name = bluetoothAdapter.getName();
        deviceNameView.setText(name != null && !name.isEmpty() ? name : "Unknown Device");
        updateAdapterState(bluetoothAdapter.getState());
        updateScanMode(bluetoothAdapter.getScanMode());
        updateBondedCount();
        updateFeatures();
    }

    private void updateAdapterState(int state) {
        if (stateView == null) return;

        String stateText;

        switch (state) {
            case BluetoothAdapter.STATE_ON:
                stateText = "Enabled";
                break;
            case BluetoothAdapter.STATE_OFF:
                stateText = "Disabled";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                stateText = "Turning On...";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                stateText = "Turning Off...";
                break;
            default:
                stateText = "Unknown";
                break;
        }

        stateView.setText(stateText);

        // Only a fully on adapter triggers a re-read, so a STATE_ON broadcast from the receiver
        // refreshes the count and features as soon as Bluetooth finishes turning on.
        if (state == BluetoothAdapter.STATE_ON) {
            updateBondedCount();
            updateFeatures();
        }
    }

    // Estimates the Bluetooth version from the Android release
    private String getBluetoothVersion() {
        // Checked from the newest release down, so the first match wins: API 33 and up gives 5.3,
        // 31–32 gives 5.2, 30 gives 5.1, 26–28 gives 4.2, and below 26 gives 4.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return "5.3";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return "5.2";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return "5.1";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 the hardware is probed instead. LE 2M PHY support yields 5.0, while no
            // support, no adapter or a SecurityException all fall through to 4.2.
            if (bluetoothAdapter != null) {
                try {
                    if (bluetoothAdapter.isLe2MPhySupported()) {
                        return "5.0";
                    }
                } catch (SecurityException e) {
                }
            }
            return "4.2";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return "4.2";
        } else {
            return "4.0";
        }
    }

    /**
     * Writes the version, address privacy and four LE feature flags. Each view is null-checked
     * separately, so a layout that lacks one of them still gets the rest.
     */
    private void updateFeatures() {

        if (bluetoothAdapter == null) return;


        // Derived once and written to both the version and core spec views, so 5.3 becomes V5.3
        // and Core Specification 5.3.
        String detectedVersion = getBluetoothVersion();

        if (versionView != null) {
            versionView.setText("V" + detectedVersion);
        }

        if (coreSpecView != null) {
            coreSpecView.setText("Core Specification " + detectedVersion);
        }

        // The address is inspected only on API 29 and up, and older releases show Not Available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String address = bluetoothAdapter.getAddress();

                // A hidden hardware address is reported with the 02:00:00 prefix
                boolean isRandomized = address != null && address.startsWith("02:00:00");

                if (addressView != null) {
                    addressView.setText(isRandomized ?
                            "Address Randomized" : "Hardware ID Visible");
                }
            } catch (SecurityException e) {
                if (addressView != null) {
                    addressView.setText("Unknown");
                }
            }
        } else {
            if (addressView != null) {
                addressView.setText("Not Available");
            }
        }

        // A SecurityException during the query shows Unknown instead of ending the refresh, and
        // the LE 2M PHY block below follows the same pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                boolean multiAdvSupported =
                        bluetoothAdapter.isMultipleAdvertisementSupported();

                if (multiAdvertisingView != null) {
                    multiAdvertisingView.setText(
                            multiAdvSupported ? "Supported" : "Not Supported");
                }
            } catch (SecurityException e) {
                if (multiAdvertisingView != null) {
                    multiAdvertisingView.setText("Unknown");
                }
            }
        } else {
            if (multiAdvertisingView != null) {
                multiAdvertisingView.setText("Requires Android 8+");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                boolean le2MPhySupported =
                        bluetoothAdapter.isLe2MPhySupported();

                if (le2MPhyView != null) {
                    le2MPhyView.setText(
                            le2MPhySupported ? "Supported" : "Not Supported");
                }
            } catch (SecurityException e) {
                if (le2MPhyView != null) {
                    le2MPhyView.setText("Unknown");
                }
            }
        } else {
            if (le2MPhyView != null) {
                le2MPhyView.setText("Requires Android 8+");
            }
        }

        // Below API 26 the extended and periodic advertising views keep whatever text the layout
        // gave them, since no else branch writes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean extendedAdvSupported =
                    bluetoothAdapter.isLeExtendedAdvertisingSupported();

            if (extendedAdvertisingView != null) {
                extendedAdvertisingView.setText(
                        extendedAdvSupported ? "Supported" : "Not Supported");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean periodicAdvSupported =
                    bluetoothAdapter.isLePeriodicAdvertisingSupported();

            if (periodicAdvertisingView != null) {
                periodicAdvertisingView.setText(
                        periodicAdvSupported ? "Supported" : "Not Supported");
            }
        }
    }

    /**
     * Maps the three scan modes to a discoverability answer: connectable and discoverable is Yes,
     * connectable is Connectable Only, and none is No. Any other value, including ERROR, is
     * Unknown.
     */
    private void updateScanMode(int mode) {
        if (scanModeView == null) return;

        String text;

        switch (mode) {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                text = "Yes";
                break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                text = "Connectable Only";
                break;
            case BluetoothAdapter.SCAN_MODE_NONE:
                text = "No";
                break;
            default:
                text = "Unknown";
                break;
        }

        scanModeView.setText(text);
    }

    private void updateBondedCount() {
        if (bluetoothAdapter == null || bondedCountView == null) return;
        try {
            Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
            // A null set counts as zero. %02d pads to two digits, so 3 shows as 03 and 12 as 12.
            int count = (bonded != null) ? bonded.size() : 0;
            bondedCountView.setText(String.format("%02d", count));
        } catch (SecurityException e) {
            // Without permission to read bonded devices, the count shows as -- instead of a
            // number.
            bondedCountView.setText("--");
        }
    }

    @Override
    public void onBackPressed() {
        // The manager always ends in exitWithoutAd: at once without an ad, or when the ad is
        // dismissed or fails to show. super.onBackPressed below runs only without a manager.
        if (interstitialManager != null) {
            interstitialManager.showIfStarted(this);
            return;
        } else {
            exitWithoutAd();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    private void reloadBannerAd(){
        loadBannerAd();
    }

    private void exitWithoutAd() {
        // Sets the shared AppConfig.showingRateDialog flag before finishing. Passing 0, 0 to
        // overridePendingTransition drops the exit animation.
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void loadBannerAd(){
        // The banner goes into this layout's bannerContainer view. onResume reaches this through
        // reloadBannerAd, so the banner reloads each time the screen returns to the front.
        AdsApplication.loadBannerAd(this,findViewById(ViewIds.bannerContainer));
    }

    private void initExitHandler() {
        // The dismissed and failed-to-show callbacks both finish the screen, so back navigation
        // completes whether or not an ad appears.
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
        setContentView(LayoutIds.activityDeviceInfo);
        instance=this;
        getWindow().setStatusBarColor(ContextCompat.getColor(this, ValueIds.statusBarColor));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, ValueIds.statusBarColor));
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);
        // Order matters here. The manager must exist before bindViews wires the back button, the
        // views must be bound before initAdapter can call showError, and the adapter must be
        // fetched before refreshInfo reads it.
        initExitHandler();
        bindViews();
        initAdapter();
        registerStateReceiver();

        // Without permissions the screen stays unfilled until onRequestPermissionsResult reports a
        // grant.
        if (hasBluetoothPermissions()) {
            refreshInfo();
            startPeriodicRefresh();
        } else {
            requestBluetoothPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a failure here is logged and does not crash teardown.
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopPeriodicRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the five-second refresh while the screen is not in front.
        stopPeriodicRefresh();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            // A single denied permission aborts, and so does an empty result array, as on a
            // cancelled request.
            for (int result : grantResults.length > 0 ? grantResults : new int[]{PackageManager.PERMISSION_DENIED}) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showError("Bluetooth permissions denied.");
                    Toast.makeText(this,
                            "Bluetooth permissions are required",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Every result was a grant, so the screen is filled and the five-second refresh
            // starts.
            refreshInfo();
            startPeriodicRefresh();
            Toast.makeText(this, "Permissions granted!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reads everything again and restarts the refresh chain that onPause stopped.
        // The banner ad below is reloaded even when Bluetooth is missing or permissions are not
        // granted.
        if (hasBluetoothPermissions() && bluetoothAdapter != null) {
            if (ContextCompat.checkSelfPermission(this,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            android.Manifest.permission.BLUETOOTH_SCAN :
                            android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            android.Manifest.permission.BLUETOOTH_CONNECT :
                            android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            refreshInfo();
            startPeriodicRefresh();
        }
        reloadBannerAd();
    }
}
