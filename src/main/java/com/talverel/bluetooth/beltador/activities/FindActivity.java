/*
 * Tracks one Bluetooth device picked on an earlier screen, showing its distance label and
 * vibrating longer the stronger its signal. onCreate builds the target from the launch extras and
 * shows its name and category from AppState. onResume picks scan sources by device type and
 * registers for scanner callbacks; onPause resets and unregisters the scanner, so every resume
 * configures it again. onDevicesChanged looks for the target in each list the scanner reports and
 * hands a match to updateDevice, which keeps it in currentDevice for the found button. A bond
 * receiver, live from onCreate to onDestroy, switches the pair and siren panels when pairing
 * completes.
 */
package com.talverel.bluetooth.beltador.activities;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;

import app.ads.AdsApplication;
import app.common.AppConfig;
import app.common.AppState;
import app.common.AttrIds;
import app.common.DialogHelper;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ValueIds;
import app.common.ViewIds;

import beltador.BluetoothScanner;
import beltador.FoundDevice;

public class FindActivity extends AppCompatActivity implements BluetoothScanner.DevicesListener, BluetoothScanner.StatusListener {
    /**
     * Set in onCreate; FoundDoneActivity finishes this screen through it.
     */
    public static Activity instance;
    /**
     * Lives as long as the activity; its scan sources and target are set on each resume and
     * cleared by reset on pause.
     */
    public BluetoothScanner scanner = new BluetoothScanner();
    /**
     * The tracked device. It is first built from the launch extras, then replaced by each in-range
     * match passed to updateDevice. onDevicesChanged finds matches with ArrayList.indexOf, which
     * compares through FoundDevice.equals.
     */
    private FoundDevice currentDevice;

    TextView pairLabel;
    private TextView distanceText;
    TextView playLabel;
    RelativeLayout pairLayout;
    RelativeLayout playLayout;
    RelativeLayout foundLayout;
    RelativeLayout helpLayout;
    ImageView deviceIcon;
    ImageView backButton;
    TextView typeText;

    TextView nameText;
    TextView foundLabel;
    Animation pulseAnimation;

    /**
     * Runs on every resume, so the banner is requested again each time the screen comes back to
     * the front.
     */
    private void showAd() {

        loadBannerAd();
    }
    /**
     * Sets the shared showingRateDialog flag before finishing, and passing 0, 0 to
     * overridePendingTransition drops the exit animation.
     */
    private void finishWithoutAnimation() {
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }
    /**
     * The name comes from AppState.selectedDeviceName, not from the device, so it matches this
     * screen's title. The distance comes from the device passed in, which is the last one
     * updateDevice stored.
     */
    private void openFoundDone(FoundDevice found) {
        Intent foundDoneIntent = new Intent(
                this,
                FoundDoneActivity.class
        );

        foundDoneIntent.putExtra(
                "device_name",
                AppState.selectedDeviceName
        );

        foundDoneIntent.putExtra(
                "device_distance",
                found.getDistanceLabel()
        );

        startActivity(foundDoneIntent);
    }

