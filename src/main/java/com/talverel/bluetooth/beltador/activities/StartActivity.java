/*
 * Drives the app's start screen. A toggle mirrors the Bluetooth adapter's state, a card shows the
 * connected or last-known device with its battery level, and taps on the search, favourites and
 * paired entries open those screens once the permission, Bluetooth and location checks pass. It
 * also offers an in-app purchase that removes ads. Adapter state flows through
 * updateBluetoothState, which calls restoreLastDevice when the adapter is on. The broadcast
 * receiver, restoreLastDevice and the connect button share the saved preference keys
 * last_device_name and last_connected_device. The ignoreToggle flag must wrap every programmatic
 * setChecked so the toggle's listener does not treat it as a user tap.
 */
package com.talverel.bluetooth.beltador.activities;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import app.ads.AdsApplication;
import app.ads.BillingManager;

import com.android.billingclient.api.ProductDetailsResponseListener;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.talverel.bluetooth.beltador.FireBaseInitializeApp;
import com.talverel.bluetooth.beltador.InfoActivity;

import app.common.AppConfig;
import app.common.AttrIds;
import app.common.DialogHelper;
import app.common.DialogThrottle;
import app.common.DrawableIds;
import app.common.LayoutIds;
import common.PermissionHelper;
import app.common.StringIds;
import app.common.StyleIds;
import app.common.ValueIds;
import app.common.ViewIds;

import androidx.activity.result.contract.ActivityResultContracts;

import beltador.BluetoothScanner;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import exitads.AdsManager;

import prefs.PreferenceManager;

import androidx.activity.result.ActivityResultLauncher;

/**
 * Activity holding every view reference used by the Bluetooth, battery and ads logic below; most
 * fields are filled in initViews and stay null until onCreate has run.
 */
