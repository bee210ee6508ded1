/*
 * Shows details of one Bluetooth device passed in through the launching intent's extras, and keeps
 * its connection label and battery level current. onCreate binds the views, fills the texts from
 * the extras, registers two broadcast receivers, then checks whether the device is already
 * connected. While it is connected, a main-thread handler reads the battery every 10 seconds until
 * a disconnect broadcast or onDestroy stops it. The connected flag, the device reference and
 * deviceAddress are shared by the receivers, the poll runnable and the state updater. Battery
 * reads try reflective device calls first, then a headset profile proxy whose callback shows its
 * own result.
 */
package com.talverel.bluetooth.beltador.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import java.lang.reflect.Method;

import app.ads.AdsApplication;
import app.common.AppConfig;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.ValueIds;
import app.common.ViewIds;

/**
 * Keeps all state in instance fields read and written on the main thread, because receivers
 * registered without a handler, the main-looper Handler and view listeners all run there.
 */
public class BluetoothInfoActivity extends AppCompatActivity {

    // ===== VIEWS =====
    private TextView nameView, addressView, stateView, typeView, classView, classCodeView;
    private TextView batteryView;
    private RelativeLayout batteryLayout;
    private CardView batteryCard;
    private ContentLoadingProgressBar batteryProgress;
    private ImageView copyIcon;

    // ===== DATA =====

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by checkInitialConnection and connectionReceiver; pollRunnable reschedules itself only
     * while this is true, so clearing it also ends a running poll chain.
     */
    private boolean connected = false;
    /**
     * Static handle to the live instance; onDestroy clears it only when it still points to this
     * instance, so a newer instance's reference survives an older one being destroyed.
     */
    public static Activity currentActivity;

    // ===== DEVICE REFERENCE =====
    private BluetoothDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityBluetoothInfo);
        currentActivity = this;

        getWindow().setStatusBarColor(ContextCompat.getColor(this, ValueIds.statusBarColor));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, ValueIds.statusBarColor));

        WindowInsetsControllerCompat insetsController = new
                WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

// LIGHT STATUS BAR (dark icons)
        insetsController.setAppearanceLightStatusBars(true);