    /**
     * Reacts to two transitions only: BONDING to BONDED counts as a completed pairing, and BONDED
     * to NONE as an unpairing. Other moves, such as BONDING back to NONE after a failed attempt,
     * change nothing on screen.
     */
    private final BroadcastReceiver bondReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
                            .equals(intent.getAction())) {

                        // Missing extras default to BluetoothDevice.ERROR, which matches neither
                        // branch below.
                        int newState = intent.getIntExtra(
                                BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.ERROR
                        );

                        int oldState = intent.getIntExtra(
                                BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                BluetoothDevice.ERROR
                        );

                        // After pairing, the pair button goes away and the siren panel is shown
                        // only while A2DP is connected, the same rule onCreate applies to a device
                        // that is already bonded.
                        if (newState==BluetoothDevice.BOND_BONDED && oldState==BluetoothDevice.BOND_BONDING) {
                            DialogHelper.showLongToast(FindActivity.this,"Paired...");
                            pairLayout.setVisibility(View.GONE);
                            if (BluetoothScanner.isA2dpConnected())
                                playLayout.setVisibility(View.VISIBLE);
                            else
                                playLayout.setVisibility(View.GONE);
                        } else if (newState==BluetoothDevice.BOND_NONE && oldState==BluetoothDevice.BOND_BONDED){
                            DialogHelper.showLongToast(FindActivity.this,"Unpaired...");
                        }
                    }
                }
            };



    private void loadBannerAd() {
        RelativeLayout banner = findViewById(ViewIds.adContainer);
        AdsApplication.loadBannerAd(this,banner);
    }

    /**
     * Called once from onCreate with the launch device, then for every in-range match from
     * onDevicesChanged, so each scan result updates the label and triggers one vibration.
     */
    private void updateDevice(FoundDevice found) {
        currentDevice = found;

        distanceText.setText(found.getDistanceLabel()+"");
        vibrate(getVibrationDuration(found.getRssi()));
    }

    /**
     * Maps signal strength in dBm to a vibration length in milliseconds. Each test is strictly
     * greater than, so a value equal to a threshold falls into the next band. For example, -65
     * fails > -60 but passes > -70 and gives 500 ms, while exactly -80, or the Short.MIN_VALUE
     * used for a missing reading, gives 0.
     */
    private long getVibrationDuration(int rssi) {
        if (rssi > -40) return 2000;   // Very Close
        if (rssi > -60) return 1000;   // Near
        if (rssi > -70) return 500;    // Medium
        if (rssi > -75) return 300;    // Far
        if (rssi > -80) return 200;    // Very Far
        return 0;                      // No Vibration
    }
    /**
     * createBond is called by reflection, and a lookup or invoke failure is only printed. The
     * outcome arrives later through bondReceiver, which shows the Paired toast and hides the pair
     * button.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method createBondMethod =
                    device.getClass().getMethod("createBond");

            createBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }  private void unpairDevice(BluetoothDevice device) {
        try {
            // Same reflective pattern as pairDevice, using removeBond; bondReceiver then shows the
            // Unpaired toast.
            Method removeBondMethod =
                    device.getClass().getMethod("removeBond");

            removeBondMethod.invoke(device);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A duration of zero or below returns before the system service is fetched, which keeps the
     * weakest band silent. From API 26 a one-shot VibrationEffect at default amplitude is used,
     * and before that the older vibrate(long). Any exception, including one from a missing
     * service, is printed and ignored.
     */
    private void vibrate(long duration) {
        if (duration <= 0) {
            return;
        }

        try {
            Vibrator vibrator =
                    (Vibrator) getSystemService(
                            Context.VIBRATOR_SERVICE
                    );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                        VibrationEffect.createOneShot(
                                duration,
                                VibrationEffect.DEFAULT_AMPLITUDE
                        )
                );
            } else {
                vibrator.vibrate(duration);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Views are bound before the bond checks, listeners and updateDevice, because all of those
     * write to the views.
     */
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFind);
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

        // Played on the back button when it is tapped.
        pulseAnimation= AnimationUtils.loadAnimation(this, AttrIds.viewPush);

        deviceIcon=findViewById(ViewIds.deviceIcon);
        nameText= findViewById(ViewIds.deviceNameText);
        typeText = findViewById(ViewIds.deviceTypeText);
        distanceText = findViewById(ViewIds.distanceText);
        pairLayout = findViewById(ViewIds.pairLayout);
        playLayout= findViewById(ViewIds.playLayout);
        foundLayout= findViewById(ViewIds.foundLayout);
        helpLayout= findViewById(ViewIds.helpLayout);
        backButton = findViewById(ViewIds.backButton);
        pairLabel = findViewById(ViewIds.pairLabel);
        playLabel = findViewById(ViewIds.playLabel);
        foundLabel = findViewById(ViewIds.foundLabel);

        // With the device bonded, the pair button is hidden and the status panel kept only while
        // A2DP is connected. Unbonded, the pair button is shown.
        if (AppState.selectedDeviceBonded) {
            pairLayout.setVisibility(View.GONE);
            if (!BluetoothScanner.isA2dpConnected()) {
                playLayout.setVisibility(View.GONE);
            }
        } else {
            pairLayout.setVisibility(View.VISIBLE);
        }

        // Acts as a toggle: a bonded device is unpaired, any other bond state starts pairing. It
        // does nothing without AppState.selectedDevice.
        pairLayout.setOnClickListener(v -> {
            if (AppState.selectedDevice != null) {
                if (AppState.selectedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    unpairDevice(AppState.selectedDevice);
                } else {
                    DialogHelper.showShortToast(this, "Pairing...");
                    pairDevice(AppState.selectedDevice);
                }
            }
        });
        // The label switches to the playing text only when playSiren returns true; otherwise the
        // panel stays as it was.
        playLayout.setOnClickListener(v -> {
            if (scanner.playSiren()) {
                playLabel.setText(getResources().getString(StringIds.sirenPlaying));
            }
        });
        // Passes whatever currentDevice holds at tap time, so FoundDoneActivity shows the most
        // recent distance label.
        foundLayout.setOnClickListener(v -> openFoundDone(currentDevice));
        // adsEnabled is cleared before the help screen opens.
        helpLayout.setOnClickListener(v-> {
            AppConfig.adsEnabled=false;
            startActivity( new Intent(this, HelpActivity.class));
        });

        // The target is built from the launch extras. A missing rssi becomes Short.MIN_VALUE,
        // which gives no vibration. A missing type becomes 0, which takes the both-scans branch
        // in onResume.
        currentDevice = new FoundDevice(getIntent().getStringExtra("name"), getIntent().getStringExtra("mac"), getIntent().getIntExtra("rssi", Short.MIN_VALUE), getIntent().getIntExtra("type", 0));

        // The icon and category text come from AppState.selectedDeviceClass through
        // SearchActivity's helpers, not from the extras.
        deviceIcon.setImageResource(SearchActivity.getCategoryIcon(AppState.selectedDeviceClass));
        nameText.setText(AppState.selectedDeviceName);
        typeText.setText(SearchActivity.getCategoryName(AppState.selectedDeviceClass));
        // Shows the distance from the launch reading and may vibrate at once, before any scan
        // result arrives.
        updateDevice(currentDevice);

        backButton.setOnClickListener(v-> {
            v.startAnimation(pulseAnimation);
            this.onBackPressed();
        });
        // Matched by the unregister in onDestroy; registering in onCreate keeps bond updates
        // arriving while the screen is paused.
        registerReceiver(
                bondReceiver,
                new IntentFilter(
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED
                )
        );

    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(bondReceiver);
        super.onDestroy();
    }


    /**
     * reset clears the scan sources that onResume sets, and unregister stops scanner callbacks
     * while the screen is hidden.
     */
    @Override public void onPause(){ super.onPause(); scanner.reset(); scanner.unregister(this); }
    @Override
    public void onBackPressed() {
        // The default back handling runs first, then finishWithoutAnimation sets the shared flag
        // and drops the exit transition.
        super.onBackPressed();
        finishWithoutAnimation();
    }

    /**
     * Any failure here, including scanner registration, is swallowed, so the screen can stay up
     * without scanning. The scan sources are set here because onPause's reset clears them.
     */
    @Override public void onResume(){
        try {
            super.onResume();
            // A classic device uses discovery only. An LE device uses LE scanning only, with its
            // own restart delay and stale limit. Any other type runs both.
            try {
                if ( this.currentDevice.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ) {
                    this.scanner.setDiscoveryEnabled(true );
                }
                else if ( this.currentDevice.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE ) {
                    this.scanner.setLeScanEnabled(true );
                    this.scanner.setLeRestartDelay( 2000 );
                    this.scanner.setStaleSeconds(3000);
                }
                else {
                    this.scanner.setDiscoveryEnabled(true);
                    this.scanner.setLeScanEnabled(true );
                }
                // Errors while configuring the scanner are logged, and the scan starts anyway.
                scanner.setTargetAddress(this.currentDevice.getAddress());
            }catch (Exception e){
                e.printStackTrace();
            }
            scanner.register(this);
            scanner.resume();
            showAd();
        }catch (Exception ignored){
        }
    }

    @Override public void onBluetoothOn() {}
    /**
     * Bluetooth turning off stops scanning and closes the screen with result code 1, the same code
     * onDevicesChanged uses.
     */
    @Override public void onBluetoothOff() { scanner.reset(); scanner.unregister(this); setResult(1); finish(); }

    /**
     * The lookup runs only while Bluetooth and location are both on; otherwise the screen sets
     * result 1, shows a toast and closes. A match whose signal is Short.MIN_VALUE counts as out of
     * range. currentDevice then keeps the last in-range reading, so the found button still carries
     * that distance.
     */
    @Override public void onDevicesChanged(ArrayList devices){
        if (scanner.isBluetoothEnabled() && scanner.isLocationEnabled(this)) {
            int index = devices.indexOf(this.currentDevice);
            if (index > -1 && ((FoundDevice) devices.get(index)).getRssi() != Short.MIN_VALUE) {
                FoundDevice device = (FoundDevice) devices.get(index);
                updateDevice(device);
            } else distanceText.setText("Out of Range");
        } else { setResult(1); Toast.makeText(this, "Please Turn On Bluetooth", Toast.LENGTH_SHORT).show(); finish(); }
    }


}