public class StartActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and passed to the exit dialogs in onBackPressed; being static, it keeps
     * pointing at the most recently created instance.
     */
    public static Activity currentActivity;
    /**
     * Built while the activity object is constructed, so it receives this instance before onCreate
     * has run.
     */
    PermissionHelper permissionHelper = new PermissionHelper(this);
    BluetoothScanner scanner = new BluetoothScanner();
    /**
     * Static destination key for navigateToPage: the click handlers set "search page", "fav page"
     * or "paired page", and the toggle listener sets "no page"; the initial empty value matches no
     * branch, so navigation does nothing until a tap sets it.
     */
    static String pageSource = "";
    ToggleButton bluetoothToggle;
    RelativeLayout searchLayout;
    LinearLayout helpLayout;
    LinearLayout favouriteLayout;
    LinearLayout pairedLayout;
    LinearLayout deviceInfoLayout;
    Animation clickAnimation;
    ImageView infoButton;
    ImageView removeAdsButton;

    private BluetoothAdapter bluetoothAdapter;
    TextView deviceNameView;
    private LinearLayout batteryLayout;
    private TextView batteryPercentView;
    private ContentLoadingProgressBar batteryProgress;
    private TextView noDeviceText;

    private ImageButton connectButton;
    private LinearLayout deviceCard;
    private BillingManager billingManager;
    /**
     * True while code changes the toggle itself; the checked-change listener returns at once while
     * it is set, which stops programmatic updates from starting enable or disable requests.
     */
    boolean ignoreToggle = false;

    /**
     * Every returned permission must be true: the first denial shows a toast and stops, and only a
     * full grant re-reads the adapter state. An empty result map skips the loop and also syncs.
     */
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    results -> {
                        for (Boolean isGranted : results.values()) {
                            if (!isGranted) {
                                Toast.makeText(this, "Bluetooth permissions required", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        syncToggleWithAdapter();
                    }
            );


    /**
     * Handles the system enable-Bluetooth prompt. When the user declines, setChecked(false) runs
     * without ignoreToggle, but the listener's disable branch does nothing because the adapter
     * still reports disabled.
     */
    private final ActivityResultLauncher enableBluetoothLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            syncToggleWithAdapter();
                        } else {
                            bluetoothToggle.setChecked(false);
                            Toast.makeText(this, "Bluetooth is required for this app", Toast.LENGTH_SHORT).show();
                        }
                    }
            );

    /**
     * Keeps the screen in step with system Bluetooth events. Each recognised action returns after
     * handling, so exactly one branch runs per broadcast.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                );

                // ON and OFF set the toggle under ignoreToggle; turning-on, turning-off or error
                // states leave the checked state alone.
                if (state == BluetoothAdapter.STATE_ON) {
                    ignoreToggle = true;
                    bluetoothToggle.setChecked(true);
                    ignoreToggle = false;
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    ignoreToggle = true;
                    bluetoothToggle.setChecked(false);
                    ignoreToggle = false;
                }

                // Runs for every state change, so transitional states disable the toggle and
                // STATE_ON also restores the device card.
                updateBluetoothState(state);
                return;
            }

            // Device connected
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Without the device extra there is nothing to show or save, so the broadcast is
                // ignored.
                if (device == null) return;

                // Update UI immediately
                if (deviceNameView != null) {
                    String name = device.getName();
                    deviceNameView.setText(name != null ? name : "Unknown Device");
                }

                // Saves the same two keys that restoreLastDevice and the connect button read, so
                // the card survives restarts and the button can find the device again.
                PreferenceManager.getInstance().putString(
                        "last_device_name",
                        device.getName()
                );

                PreferenceManager.getInstance().putString(
                        "last_connected_device",
                        device.getAddress()
                );

                setConnectedState(true);

                // Delay battery fetch
                new Handler().postDelayed(() -> updateBatteryLevel(device), 2000);

                return;
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                // Dims the card and swaps the button icon, then hides the battery row and shows
                // the no-device text.
                setConnectedState(false);
                showNoDeviceState();
                return;
            }

            // Battery level update
            if ("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED".equals(action)) {

                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null) return;

                int level =
                        intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);

                // Only 1 to 100 counts as a reading: 57 shows "57%", while 0 or the -1 default
                // (extra missing) falls back to asking the device directly.
                if (level > 0 && level <= 100) {
                    showBatteryLevel(level);
                } else {
                    // fallback if invalid
                    updateBatteryLevel(device);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Order matters: views must exist before updateBluetoothState, which returns early while
        // bluetoothToggle is null, and the adapter must be set before initViews, whose toggle
        // listener setup skips a null adapter.
        setContentView(LayoutIds.activityStart);
        currentActivity = this;
        setupWindowInsets();
        // Null on hardware without Bluetooth; every later use checks for that before touching the
        // adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initViews();

        if (bluetoothAdapter != null) {
            updateBluetoothState(bluetoothAdapter.getState());
        }

        // Registered after the views are bound, because the receiver writes to them directly.
        registerBluetoothReceiver();
    }

    private void setupWindowInsets() {

        // Draws the layout edge to edge, then pads the root by the system-bar insets so content is
        // not hidden under the status or navigation bar. The insets are returned unconsumed for
        // child views.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View root = findViewById(ViewIds.rootLayout);

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        getWindow().setStatusBarColor(ContextCompat.getColor(this, ValueIds.statusBarColor));
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Light-bar appearance asks for dark icons so they stay visible on a light background.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        // These window calls exist only from API 29 and API 28 respectively, hence the version
        // guards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setNavigationBarDividerColor(Color.TRANSPARENT);
        }
    }

    /**
     * Re-reads the live adapter state and pushes it through updateBluetoothState; with no adapter
     * there is nothing to sync.
     */
    private void syncToggleWithAdapter() {

        if (bluetoothAdapter == null) return;

        updateBluetoothState(bluetoothAdapter.getState());
    }

    /**
     * Always shows the connect button, then uses the back icon with a fully opaque card when
     * connected, or the app-logo icon with a half-transparent card when not.
     */
    void setConnectedState(boolean connected) {

        if (connectButton == null) return;

        connectButton.setVisibility(View.VISIBLE);

        if (connected) {
            connectButton.setBackgroundResource(DrawableIds.iconBack);
            deviceCard.setAlpha(1f);
        } else {
            connectButton.setBackgroundResource(DrawableIds.iconAppLogo);
            deviceCard.setAlpha(0.5f);
        }
    }

    /**
     * Looks up methods by name through reflection. An unbonded device gets createBond, and a
     * bonded one gets connect. Any lookup or invocation failure lands in the catch and shows
     * "Failed to connect".
     */
    private void connectDevice(BluetoothDevice device) {
        try {

            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // 🔗 PAIR DEVICE FIRST
                Method pair = device.getClass().getMethod("createBond");
                pair.invoke(device);
            } else {
                // 🔗 ALREADY PAIRED → CONNECT
                Method connect = device.getClass().getMethod("connect");
                connect.invoke(device);
            }

            // reuse common logic
            updateBatteryLevel(device);

            Toast.makeText(this, "Connecting to " + device.getName(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to connect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decides what the device card shows, in priority order: a bonded device that reports itself
     * connected, then the saved last address, then the empty disconnected state. An absent or
     * disabled adapter goes straight to the empty state.
     */
    private void restoreLastDevice() {

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            showDisconnectedState();
            return;
        }

        String lastDeviceName = PreferenceManager.getInstance()
                .getString("last_device_name", "");

        String lastAddress = PreferenceManager.getInstance()
                .getString("last_connected_device", "");

        BluetoothDevice connectedDevice = null;

        // From API 31, enumerating bonded devices needs BLUETOOTH_CONNECT. Without it
        // connectedDevice stays null and the method falls back to the saved address.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED) {

                connectedDevice = findConnectedDevice();
            }

        } else {

            connectedDevice = findConnectedDevice();
        }

        // ✅ Real connected device
        if (connectedDevice != null) {

            findViewById(ViewIds.deviceSection).setVisibility(View.VISIBLE);
            if (deviceCard != null)
                deviceCard.setVisibility(View.VISIBLE);

            String name = connectedDevice.getName();

            if (deviceNameView != null)
                deviceNameView.setText(name != null ? name : "Unknown Device");

            // Refreshes the saved name and address from the live device, so a later restart shows
            // this device even if another had been saved.
            PreferenceManager.getInstance().putString(
                    "last_device_name",
                    connectedDevice.getName()
            );

            PreferenceManager.getInstance().putString(
                    "last_connected_device",
                    connectedDevice.getAddress()
            );

            setConnectedState(true);

            updateBatteryLevel(connectedDevice);

            return;
        }

        // 💤 Device exists but not connected
        if (!lastAddress.isEmpty()) {

            findViewById(ViewIds.deviceSection).setVisibility(View.VISIBLE);

            if (deviceCard != null)
                deviceCard.setVisibility(View.VISIBLE);

            if (deviceNameView != null)
                deviceNameView.setText(
                        lastDeviceName.isEmpty() ? "Unknown Device" : lastDeviceName
                );

            setConnectedState(false);

            showNoDeviceState();

            return;
        }

        // 🔕 No previous device
        showDisconnectedState();
    }

    /**
     * Invokes the method named removeBond through reflection; any failure shows "Failed to
     * disconnect" instead of the success toast.
     */
    private void disconnectDevice(BluetoothDevice device) {
        try {
            Method unpair = device.getClass().getMethod("removeBond");
            unpair.invoke(device);

            Toast.makeText(this, "Disconnected from " + device.getName(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to disconnect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports the result of the device's isConnected method found by reflection; a missing method,
     * access error or bad cast all yield false, so the connect button then takes the connect path.
     */
    private boolean isDeviceConnected(BluetoothDevice device) {
        try {
            Method isConnectedMethod =
                    device.getClass().getMethod("isConnected");

            return (boolean) isConnectedMethod.invoke(device);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first bonded device that isDeviceConnected reports as connected, in the set's
     * iteration order. It returns null when there is none, when the set is null, or when listing
     * throws, for example on a permission error.
     */
    private BluetoothDevice findConnectedDevice() {

        try {

            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

            if (devices != null) {
                for (BluetoothDevice device : devices) {

                    if (isDeviceConnected(device)) {
                        return device;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Dims the card, hides the connect button and battery row, and shows the no-device text; used
     * when Bluetooth is off or nothing was ever connected.
     */
    private void showDisconnectedState() {

        deviceCard.setAlpha(0.5f);
        if (connectButton != null) connectButton.setVisibility(View.GONE);
        if (batteryLayout != null) batteryLayout.setVisibility(View.GONE);
        if (noDeviceText != null) noDeviceText.setVisibility(View.VISIBLE);
    }

    /**
     * Maps an adapter state onto the toggle and card. ignoreToggle stays true for the whole
     * switch, including the restoreLastDevice call, so none of these setChecked calls reach the
     * listener. Transitional states only disable the toggle, which prevents taps while the adapter
     * changes.
     */
    void updateBluetoothState(int state) {

        if (bluetoothToggle == null) return;

        ignoreToggle = true;

        switch (state) {

            case BluetoothAdapter.STATE_ON:
                bluetoothToggle.setChecked(true);
                bluetoothToggle.setEnabled(true);
                restoreLastDevice();
                break;

            case BluetoothAdapter.STATE_OFF:
                bluetoothToggle.setChecked(false);
                bluetoothToggle.setEnabled(true);
                showDisconnectedState();
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_TURNING_OFF:
                bluetoothToggle.setEnabled(false);
                break;
        }

        ignoreToggle = false;
    }

    /**
     * On API 31 and later, one missing permission of the two is enough to request both together,
     * and the launcher's callback does the sync. When both are held, or on older versions, it
     * syncs at once.
     */
    private void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] perms = {
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.BLUETOOTH_SCAN
            };

            // Request all permissions if any one is missing
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(this, perm)
                        != PackageManager.PERMISSION_GRANTED) {

                    permissionLauncher.launch(perms);
                    return;
                }
            }

            // All granted → sync directly
            syncToggleWithAdapter();
        } else {
            // Below Android 12 → no runtime permission needed
            syncToggleWithAdapter();
        }
    }

    /**
     * Not installed when the adapter is null, so on such devices the toggle changes only its own
     * checked state.
     */
    private void setupToggleListener() {

        if (bluetoothToggle == null || bluetoothAdapter == null) return;

        bluetoothToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (ignoreToggle) return;
            // Any user change to the toggle clears the pending destination, so a later
            // navigateToPage call from a permission result opens nothing.
            pageSource = "no page";

            // ======================
            // ENABLE BLUETOOTH
            // ======================
            if (isChecked) {
                if (!bluetoothAdapter.isEnabled()) {

                    // Without BLUETOOTH_CONNECT on API 31+, it asks for permissions and snaps the
                    // toggle back under ignoreToggle, so the toggle never shows a state the
                    // adapter has not reached.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(this,
                                    android.Manifest.permission.BLUETOOTH_CONNECT)
                                    != PackageManager.PERMISSION_GRANTED) {

                        requestBluetoothPermissions();
                        ignoreToggle=true;
                        bluetoothToggle.setChecked(false);
                        ignoreToggle=false;
                        return;
                    }

                    Intent enableIntent =
                            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    // The outcome comes back through enableBluetoothLauncher, which syncs on
                    // success or unchecks the toggle on refusal.
                    enableBluetoothLauncher.launch(enableIntent);
                } else {
                    // Adapter already on: re-applies the ON state so the device card is restored.
                    updateBluetoothState(BluetoothAdapter.STATE_ON);
                }
            }

            // ======================
            // DISABLE BLUETOOTH
            // ======================
            else {
                if (bluetoothAdapter.isEnabled()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(this,
                                    android.Manifest.permission.BLUETOOTH_CONNECT)
                                    != PackageManager.PERMISSION_GRANTED) {

                        requestBluetoothPermissions();
                        ignoreToggle=true;
                        bluetoothToggle.setChecked(true);
                        ignoreToggle=false;
                        return;
                    }

                    // From API 33 the request goes through an activity intent with request code
                    // 100, handled in onActivityResult; if starting it throws, the Bluetooth
                    // settings screen opens instead. Older versions call disable directly, and the
                    // resulting state broadcast updates the UI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISABLE");
                            startActivityForResult(intent, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // fallback → open Bluetooth settings
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        }
                    } else {
                        bluetoothAdapter.disable();
                    }
                }
            }
        });
    }

    /**
     * Listens for adapter state changes, link connect and disconnect, and battery level changes,
     * matching the four branches in bluetoothReceiver.
     */
    private void registerBluetoothReceiver() {

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");

        registerReceiver(bluetoothReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as this
        // activity instance.
        unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The adapter may have changed while the screen was in the background, so the toggle and
        // card are re-synced each time it returns.
        if (bluetoothAdapter != null) {
            updateBluetoothState(bluetoothAdapter.getState());
        }

        refreshAdsState();
    }

    /**
     * Reads the level from the device's getBatteryLevel method found by reflection; the cast
     * unboxes the returned Integer. Values 1 to 100 are shown, while anything else, such as -1, or
     * any exception switches to the no-device state.
     */
    void updateBatteryLevel(@Nullable BluetoothDevice device) {

        if (device == null) return;

        try {

            Method method =
                    device.getClass().getMethod("getBatteryLevel");

            int level = (int) method.invoke(device);

            if (level >= 1 && level <= 100) {
                showBatteryLevel(level);
            } else {
                showNoDeviceState();
            }

        } catch (Exception e) {
            showNoDeviceState();
        }
    }

    /**
     * Returns without changes when any of the three battery views is missing. Otherwise it shows
     * the battery row, hides the no-device text, and writes the level both as text and as
     * progress, e.g. 42 gives "42%" and progress 42.
     */
    void showBatteryLevel(int level) {

        if (batteryLayout == null ||
                batteryPercentView == null ||
                batteryProgress == null) return;

        // Show battery
        batteryLayout.setVisibility(View.VISIBLE);

        // Hide "no device"
        noDeviceText.setVisibility(View.GONE);
        TextView noDeviceText = findViewById(ViewIds.noDeviceText);
        if (noDeviceText != null)
            noDeviceText.setVisibility(View.GONE);

        batteryPercentView.setText(level + "%");
        batteryProgress.setProgress(level);
    }

    /**
     * Hides the battery row and shows the no-device text. The text is also looked up again by id,
     * so it shows even when batteryLayout is null.
     */
    void showNoDeviceState() {

        // Hide battery
        if (batteryLayout != null) {
            batteryLayout.setVisibility(View.GONE);
            noDeviceText.setVisibility(View.VISIBLE);
        }

        TextView noDeviceText = findViewById(ViewIds.noDeviceText);
        if (noDeviceText != null)
            noDeviceText.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the shared AppConfig.adsRemoved flag, then loads the banner and recomputes whether the
     * remove-ads button is visible; runs on every resume.
     */
    private void refreshAdsState() {

        AppConfig.adsRemoved = true;

        loadBanner();
        updateAdVisibility();
    }

    /**
     * Binds views and wires every click handler. setupToggleListener must run after
     * bluetoothToggle is found, and the billing listener is attached here, so purchase callbacks
     * reach this instance.
     */
    void initViews() {

        clickAnimation = AnimationUtils.loadAnimation(this, AttrIds.viewPush);
        AdsManager.init(this);

        infoButton = findViewById(ViewIds.infoButton);
        removeAdsButton = findViewById(ViewIds.removeAdsButton);

        billingManager = BillingManager.getInstance(getApplication());
        billingManager.addListener(billingListener);

        bluetoothToggle = findViewById(ViewIds.bluetoothToggle);

        deviceNameView = findViewById(ViewIds.deviceNameText);
        deviceNameView.setSelected(true);

        connectButton = findViewById(ViewIds.connectButton);
        deviceCard = findViewById(ViewIds.deviceCard);

        batteryPercentView = findViewById(ViewIds.batteryPercentText);
        batteryProgress = findViewById(ViewIds.batteryProgress);
        batteryLayout = findViewById(ViewIds.batteryLayout);
        noDeviceText = findViewById(ViewIds.noDeviceText);

        searchLayout = findViewById(ViewIds.searchLayout);
        helpLayout = findViewById(ViewIds.helpLayout);
        favouriteLayout = findViewById(ViewIds.favouriteLayout);
        pairedLayout = findViewById(ViewIds.pairedLayout);
        deviceInfoLayout = findViewById(ViewIds.deviceInfoLayout);

        setupToggleListener();

        // The search, favourites and paired handlers share one pattern. Each records its
        // destination in pageSource, then navigates at once or requests permissions;
        // onRequestPermissionsResult later calls navigateToPage, which reads that same pageSource.
        searchLayout.setOnClickListener(view -> {
            view.startAnimation(clickAnimation);
            pageSource = "search page";

            if (PermissionHelper.hasPermissions())
                navigateToPage();
            else
                PermissionHelper.requestPermissions();
        });

        helpLayout.setOnClickListener(view -> {
            view.startAnimation(clickAnimation);
            AppConfig.adsEnabled = true;

            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        });

        favouriteLayout.setOnClickListener(view -> {
            view.startAnimation(clickAnimation);
            pageSource = "fav page";

            if (PermissionHelper.hasPermissions())
                navigateToPage();
            else
                PermissionHelper.requestPermissions();
        });

        pairedLayout.setOnClickListener(view -> {
            view.startAnimation(clickAnimation);
            pageSource = "paired page";

            if (PermissionHelper.hasPermissions())
                navigateToPage();
            else
                PermissionHelper.requestPermissions();
        });

        deviceInfoLayout.setOnClickListener(view -> {
            view.startAnimation(clickAnimation);
            startActivity(new Intent(this, DeviceInfoActivity.class));
        });

        removeAdsButton.setOnClickListener(view -> showRemoveAdsDialog());

        infoButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
        });

        // Toggles the saved device between connected and disconnected. It returns silently without
        // a saved address or with the adapter off. A malformed saved address makes getRemoteDevice
        // throw, which shows "Device not found".
        connectButton.setOnClickListener(v -> {

            String lastAddress =
                    PreferenceManager.getInstance().getString("last_connected_device", "");

            if (lastAddress.isEmpty()) return;

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
                return;

            try {

                BluetoothDevice device =
                        bluetoothAdapter.getRemoteDevice(lastAddress);

                if (device == null) return;

                if (isDeviceConnected(device)) {
                    disconnectDevice(device);
                } else {
                    connectDevice(device);
                }

            } catch (Exception e) {
                Toast.makeText(this, "Device not found", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both callbacks hop onto the UI thread with runOnUiThread, so their toasts and view changes
     * run there whatever thread BillingManager calls from.
     */
    private final BillingManager.BillingListener billingListener =
            new BillingManager.BillingListener() {
                @Override
                public void onPurchaseSuccess() {

                    runOnUiThread(() -> {
                        Toast.makeText(
                                StartActivity.this,
                                "✓ Ads Removed Successfully!",
                                Toast.LENGTH_LONG
                        ).show();

                        onAdsRemoved();
                    });
                }

                @Override
                public void onPurchaseFailure(String error) {
                    runOnUiThread(() ->
                            Toast.makeText(StartActivity.this, error, Toast.LENGTH_SHORT).show()
                    );
                }
            };

    /**
     * Hides the banner container and the remove-ads button after a successful purchase.
     */
    void onAdsRemoved() {

        AdsApplication.hideLayout(findViewById(ViewIds.bannerContainer));

        removeAdsButton = findViewById(ViewIds.removeAdsButton);
        removeAdsButton.setVisibility(View.GONE);
    }

    /**
     * Builds the remove-ads confirmation from the shared dialog layout. Taps within 1000 ms of the
     * last shown dialog are ignored: a tap at t=0 shows it, one at 400 ms is dropped, and one at
     * 1200 ms shows it again. The timestamp lives in DialogThrottle, so the window is shared with
     * other users of that field.
     */
    private void showRemoveAdsDialog() {

        long now = System.currentTimeMillis();

        if (now - DialogThrottle.lastShownMillis < 1000) return;
        DialogThrottle.lastShownMillis = now;

        Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.dialogConfirm);

        Button yes = dialog.findViewById(ViewIds.dialogYesButton);
        Button no = dialog.findViewById(ViewIds.dialogNoButton);

        TextView title = dialog.findViewById(ViewIds.dialogTitle);
        TextView msg = dialog.findViewById(ViewIds.dialogMessage);

        String t = getResources().getString(StringIds.removeAdsTitle);
        String m = getResources().getString(StringIds.removeAdsMessage);

        title.setText(t);
        msg.setText(m);

        yes.setText(getResources().getString(StringIds.yesText));
        no.setText(getResources().getString(StringIds.noText));

        // The dialog is dismissed whether or not the query throws; the purchase itself continues
        // asynchronously in the query callback.
        yes.setOnClickListener(v -> {
            try {
                queryRemoveAdsProduct();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        });

        no.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Asks the billing client for details of the single in-app product
     * AppConfig.removeAdsProductId; the purchase flow starts only from the asynchronous response.
     */
    private void queryRemoveAdsProduct() {

        Log.d("InfoActivity", "Starting Remove Ads purchase");

        List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(AppConfig.removeAdsProductId)
                        .setProductType("inapp")
                        .build()
        );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingManager.getBillingClient().queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryProductDetailsResult) {
                // On an OK response with products, only the first detail whose id matches starts
                // the billing flow, and any unfetched products are logged. An empty list or a
                // non-OK code shows a toast instead.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<ProductDetails> details = queryProductDetailsResult.getProductDetailsList();
                    if (details != null && !details.isEmpty()) {
                        for (ProductDetails detail : details) {
                            if (AppConfig.removeAdsProductId.equals(detail.getProductId())) {
                                launchBillingFlow(detail);
                                break;
                            }
                        }
                        for (UnfetchedProduct unfetched : queryProductDetailsResult.getUnfetchedProductList()) {
                            Log.w("Billing", "Unfetched product: " + unfetched.getProductId() + " status: " + unfetched.getStatusCode());
                        }
                    } else {
                        Log.e("Billing", "No products fetched");
                        Toast.makeText(StartActivity.this, "Product not available", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e("Billing", "Product details query failed: " + result.getDebugMessage());
                    Toast.makeText(StartActivity.this, "Failed to load product", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Wraps the product in a single-item parameter list and attaches the one-time offer token when
     * the product has one. A non-OK launch result is logged and reported with a toast.
     */
    private void launchBillingFlow(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder productBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

        ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                productDetails.getOneTimePurchaseOfferDetails();

        if (offerDetails != null) {
            productBuilder.setOfferToken(offerDetails.getOfferToken());
        }

        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(ImmutableList.of(productBuilder.build()))
                        .build();

        BillingResult result =
                billingManager.getBillingClient().launchBillingFlow(this, flowParams);

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e("Billing", "Failed to launch billing flow: " + result.getDebugMessage());
            Toast.makeText(this, "Failed to start purchase", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The remove-ads button shows only when the device is online, the user counts as a Play Store
     * user and ads are not yet purchased; every other combination hides it.
     */
    private void updateAdVisibility() {

        if (DialogHelper.isOnline(this)) {

            if (FireBaseInitializeApp.isGooglePlayStoreUser()) {

                if (!FireBaseInitializeApp.isAdsPurchased()) {
                    removeAdsButton.setVisibility(View.VISIBLE);
                } else {
                    removeAdsButton.setVisibility(View.GONE);
                }

            } else {
                removeAdsButton.setVisibility(View.GONE);
            }

        } else {
            removeAdsButton.setVisibility(View.GONE);
        }
    }

    private void loadBanner() {

        AdsApplication.loadInlineBannerAd(
                this,
                findViewById(ViewIds.bannerContainer)
        );
    }

    /**
     * Checks preconditions in order: Bluetooth off prompts enabling it, location off prompts
     * enabling that, and only then does pageSource pick the screen. Every destination starts with
     * request code 13, and "no page" or any other value opens nothing.
     */
    public void navigateToPage() {

        try {

            if (!scanner.isBluetoothEnabled()) {
                scanner.enableBluetooth(this);

            } else if (!scanner.isLocationEnabled(this)) {
                scanner.promptEnableLocation(this);

            } else {

                if (pageSource.equals("search page")) {
                    startActivityForResult(
                            new Intent(this, SearchActivity.class),
                            13
                    );

                } else if (pageSource.equals("fav page")) {
                    startActivityForResult(
                            new Intent(this, FavouriteDeviceActivity.class),
                            13
                    );

                } else if (pageSource.equals("paired page")) {
                    startActivityForResult(
                            new Intent(this, PairedDeviceActivity.class),
                            13
                    );

                } else if (pageSource.equals("no page")) {
                    // Nothing
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 11 with RESULT_OK, or 12 with any result, retries navigateToPage; code 13
        // returning result 1 shows the info dialog.
        if ((requestCode == 11 && resultCode == RESULT_OK) || requestCode == 12) {
            navigateToPage();

        } else if (requestCode == 13 && resultCode == 1) {
            beltador.DialogHelper.showInfoDialog(
                    this,
                    getResources().getString(StringIds.infoTitle),
                    getResources().getString(StringIds.infoMessage));
        } else if (requestCode == 100) {

            // Code 100 comes from the disable request in the toggle listener: confirmation applies
            // the OFF state, while refusal re-checks the toggle under ignoreToggle because the
            // adapter stayed on.
            if (resultCode == RESULT_OK) {
                updateBluetoothState(BluetoothAdapter.STATE_OFF);
            } else {
                ignoreToggle = true;
                bluetoothToggle.setChecked(true);
                ignoreToggle = false;
            }
        }
    }

    /**
     * Replaces the default back behaviour without calling super. The exit ad runs only when ads
     * are not purchased, the device is online and the user counts as a Play Store user; each other
     * case shows the exit dialog.
     */
    @Override
    public void onBackPressed() {

        boolean adsPurchased = FireBaseInitializeApp.isAdsPurchased();

        if (!adsPurchased) {

            if (DialogHelper.isOnline(this)) {

                boolean isPlayStoreUser = FireBaseInitializeApp.isGooglePlayStoreUser();

                if (isPlayStoreUser) {

                    AdsManager.showExitAd(adsPurchased, isPlayStoreUser, AppConfig.rewardedAdUnitId);

                } else {
                    DialogHelper.showExitDialog(this, currentActivity);
                }

            } else {
                DialogHelper.showExitDialog(this, currentActivity);
            }

        } else {
            DialogHelper.showExitDialog(this, currentActivity);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Runs for every request code. With permissions held it continues to the destination
        // stored in pageSource; otherwise the denial is handled once, unless PermissionHelper
        // reports it already was.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PermissionHelper.hasPermissions()) {
            navigateToPage();
        } else if (PermissionHelper.isDenialHandled()) {
            // Do nothing
        } else {
            PermissionHelper.handleDenial();
        }
    }
}