// LIGHT NAVIGATION BAR (important if needed)
        insetsController.setAppearanceLightNavigationBars(true);

        ImageView backBtn = findViewById(ViewIds.backButton);
        backBtn.setOnClickListener(v -> onBackPressed());

        // Order matters: readIntentExtras writes to the views bound here, and both the receivers
        // and checkInitialConnection filter by deviceAddress, which readIntentExtras sets.
        bindViews();               // 1. Bind views
        readIntentExtras();        // 2. Show data from intent
        registerReceivers();       // 3. Listen for changes
        checkInitialConnection();  // 4. Initial connection check
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentActivity == this) currentActivity = null;
        // Removes any pending poll so the handler does not call refreshBattery on this instance
        // after it is destroyed.
        stopPolling(); // important cleanup
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which can happen for batteryReceiver since its registration is wrapped
            // in a try.
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            // Battery receiver might never have been registered; safe to ignore.
        }
    }
    // ===== BIND VIEWS =====
    private void bindViews() {

        nameView = findViewById(ViewIds.deviceName);
        addressView = findViewById(ViewIds.deviceAddress);
        copyIcon = findViewById(ViewIds.copyIcon);
        stateView = findViewById(ViewIds.bondState);
        typeView = findViewById(ViewIds.deviceType);
        classView = findViewById(ViewIds.deviceClass);
        classCodeView = findViewById(ViewIds.deviceClassCode);
        batteryCard = findViewById(ViewIds.batteryCard);
        batteryLayout = findViewById(ViewIds.batteryLayout);
        batteryView = findViewById(ViewIds.batteryLevel);
        batteryProgress = findViewById(ViewIds.batteryProgress);

        // Hide battery layout initially
        if (batteryLayout != null) {
            // Both battery views stay hidden until showBatteryLevel receives a level from 1 to
            // 100.
            batteryLayout.setVisibility(View.GONE);
            batteryCard.setVisibility(View.GONE);
        }

// Copy to clipboard when icon is clicked
        copyIcon.setOnClickListener(v ->
                copyAddress()
        );
    }

    // ===== READ INTENT =====
    private String deviceName;
    /**
     * Every receiver compares broadcast devices against this address; when it is null or empty,
     * the device lookup in updateConnectionState and checkInitialConnection is skipped and no
     * broadcast matches.
     */
    private String deviceAddress;

    private void readIntentExtras() {

        Intent intent = getIntent();

        // Basic info
        deviceName = intent.getStringExtra("device_name");
        deviceAddress = intent.getStringExtra("device_address");

        // Other info
        String bondState = intent.getStringExtra("bond_state");
        String deviceTypeName = intent.getStringExtra("device_type");
        String deviceClassName = intent.getStringExtra("device_class");
        // A missing extra shows as "0" in the class-code view.
        int deviceClassCode = intent.getIntExtra("device_class_code", 0);
        boolean isPaired = intent.getBooleanExtra("is_paired", false);

        // ===== SET TEXTS =====

        if (deviceName != null && !deviceName.isEmpty()) {
            nameView.setText(deviceName);
        } else {
            nameView.setText("Unknown Device");
        }

        if (deviceAddress != null && !deviceAddress.isEmpty()) {
            addressView.setText(deviceAddress);
        } else {
            addressView.setText("Address not available");
        }

        // Use bondState if available
        if (bondState != null && !bondState.isEmpty()) {
            stateView.setText(bondState);
        } else {
            // Used only when no bond-state text was passed; updateConnectionState below may
            // replace it with the live state.
            stateView.setText(isPaired ? "Paired" : "Not Paired");
        }

        if (deviceTypeName != null && !deviceTypeName.isEmpty()) {
            typeView.setText(deviceTypeName);
        } else {
            typeView.setText("Unknown");
        }

        if (deviceClassName != null && !deviceClassName.isEmpty()) {
            classView.setText(deviceClassName);
        } else {
            classView.setText("Unknown");
        }

        // IMPORTANT: always safe conversion
        classCodeView.setText(String.valueOf(deviceClassCode));
        // Replaces the intent-supplied state label with the live one whenever the adapter and
        // address allow a lookup.
        updateConnectionState();
    }

    /**
     * Picks the label from live state in priority order: connected gives "Paired & Connected",
     * otherwise BOND_BONDED gives "Paired", anything else "Not Connected". It also sets the shared
     * device field used by polling. getRemoteDevice throws IllegalArgumentException for a
     * malformed address, which the catch absorbs, leaving the earlier label.
     */
    private void updateConnectionState() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter == null || deviceAddress == null || deviceAddress.isEmpty()) return;

            device = adapter.getRemoteDevice(deviceAddress);

            boolean isConnected = isDeviceConnected(device);

            if (isConnected) {
                stateView.setText("Paired & Connected");
                return;
            }

            int bondState = device.getBondState();

            if (bondState == BluetoothDevice.BOND_BONDED) {
                stateView.setText("Paired");
            } else {
                stateView.setText("Not Connected");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


// ===== REGISTER RECEIVE CONNECTION AND BATTERY =====

    // ── Battery level via BroadcastReceiver ──────────────────────────────────────
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (!"android.bluetooth.device.action.BATTERY_LEVEL_CHANGED".equals(i.getAction())) return;

            BluetoothDevice changedDevice =
                    i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int level =
                    i.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);

            if (changedDevice == null) return;
            // Broadcasts for any other device are ignored.
            if (!changedDevice.getAddress().equals(deviceAddress)) return;

            if (level > 0) showBatteryLevel(level);
        }
    };

    // ── Connection receiver ───────────────────────────────────────────────────────
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // ACL connect and headset STATE_CONNECTED both mark the device connected, read the
            // battery at once and restart polling. ACL disconnect and any other headset state hide
            // the battery, stop polling and relabel the state.
            String action = i.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice d =
                        i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && d.getAddress().equals(deviceAddress)) {
                    connected = true;
                    // Reads from the broadcast's device object; polling later uses the device
                    // field set by updateConnectionState or checkInitialConnection.
                    refreshBattery(d);
                    startPolling();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice d =
                        i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && d.getAddress().equals(deviceAddress)) {
                    connected = false;
                    // ✅ Hide battery when disconnected
                    hideBattery();
                    stopPolling();
                    updateConnectionState();
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing state extra defaults to 0, which is
                // BluetoothProfile.STATE_DISCONNECTED, so it is handled as a disconnect.
                int state = i.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                BluetoothDevice d =
                        i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && d.getAddress().equals(deviceAddress)) {
                    connected = (state == BluetoothProfile.STATE_CONNECTED);
                    if (connected) {
                        refreshBattery(d);  // will show battery
                        startPolling();
                    } else {
                        hideBattery();      // will hide battery
                        stopPolling();
                        updateConnectionState();
                    }
                }
            }
        }
    };

    // ── Poll every 10 s ──────────────────────────────────────────────────────────
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // When either check fails, no new post is made and the chain ends until startPolling
            // is called again.
            if (connected && device != null) {
                refreshBattery(device);
                handler.postDelayed(this, 10000);
            }
        }
    };

    // ===== HIDE BATTERY =====
    private void hideBattery() {
        if (batteryLayout != null) {
            batteryLayout.setVisibility(View.GONE);
            batteryCard.setVisibility(View.GONE);
        }
    }

    /**
     * When only the headset path yields a level, fetchBatteryLevel returns -1, so this first hides
     * the battery and the headset callback shows it again once the proxy connects.
     */
    private void refreshBattery(BluetoothDevice d) {
        int level = fetchBatteryLevel(d);
        showBatteryLevel(level);
    }

    /**
     * Returns a level in 1..100 from the first source that yields one, or -1 when none does. A
     * reported 0 counts as no reading. Any reflection failure falls through to the next step. The
     * headset step answers after this returns, so it shows its level itself.
     */
    private int fetchBatteryLevel(BluetoothDevice d) {

        // 1. Try hidden getBatteryLevel()
        try {
            Method m = d.getClass().getMethod("getBatteryLevel");
            int level = (int) m.invoke(d);
            // Values outside 1..100 fall through to the next source instead of being returned.
            if (level > 0 && level <= 100) return level;
        } catch (Exception ignored) {}

        // 2. Try getMetadata(): key 18 (METADATA_MAIN_BATTERY) holds the level as text
        try {
            Method m = d.getClass().getMethod("getMetadata", int.class);
            // A null result, non-numeric text or missing method throws, and the catch sends the
            // lookup on to the headset step.
            int level = Integer.parseInt(new String((byte[]) m.invoke(d, 18)));
            if (level > 0 && level <= 100) return level;
        } catch (Exception ignored) {}

        // 3. Try Headset profile
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // getProfileProxy returns before the listener runs, so this step never supplies
                // the return value; the listener shows its level directly.
                adapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            BluetoothHeadset headset = (BluetoothHeadset) proxy;

                            try {
                                Method m = headset.getClass().getMethod(
                                        "getBatteryLevel", BluetoothDevice.class);
                                int level = (int) m.invoke(headset, d);
                                // showBatteryLevel hides the battery for any value outside 1..100,
                                // so an error value from the headset is not displayed.
                                showBatteryLevel(level);
                            } catch (Exception ignored) {}
                        }
                        // Each fetch binds a new proxy, so it is released once read.
                        adapter.closeProfileProxy(profile, proxy);
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                    }
                }, BluetoothProfile.HEADSET);
            }
        } catch (Exception ignored) {}

        return -1;
    }

    /**
     * Shows a level from 1 to 100 with a colour band, or hides the battery for anything else.
     * Bands are checked top-down: 15 or less is low, 16 to 30 medium, above 30 high; for example
     * 25 fails the first test and passes the second, so it gets the medium drawable.
     */
    private void showBatteryLevel(int level) {

        if (level <= 0 || level > 100) {
            hideBattery();
        } else if (batteryLayout != null) {
            batteryLayout.setVisibility(View.VISIBLE);
            batteryCard.setVisibility(View.VISIBLE);

            batteryProgress.setProgress(level);
            batteryView.setText(level + "%");

            if (level <= 15) {
                batteryProgress.setProgressDrawable(
                        getResources().getDrawable(DrawableIds.batteryLow)
                );
            } else if (level <= 30) {
                batteryProgress.setProgressDrawable(
                        getResources().getDrawable(DrawableIds.batteryMedium)
                );
            } else {
                batteryProgress.setProgressDrawable(
                        getResources().getDrawable(DrawableIds.batteryHigh)
                );
            }

            // Pulses the battery panel to 105% and back over 600 ms in total to mark each new
            // reading.
            batteryLayout.animate()
                    .scaleX(1.05f)
                    .scaleY(1.05f)
                    .setDuration(300)
                    .withEndAction(() -> batteryLayout.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(300).start())
                    .start();
        }
        // Runs for every reading, hidden or shown, so the state label is refreshed on each poll.
        updateConnectionState();
    }

    private void startPolling() {
        // Clearing first means repeated connect broadcasts restart one poll chain instead of
        // stacking several; the first poll comes 2 s after connecting, then every 10 s.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 2000);
    }

    private void stopPolling() {
        handler.removeCallbacks(pollRunnable);
    }


    // ── Register receivers ────────────────────────────────────────────────────────
    private void registerReceivers() {
        IntentFilter cf = new IntentFilter();
        cf.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        cf.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        cf.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(connectionReceiver, cf);

        IntentFilter bf = new IntentFilter();
        bf.addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");
        try {
            // If this registration fails, battery updates come only from the immediate reads and
            // polling.
            registerReceiver(batteryReceiver, bf);
        } catch (Exception ignored) { }
    }
    // Reloads the banner each time the screen resumes
    private void refreshOnResume() {
        setupBanner();
    }

    // ===== CHECK INITIAL CONNECTION =====
    private void checkInitialConnection() {
        try {

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // With no adapter or address nothing is changed, leaving the battery hidden as set by
            // bindViews.
            if (adapter != null && deviceAddress != null && !deviceAddress.isEmpty()) {

                device = adapter.getRemoteDevice(deviceAddress);

                // ✅ Check if currently connected
                boolean isConnected = isDeviceConnected(device);

                // Seeds the flag that pollRunnable checks, before any broadcast has arrived.
                connected = isConnected;

                if (isConnected) {
                    refreshBattery(device);
                    startPolling();
                } else {
                    hideBattery();
                }
            }

        } catch (Exception e) {
            // Any failure here, such as a malformed address, is treated as disconnected, so the
            // battery is hidden.
            e.printStackTrace();
            hideBattery();
        }
    }

    // ✅ Helper: Check if device is CURRENTLY connected (hidden API)
    private boolean isDeviceConnected(BluetoothDevice d) {
        try {
            Method m = d.getClass().getMethod("isConnected");
            return (boolean) m.invoke(d);
        } catch (Exception e) {
            return false;
        }
    }



    // Copies the device address to the clipboard
    private void copyAddress() {
        // An absent address gets a toast and copies nothing.
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            Toast.makeText(this, "No address to copy", Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip =
                ClipData.newPlainText("Bluetooth Address", deviceAddress);

        // The success toast and the icon shrink-and-restore pulse of 200 ms happen only when the
        // clipboard service was found.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Address copied: " + deviceAddress, Toast.LENGTH_SHORT).show();

            // Visual feedback — icon scale animation
            copyIcon.animate()
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(100)
                    .withEndAction(() -> copyIcon.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start())
                    .start();
        }
    }




    private void closeActivity() {
        AppConfig.showingRateDialog =true;
        finish();
        // Passing 0 for both animations after finish suppresses the exit transition.
        overridePendingTransition(0, 0);
    }
    private void setupBanner() {
        RelativeLayout bannerContainer = findViewById(ViewIds.bannerContainer);
        AdsApplication.loadBannerAd(this,bannerContainer
        );
    }
    @Override
    public void onBackPressed() {
        // The toolbar back button in onCreate also routes here, so both paths set the flag and
        // skip the exit animation.
        super.onBackPressed();
        closeActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is reloaded on every resume, including the first one right after onCreate.
        refreshOnResume();
    }
}
