package com.talverel.bluetooth.beltador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdsApplication;

import beltador.BluetoothScanner;
import beltador.FoundDevice;

import java.util.ArrayList;

import app.common.AppConfig;
import app.common.AppState;
import app.common.DialogHelper;

/**
 * Follows one target device during a scan and reports closeness through the distance text and
 * vibration. It also offers pairing, sound playback and a "found" screen.
 */
public class FindActivity extends AppCompatActivity implements BluetoothScanner.StatusListener, BluetoothScanner.DevicesListener {
    
    /**
     * Static so that FoundDoneActivity can finish this screen.
     */
    public static Activity currentActivity;
    
    public BluetoothScanner scanner = new BluetoothScanner();
    private TextView distanceText;
    private FoundDevice targetDevice;
    
    ImageView deviceImage; 
    Animation pushAnim;
    ImageView backButton;
    TextView nameText;
    TextView typeText;
    TextView pairLabel;
    TextView playLabel;
    TextView foundLabel;
    
    RelativeLayout pairPanel;
    RelativeLayout playPanel;
    RelativeLayout foundPanel;
    RelativeLayout helpPanel;

    private void reloadAd() {
        loadBannerAd();
    }

    private void closeScreen() {
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void openFoundScreen() {
        startActivity(new Intent(this, FoundDoneActivity.class));
    }

    private void loadBannerAd() {
        AdsApplication.loadBannerAd(this, (RelativeLayout) findViewById(R.id.ad_layout));
    }

    private void showDevice(FoundDevice scanResult) {
        // Stores the latest reading as the target. onDevicesChanged finds it in each new list with
        // indexOf, so matching depends on FoundDevice equality.
        this.targetDevice = scanResult;
        this.distanceText.setText(scanResult.getDistanceLabel());
        vibrate(vibrationDuration(scanResult.getRssi()));
    }

    // A stronger signal (closer device) gives a longer vibration.
    private long vibrationDuration(int rssi) {
        // Thresholds are RSSI in dBm. For example, -55 gives 1000 ms and -78 gives 200 ms. -80 or
        // weaker, including Short.MIN_VALUE, gives 0, and vibrate() skips 0.
        if (rssi > -40) {
            return 2000L;
        }
        if (rssi > -60) {
            return 1000L;
        }
        if (rssi > -70) {
            return 500L;
        }
        if (rssi > -75) {
            return 300L;
        }
        return rssi > -80 ? 200L : 0L;
    }

    private void pairDevice(BluetoothDevice bluetoothDevice) {
        try {
            // createBond is looked up by name and invoked. A failure is printed and shown to the
            // user; otherwise the outcome is learned through bondReceiver.
            bluetoothDevice.getClass().getMethod("createBond", new Class[0]).invoke(bluetoothDevice, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.showShortToast(this, "Pairing failed");
        }
    }

    private void unpairDevice(BluetoothDevice bluetoothDevice) {
        try {
            // removeBond is called by name in the same way. Failures are printed and otherwise
            // ignored.
            bluetoothDevice.getClass().getMethod("removeBond", new Class[0]).invoke(bluetoothDevice, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void vibrate(long durationMs) {
        // Zero or negative durations do nothing.
        if (durationMs > 0) {
            try {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // API 26 and later use VibrationEffect with the default amplitude. Older versions
                // use vibrate(long).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(durationMs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reacts only to bonding→bonded and bonded→not-bonded transitions of the device the pair panel
     * acts on (AppState.selectedDevice). After a successful pairing the pair panel hides and the
     * play panel shows if canPlaySound allows.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()) && AppState.selectedDevice != null
                    && AppState.selectedDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
                if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                    DialogHelper.showLongToast(FindActivity.this, "Paired...");
                    pairPanel.setVisibility(View.GONE);
                    playPanel.setVisibility(BluetoothScanner.isA2dpConnected() ? View.VISIBLE : View.GONE);
                } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
                    DialogHelper.showLongToast(FindActivity.this, "Unpaired...");
                }
            }
        }
    };

    @Override
    public void onDevicesChanged(ArrayList devices) {
        // Each update first checks that Bluetooth and location are on. If not, the
        // screen finishes with result 1.
        if (!this.scanner.isBluetoothEnabled() || !this.scanner.isLocationEnabled(this)) {
            setResult(1);
            finish();
            return;
        }
        int index = devices.indexOf(this.targetDevice);
        // Short.MIN_VALUE marks a device without a signal reading.
        if (index <= -1 || ((FoundDevice) devices.get(index)).getRssi() == Short.MIN_VALUE) {
            this.distanceText.setText("");
        } else {
            showDevice((FoundDevice) devices.get(index));
        }
    }

    @Override
    public void onBluetoothOn() {
    }

    @Override
    public void onBluetoothOff() {
        // Scanning stops and the listener is removed before the screen finishes with result 1.
        this.scanner.reset();
        this.scanner.unregister(this);
        setResult(1);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeScreen();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_find);
        currentActivity = this;
        AppConfig.showingRateDialog = true;
        pushAnim = AnimationUtils.loadAnimation(this, R.anim.viewpush);
        deviceImage = (ImageView) findViewById(R.id.find_img_device);
        nameText = (TextView) findViewById(R.id.txtDeviceName);
        typeText = (TextView) findViewById(R.id.txtDeviceType);
        this.distanceText = (TextView) findViewById(R.id.find_txt_distance);
        pairPanel = (RelativeLayout) findViewById(R.id.find_rel_pair);
        playPanel = (RelativeLayout) findViewById(R.id.find_rel_play);
        foundPanel = (RelativeLayout) findViewById(R.id.find_rel_found);
        helpPanel = (RelativeLayout) findViewById(R.id.find_rel_help);
        backButton = (ImageView) findViewById(R.id.img_back);
        pairLabel = (TextView) findViewById(R.id.find_lbl_pair);
        playLabel = (TextView) findViewById(R.id.find_lbl_play);
        foundLabel = (TextView) findViewById(R.id.find_lbl_found);
        // Both branches set the play panel the same way; only the pair panel's visibility differs.
        if (AppState.selectedDeviceBonded) {
            pairPanel.setVisibility(View.GONE);
            playPanel.setVisibility(BluetoothScanner.isA2dpConnected() ? View.VISIBLE : View.GONE);
        } else {
            pairPanel.setVisibility(View.VISIBLE);
            playPanel.setVisibility(BluetoothScanner.isA2dpConnected() ? View.VISIBLE : View.GONE);
        }
        // Removes the bond when already paired, otherwise starts pairing.
        pairPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void onClick(View view) {
                BluetoothDevice bluetoothDevice = AppState.selectedDevice;
                if (bluetoothDevice == null) {
                    return;
                }
                // A bonded device is unpaired; any other state starts pairing.
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    FindActivity.this.unpairDevice(AppState.selectedDevice);
                } else {
                    DialogHelper.showShortToast(FindActivity.this, "Pairing...");
                    FindActivity.this.pairDevice(AppState.selectedDevice);
                }
            }
        });
        playPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scanner.playSiren()) {
                    playLabel.setText(getResources().getString(R.string.playing));
                }
            }
        });
        foundPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFoundScreen();
            }
        });
        helpPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing adsEnabled makes back on HelpActivity close without the exit ad.
                AppConfig.adsEnabled = false;
                startActivity(new Intent(FindActivity.this, HelpActivity.class));
            }
        });
        // The target comes from intent extras. A missing rssi defaults to Short.MIN_VALUE (no
        // reading), and a missing type defaults to 0, which enables both scanners in onResume. The
        // image, name and type label come from AppState, not from the intent.
        this.targetDevice = new FoundDevice(getIntent().getStringExtra("name"), getIntent().getStringExtra("mac"), getIntent().getIntExtra("rssi", Short.MIN_VALUE), getIntent().getIntExtra("type", 0));
        deviceImage.setImageResource(SearchActivity.getDeviceIconRes(AppState.selectedDeviceClass));
        nameText.setText(AppState.selectedDeviceName);
        typeText.setText(SearchActivity.getDeviceTypeName(AppState.selectedDeviceClass));
        // Shows the intent's reading immediately, which can vibrate once before any scan result
        // arrives.
        showDevice(this.targetDevice);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(pushAnim);
                FindActivity.this.onBackPressed();
            }
        });
        // Registered in onCreate and unregistered in onDestroy; keep them paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(this.bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.bondReceiver);
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning runs only while the screen is in the foreground: it stops here and restarts in
        // onResume, which sets the scan sources again after this reset.
        this.scanner.reset();
        this.scanner.unregister(this);
    }

    @Override
    public void onResume() {
        // Any exception from registering, scanning or loading the ad is caught and dropped.
        try {
            super.onResume();
            try {
                // A classic device enables discovery only. An LE device enables LE only, with a
                // 2000 ms restart delay and a 3000 s stale limit. Any other type enables both. An
                // exception here is printed and the scan starts with what was set.
                if (this.targetDevice.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    this.scanner.setDiscoveryEnabled(true);
                } else if (this.targetDevice.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    this.scanner.setLeScanEnabled(true);
                    this.scanner.setLeRestartDelay(2000L);
                    this.scanner.setStaleSeconds(3000);
                } else {
                    this.scanner.setDiscoveryEnabled(true);
                    this.scanner.setLeScanEnabled(true);
                }
                this.scanner.setTargetAddress(this.targetDevice.getAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.scanner.register(this);
            this.scanner.resume();
            reloadAd();
        } catch (Exception e) {
        }
    }
}
