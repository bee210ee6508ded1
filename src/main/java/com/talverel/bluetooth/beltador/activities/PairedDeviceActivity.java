/*
 * Lists the bonded Bluetooth devices and runs classic discovery so the list adapter can show a
 * signal level for each listed address. onCreate sets up the exit handler, window, views, list and
 * click listeners, then calls initBluetooth. That method either loads the list, registers
 * receivers and starts discovery, or first asks the user to enable Bluetooth and does the same
 * from the result callback. Bond changes rebuild the list, and each discovery hit passes its
 * signal to the adapter. Tapping an item opens BluetoothInfoActivity with descriptive extras, and
 * the adapter's second callback removes a bond. Back goes through an interstitial before the
 * screen closes.
 */
package com.talverel.bluetooth.beltador.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.Set;

import app.ads.AdsApplication;
import app.ads.InterstitialManager;
import app.common.AppConfig;
import app.common.LayoutIds;
import app.common.ValueIds;
import app.common.ViewIds;

import devicelist.BluetoothDeviceAdapter;

public class PairedDeviceActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this object;
     * FoundDoneActivity finishes the screen through it.
     */
    public static Activity instance;
    /**
     * Stays null until initBluetooth runs, and also when the device has no adapter. Every method
     * that reads it checks for null first.
     */
    private BluetoothAdapter bluetoothAdapter;
    private RecyclerView deviceList;
    /**
     * Created in setupRecyclerView. refreshBondedDevices calls setDevices on it without a null
     * check, so setup has to run before initBluetooth.
     */
    private BluetoothDeviceAdapter deviceAdapter;
    InterstitialManager interstitialManager;
    private ImageView refreshButton;
    private ImageView backButton;

    /**
     * Created as a field, so it exists before onCreate runs. When Bluetooth is enabled it
     * refreshes the list, registers the receivers and starts discovery. Refusal shows a toast and
     * closes the screen.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    refreshBondedDevices();
                    registerReceivers();
                    startDiscovery();
                } else {
                    Toast.makeText(
                            PairedDeviceActivity.this,
                            "Bluetooth is required",
                            Toast.LENGTH_SHORT
                    ).show();
                    finish();
                }
            });
    /**
     * There are three outcomes. With no adapter, the screen finishes at once. A disabled adapter
     * launches the enable request and returns, leaving the rest to enableBluetoothLauncher. An
     * enabled adapter loads the list, registers receivers and starts discovery right away. Either
     * way, the receivers are registered at most once per screen.
     */
    private void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            finish();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent intent =
                    new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE
                    );

            enableBluetoothLauncher.launch(
                    intent
            );
            return;
        }

        refreshBondedDevices();
        registerReceivers();
        startDiscovery();
    }

    /**
     * Does nothing while Bluetooth is missing or off. The bonded set goes to the adapter first;
     * then the empty text is shown for a null or empty set and hidden otherwise. The null checks
     * on the view cover a layout that lacks it.
     */
    private void refreshBondedDevices() {
        if (bluetoothAdapter == null ||
                !bluetoothAdapter.isEnabled()) {
            return;
        }

        Set<BluetoothDevice> pairedDevices =
                bluetoothAdapter.getBondedDevices();

        deviceAdapter.setDevices(pairedDevices);
        if (pairedDevices== null || pairedDevices.isEmpty()){
            TextView emptyText=findViewById(ViewIds.emptyText);
            if (emptyText!=null){
                emptyText.setVisibility(View.VISIBLE);
            }
        }else {
            TextView emptyText=findViewById(ViewIds.emptyText);
            if (emptyText!=null){
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both receivers get the same three-action filter, and each tests the action itself.
     * bondStateReceiver therefore ignores found and finished broadcasts, and deviceFoundReceiver
     * ignores bond changes.
     */
    private void registerReceivers() {

        IntentFilter filter =
                new IntentFilter();

        filter.addAction(
                BluetoothDevice.ACTION_BOND_STATE_CHANGED
        );

        filter.addAction(
                BluetoothDevice.ACTION_FOUND
        );

        filter.addAction(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED
        );

        registerReceiver(
                deviceFoundReceiver,
                filter
        );

        registerReceiver(
                bondStateReceiver,
                filter
        );
    }
    /**
     * Refresh reloads the bonded list and restarts discovery, so signal levels are collected
     * again.
     */
    private void setClickListeners() {

        backButton.setOnClickListener(v ->
                onBackPressed()
        );

        refreshButton.setOnClickListener(v -> {

            refreshBondedDevices();

            startDiscovery();

            Toast.makeText(
                    PairedDeviceActivity.this,
                    "Refreshing device signals...",
                    Toast.LENGTH_SHORT
            ).show();
        });
    }
    /**
     * The adapter gets two callbacks: a tap opens the device info screen, and the removal action
     * calls removeBond.
     */
    private void setupRecyclerView() {
        deviceList.setLayoutManager(
                new LinearLayoutManager(
                        this
                )
        );

        deviceAdapter =
                new BluetoothDeviceAdapter(
                        this,
                        this::openDeviceInfo,
                        this::removeBond
                );

        deviceList.setAdapter(
                deviceAdapter
        );
    }
    /**
     * Same bar colors and light bar icons as the other screens.
     */
    private void applyWindowStyle() {

        getWindow().setStatusBarColor(
                ContextCompat.getColor(
                        this,
                        ValueIds.statusBarColor
                )
        );

        getWindow().setNavigationBarColor(
                ContextCompat.getColor(
                        this,
                        ValueIds.statusBarColor
                )
        );

        WindowInsetsControllerCompat
                windowController =
                new WindowInsetsControllerCompat(
                        getWindow(),
                        getWindow().getDecorView()
                );

        windowController.setAppearanceLightStatusBars(
                true
        );

        windowController.setAppearanceLightNavigationBars(
                true
        );
    }

    /**
     * Any bond change reloads the whole bonded list, so a device unpaired through removeBond drops
     * out once the system reports the change.
     */
    private final BroadcastReceiver bondStateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(
                        Context context,
                        Intent intent
                ) {

                    String action =
                            intent.getAction();

                    if (
                            BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(
                                    action
                            )
                    ) {

                        refreshBondedDevices();
                    }
                }
            };

    /**
     * A found broadcast without an RSSI extra yields Short.MIN_VALUE, which is still passed on.
     * The adapter matches devices by address. Nothing restarts discovery when it finishes; the
     * refresh button does that.
     */
    private final BroadcastReceiver deviceFoundReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(
                        Context context,
                        Intent intent
                ) {

                    String action =
                            intent.getAction();

                    if (
                            BluetoothDevice.ACTION_FOUND.equals(action)
                    ) {

                        BluetoothDevice
                                device =
                                intent.getParcelableExtra(
                                        BluetoothDevice.EXTRA_DEVICE
                                );

                        short
                                rssi =
                                intent.getShortExtra(
                                        BluetoothDevice.EXTRA_RSSI,
                                        Short.MIN_VALUE
                                );

                        if (
                                deviceAdapter != null &&
                                        device != null
                        ) {

                            deviceAdapter.updateRssiLevel(
                                    device.getAddress(),
                                    rssi
                            );
                        }
                    }

                    else if (
                            BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(
                                    action
                            )
                    ) {

                        // Do nothing
                    }
                }
            };

    /**
     * Turns the device's raw state into display strings for BluetoothInfoActivity. A null name
     * becomes Unknown Device, and unrecognised bond-state or type codes become empty strings. For
     * example, a bonded dual-mode device with an AUDIO_VIDEO major class sends Paired, Dual Mode
     * and Audio/Video.
     */
    private void openDeviceInfo(BluetoothDevice device) {
        Intent intent = new Intent(
                this,
                BluetoothInfoActivity.class
        );

        // Device Name
        if (device.getName() != null) {
            intent.putExtra(
                    "device_name",
                    device.getName()
            );
        } else {
            intent.putExtra(
                    "device_name",
                    "Unknown Device"
            );
        }

        intent.putExtra(
                "device_address",
                device.getAddress()
        );

        // Bond State
        String bondState;

        switch (device.getBondState()) {

            case BluetoothDevice.BOND_BONDED:
                bondState = "Paired";
                break;

            case BluetoothDevice.BOND_BONDING:
                bondState = "Pairing...";
                break;

            case BluetoothDevice.BOND_NONE:
                bondState = "Not Paired";
                break;

            default:
                bondState = "";
                break;
        }

        intent.putExtra(
                "bond_state",
                bondState
        );

        // Device Type
        int type = device.getType();

        String deviceType;

        switch (type) {

            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                deviceType = "Unknown";
                break;

            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                deviceType = "Classic Bluetooth";
                break;

            case BluetoothDevice.DEVICE_TYPE_LE:
                deviceType = "Bluetooth Low Energy (BLE)";
                break;

            case BluetoothDevice.DEVICE_TYPE_DUAL:
                deviceType = "Dual Mode";
                break;

            default:
                deviceType = "";
                break;
        }

        intent.putExtra(
                "device_type",
                deviceType
        );

        // Major Class

        if (
                device.getBluetoothClass() != null
        ) {

            // Any major class not listed below, such as NETWORKING or MISC, becomes Other.
            int majorClass =
                    device
                            .getBluetoothClass()
                            .getMajorDeviceClass();

            String deviceClass;

            switch (
                    majorClass
                    ) {

                case BluetoothClass.Device.Major.COMPUTER:
                    deviceClass = "Computer";
                    break;

                case BluetoothClass.Device.Major.PHONE:
                    deviceClass = "Phone";
                    break;

                case BluetoothClass.Device.Major.AUDIO_VIDEO:
                    deviceClass =
                            "Audio/Video";
                    break;

                case BluetoothClass.Device.Major.PERIPHERAL:
                    deviceClass =
                            "Peripheral";
                    break;

                case BluetoothClass.Device.Major.IMAGING:
                    deviceClass = "Imaging";
                    break;

                case BluetoothClass.Device.Major.WEARABLE:
                    deviceClass = "Wearable";
                    break;

                case BluetoothClass.Device.Major.TOY:
                    deviceClass = "Toy";
                    break;

                case BluetoothClass.Device.Major.HEALTH:
                    deviceClass = "Health";
                    break;

                default:
                    deviceClass = "Other";
                    break;
            }

            intent.putExtra(
                    "device_class",
                    deviceClass
            );
            // The full device class code is sent along with the label; without a class, the two
            // fall back to Unknown and 0.
            intent.putExtra(
                    "device_class_code",
                    device
                            .getBluetoothClass()
                            .getDeviceClass()
            );
        } else {
            intent.putExtra(
                    "device_class",
                    "Unknown"
            );
            intent.putExtra(
                    "device_class_code", 0
            );
        }

        // Set to true for every device opened here, whatever its bond state.
        intent.putExtra(
                "is_paired",
                true
        );

        startActivity(intent);
    }
    /**
     * A running discovery is cancelled before starting again, so each call begins a fresh pass.
     * The result of startDiscovery is not checked.
     */
    private void startDiscovery() {

        if (
                bluetoothAdapter == null
        ) {
            return;
        }

        if (
                bluetoothAdapter.isDiscovering()
        ) {
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter.startDiscovery();
    }
    /**
     * removeBond is looked up and invoked by reflection. Failures are only printed, and success
     * shows up through bondStateReceiver.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Method removeBondMethod =
                    device.getClass().getMethod("removeBond");

            removeBondMethod.invoke(device);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The exit handler is created before anything that could close the screen, and the views and
     * list adapter exist before initBluetooth fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPairedDevice);

        instance = this;
      initExitHandler();
        applyWindowStyle();
        bindViews();
        setupRecyclerView();
        setClickListeners();
        initBluetooth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;

        // Receivers are registered only once Bluetooth is on. Unregistering one that was never
        // registered throws IllegalArgumentException, which is caught here.
        try {

            unregisterReceiver(deviceFoundReceiver);
            unregisterReceiver(bondStateReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Discovery runs on the shared adapter, so it is stopped here rather than left running
        // after the screen is gone.
        if (
                bluetoothAdapter != null &&
                        bluetoothAdapter.isDiscovering()
        ) {
            bluetoothAdapter.cancelDiscovery();
        }

        if (
                deviceAdapter != null
        ) {
            // The list adapter releases its own receivers.
            deviceAdapter.unregisterReceivers();
        }
    }
    private void showAd(){
        loadBannerAd();
    }
    /**
     * Used by the interstitial callbacks, and by back when there is no manager.
     */
    private void finishWithoutAnimation() {
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void loadBannerAd() {
        RelativeLayout banner = findViewById(ViewIds.adContainer);
        AdsApplication.loadBannerAd(this,banner);
    }
/**
 * Closing the interstitial, or its failure to show, finishes the screen without a transition.
 */
private void initExitHandler(){
    interstitialManager=new InterstitialManager(this) {
        @Override
        public void onAdDismissed() {

            finishWithoutAnimation();

        }

        @Override
        public void onAdFailedToShow() {
            finishWithoutAnimation();
        }
    };
}
    /**
     * The empty text starts hidden; refreshBondedDevices shows it only after finding no bonded
     * devices.
     */
    private void bindViews() {

        backButton =
                findViewById(
                        ViewIds.backButton
                );

        refreshButton =
                findViewById(
                        ViewIds.refreshButton
                );

        deviceList =
                findViewById(
                        ViewIds.deviceList
                );

        TextView emptyText=findViewById(ViewIds.emptyText);
        if (emptyText!=null){
            emptyText.setVisibility(View.GONE);
        }
    }
/**
 * Shows the interstitial if one has started; the manager then always closes through
 * finishWithoutAnimation. Without a manager it closes directly and super.onBackPressed runs.
 */
@Override
    public void onBackPressed() {
        if (interstitialManager!=null){
            interstitialManager.showIfStarted(this);
            return;
        }else {
            finishWithoutAnimation();
        }

        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
    /**
     * A new banner is requested on every resume.
     */
    @Override
    public void onResume(){
        super.onResume();
        showAd();
    }
}
