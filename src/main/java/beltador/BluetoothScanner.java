/*
 * Finds nearby Bluetooth devices from up to three sources that are switched on separately: classic
 * discovery, LE scanning and polling of bonded devices. All three merge results into one
 * address-keyed list and report it to a DevicesListener. Classic and LE scans run in timed windows
 * on one Handler: each start posts a stop task, and each stop marks stale entries, notifies the
 * listener and, while its flag is still set, posts the next start, so a scan keeps cycling.
 * register must run first, because it attaches the receivers, listeners, AudioManager and A2DP
 * proxy that later calls use; unregister detaches them. A2DP connection state is kept in a static
 * flag that playSiren checks before playing a bundled sound.
 */
package beltador;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.Toast;

import app.common.StringIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

public class BluetoothScanner {
    /**
     * Static, so it is shared by every instance; written by the A2DP profile listener and the A2DP
     * receiver through setA2dpConnected.
     */
    private static boolean a2dpConnected;
    private boolean classicScanEnabled;
    private Context context;
    private DevicesListener devicesListener;
    public BluetoothA2dp a2dpProfile;
    public AudioManager audioManager;
    public StatusListener statusListener;

    private boolean leScanEnabled;
    private boolean pairedScanEnabled;
    /**
     * Null or empty means every device is recorded; otherwise only the matching address is
     * recorded, and its first sighting stops the scans and notifies at once.
     */
    public String targetAddress = "";
    /**
     * Holds FoundDevice entries, unique by address through FoundDevice.equals; the listener
     * receives this same list object.
     */
    private ArrayList devices = new ArrayList();
    /**
     * Age limit for removeStaleDevices, which marks older entries but keeps them in the list.
     */
    private int staleSeconds = 12;
    /**
     * While empty, addDevice lets every address through; once it has entries, addDevice drops any
     * address not in it.
     */
    private ArrayList allowedAddresses = new ArrayList<>();
    /**
     * Created without a Looper argument, so it uses the Looper of the thread that builds the
     * scanner; every scan task and restart runs on that thread.
     */
    private Handler handler = new Handler();


    /**
     * LE cycle: scan for 1 s, then pause 1 s before the next scan.
     */
    private long leRestartDelay = 1000L;
    private long leScanDuration = 1000L;

    /**
     * Classic cycle: discover for 5 s, then pause 1 s before restarting.
     */
    private long classicRestartDelay = 1000L;
    private long classicScanDuration = 5000L;

    /**
     * Interval at which loadBondedDevices reposts itself.
     */
    private long pairedPollDelay = 1000L;

    /**
     * Posted by startDiscovery to end a classic window; stopDiscovery then queues the next start
     * if classic scanning is still enabled.
     */
    private Runnable stopDiscoveryTask = new Runnable() {
        public void run() {
            stopDiscovery();
            removeStaleDevices();
            notifyListener();
        }
    };
    private Runnable startDiscoveryTask = new Runnable() {
        public void run() {
            startDiscovery();
        }
    };

    /**
     * Posted by startLeScan to end an LE window; stopLeScan queues the next start if LE scanning
     * is still enabled.
     */
    private Runnable stopLeScanTask = new Runnable() {
        public void run() {
            stopLeScan();
            removeStaleDevices();
            notifyListener();
        }
    };
    private Runnable startLeScanTask = new Runnable() {
        public void run() {
            startLeScan();
        }
    };

    /**
     * loadBondedDevices reposts this task on each run, so it repeats until cancelPairedTask
     * removes it.
     */
    private Runnable pairedTask = new Runnable() {
        public void run() {
            loadBondedDevices();
        }
    };


    // Receives devices found by the LE scan
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Without a target, sightings are only stored; the listener hears of them when
            // stopLeScanTask ends the window.
            if (device != null){
                if (targetAddress == null || targetAddress.isEmpty()) {
                    addDevice(new FoundDevice(device, rssi));
                } else {
                    if (targetAddress.equals(device.getAddress())) {
                        addDevice(new FoundDevice(device, rssi));
                        // stopAllScans keeps the enable flags, so the LE and classic scans restart
                        // after their pause; only the bonded-device polling stays stopped.
                        stopAllScans();
                        notifyListener();
                    }
                }
            }
        }
    };

    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The initial connected state comes from AudioManager because no connection broadcast
            // may arrive for a link that already exists; after that, a2dpReceiver keeps the flag
            // current.
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;

                if(audioManager.isBluetoothA2dpOn()) {
                    setA2dpConnected(true);
                }else{
                    setA2dpConnected(false);
                }

            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Runs for any profile, not only A2DP, and clears both the flag and the proxy.
            setA2dpConnected(false);
            a2dpProfile = null;

        }
    };
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra gives ERROR, which matches neither case and is ignored, like the
                // turning-on and turning-off states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if(statusListener == null){
                            return;

                        }

                        statusListener.onBluetoothOff();
                        break;
                    case BluetoothAdapter.STATE_ON:
                      if(statusListener == null){
                                return;

                     }

                        statusListener.onBluetoothOn();

                        break;
                }
            }
        }
    };

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; isBluetoothEnabled then
     * reports false.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();



    // Receives devices found by classic discovery
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Found device
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI becomes Short.MIN_VALUE, the same value removeStaleDevices uses,
                // so the device reads as "too far".
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (device != null) {
                    if (targetAddress == null || targetAddress.isEmpty()) {
                        addDevice(new FoundDevice(device, rssi));
                    } else {
                        if (targetAddress.equals(device.getAddress())) {
                            addDevice(new FoundDevice(device, rssi));
                            stopAllScans();
                            notifyListener();
                        }
                    }
                }
            }
        }
    };
    /**
     * A single player is reused for each siren; playSiren resets it before loading the asset
     * again.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private BroadcastReceiver a2dpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // register also routes playing-state broadcasts here, but they fail this action check.
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra counts as disconnected; other values, such as playing-state
                // values, leave the flag unchanged.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                if (state == BluetoothA2dp.STATE_CONNECTED) {
                    setA2dpConnected(true);
                } else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                    setA2dpConnected(false);
                }
            }
        }
    };

    public static boolean isA2dpConnected() {
        return a2dpConnected;
    }

    /**
     * Copies fresh values onto the stored object instead of replacing it, so its place in the list
     * stays the same; device class and type are not copied. A name is copied only when non-empty,
     * so a newer non-empty name, such as an LE name without the " (paired)" suffix, replaces the
     * stored one.
     */
    private void updateDevice(FoundDevice foundDevice, int index) {
        if (foundDevice != null && index >= 0 && index < devices.size()) {
            FoundDevice storedDevice = (FoundDevice) devices.get(index);
            storedDevice.setLastSeen(foundDevice.getLastSeen());
            storedDevice.setRssi(foundDevice.getRssi());
            storedDevice.setBondState(foundDevice.getBondState());
            storedDevice.setDevice(foundDevice.getDevice());
            String deviceName = foundDevice.getName();
            if (deviceName != null && !deviceName.isEmpty()) {
                storedDevice.setName(deviceName);
            }
        }
    }

    /**
     * Starts each enabled source at once; resume is its only caller.
     */
    private void restartScans() {
        if (this.classicScanEnabled)
            startDiscovery();
        if (this.leScanEnabled)
            startLeScan();
        if (this.pairedScanEnabled)
            loadBondedDevices();
    }


    private void cancelPairedTask() {
        handler.removeCallbacks(pairedTask);
    }

    public interface DevicesListener {
        void onDevicesChanged(ArrayList devices);
    }

    public interface StatusListener {
        void onBluetoothOn();
        void onBluetoothOff();
    }

    /**
     * Ends the current classic and LE windows and the bonded polling. stopDiscovery and stopLeScan
     * still queue restarts for sources whose flags are set, so reset is the call that stops
     * everything for good.
     */
    public void stopAllScans() {
        stopDiscovery();
        stopLeScan();
        cancelPairedTask();
    }


    /**
     * Does nothing if Bluetooth is already on; request code 11 comes back in the activity's
     * onActivityResult. If no activity can handle the request, a hint toast is shown instead.
     */
    public void enableBluetooth(final Activity activity) {
        if (!bluetoothAdapter.isEnabled()) {
            try {
                Intent enableIntent = new Intent();
                enableIntent.setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableIntent, 11);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, activity.getResources().getString(StringIds.enableBluetoothHint), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The Yes button opens the location settings with request code 12; No shows a toast and closes
     * the dialog.
     */
    public void promptEnableLocation(final Activity activity) {
        new AlertDialog.Builder(activity).setMessage("Your location seems to be disabled, do you want to enable it?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 12);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(activity, "You need to turn on the Location so you can see nearby LTE devices!", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Matches by address through FoundDevice.equals, so a repeat sighting updates the stored entry
     * in place; the listener is not notified here.
     */
    public void addDevice(FoundDevice foundDevice) {
        if (!allowedAddresses.isEmpty() && !allowedAddresses.contains(foundDevice.getAddress())) {
            return;
        }
        int index = devices.indexOf(foundDevice);
        if (index > -1) {
            updateDevice(foundDevice, index);
        } else {
            devices.add(foundDevice);
        }
    }

    public void clearDevices() {
        devices.clear();
        notifyListener();
    }

    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null)
            return false;
        return bluetoothAdapter.isEnabled();

    }

    /**
     * Reports enabled when either the GPS or the network provider is on; a provider whose check
     * throws counts as off.
     */
    public boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabledGps = false;
        try {
            locationEnabledGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        boolean locationEnabledNetwork = false;
        try {
            locationEnabledNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e2) {
        }
        return locationEnabledGps || locationEnabledNetwork;
    }

    /**
     * All steps share one try block, so if an earlier unregisterReceiver throws, for example for a
     * receiver that was never registered, the later receivers and the proxy are left attached.
     * statusListener is kept; only devicesListener is cleared.
     */
    public void unregister(Context context) {
        this.devicesListener = null;
        this.context = context;
        try {
            context.unregisterReceiver(this.foundReceiver);
            context.unregisterReceiver(this.a2dpReceiver);
            context.unregisterReceiver(this.adapterStateReceiver);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, this.a2dpProfile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * A context that implements DevicesListener or StatusListener becomes that listener.
     * a2dpReceiver is registered once for each of its two actions, and an exception in any step
     * skips the steps after it.
     */
    public void register(Context context) {
        this.context = context;
        if ((context instanceof DevicesListener)) {
            this.devicesListener = ((DevicesListener) context);
        }
        if ((context instanceof StatusListener)) {
            this.statusListener = ((StatusListener) context);
        }
        this.audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        try {
            context.registerReceiver(this.foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            context.registerReceiver(this.a2dpReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
            context.registerReceiver(this.a2dpReceiver, new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED));
            context.registerReceiver(this.adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            bluetoothAdapter.getProfileProxy(context, this.profileListener, BluetoothProfile.A2DP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when playback starts; returns false when A2DP is not connected, the siren
     * is already playing, or loading fails. It uses the context saved by register, so register
     * must run first.
     */
    public boolean playSiren() {
        if (!a2dpConnected) {
            DialogHelper.showInfoDialog(context, "Info", "This device can't play sound or you are not connected to it!");

        } else if (!this.mediaPlayer.isPlaying()) {
            AssetFileDescriptor afd = null;
            try {
                afd = this.context.getAssets().openFd("siren_sound.mp3");
                this.mediaPlayer.reset();
                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                this.mediaPlayer.prepare();
                this.mediaPlayer.setVolume(1.0f, 1.0f);
                this.mediaPlayer.start();
                return true;
            } catch (Exception e) {
                DialogHelper.showInfoDialog(context, "Info", "This device can't play sound or you are not connected to it!");

            } finally {
                // setDataSource keeps its own copy of the descriptor, so this one is closed here.
                try { if (afd != null) afd.close(); } catch (Exception e) { }
            }
        }
        return false;
    }

    // Marks devices not seen recently with the lowest signal strength
    public void removeStaleDevices() {
        // Cutoff is now minus staleSeconds. For example, with 12 s, an entry last seen 15 s ago
        // gets RSSI -32768, which getDistanceLabel turns into "too far".
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, -this.staleSeconds);
        long time = calendar.getTimeInMillis();
        for (int i = 0; i < devices.size(); i++) {
            FoundDevice foundDevice = (FoundDevice) devices.get(i);
            if (foundDevice.getLastSeen() < time) {
                foundDevice.setRssi(Short.MIN_VALUE);
            }
        }
    }

    public void notifyListener() {
        if (this.devicesListener != null) {
            this.devicesListener.onDevicesChanged(this.devices);
        }
    }

    public void loadBondedDevices() {
        // Each pass sets lastSeen to now and RSSI to Short.MIN_VALUE through updateDevice, so
        // bonded entries are never marked stale while polling runs. Their stored RSSI is also
        // reset to the minimum on every pass.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                FoundDevice foundDevice = new FoundDevice(bluetoothDevice, Short.MIN_VALUE);
                String name = foundDevice.getName();
                // The check stops the suffix from doubling. setName stores the suffixed name in
                // FoundDevice's shared map, so a nameless bonded device gets "Unknown Device (1)
                // (paired)" back on the next poll and keeps it unchanged.
                if (!name.endsWith(" (paired)")) {
                    foundDevice.setName(name + " (paired)");
                }
                foundDevice.setBondState(bluetoothDevice.getBondState());
                foundDevice.setDevice(bluetoothDevice);
                addDevice(foundDevice);
            }
        }
        removeStaleDevices();
        notifyListener();
        // Reposting here makes a direct call start the polling loop too; cancelPairedTask ends it.
        handler.postDelayed(pairedTask, this.pairedPollDelay);
    }

    public void setStaleSeconds(int seconds) {
        this.staleSeconds = seconds;
    }

    public void setA2dpConnected(boolean connected) {
        a2dpConnected = connected;
    }

    public void setLeRestartDelay(long delay) {
        this.leRestartDelay = delay;
    }

    public void setDiscoveryEnabled(boolean enabled) {
        this.classicScanEnabled = enabled;
    }

    public void setLeScanEnabled(boolean enabled) {
        this.leScanEnabled = enabled;
    }

    public void setPairedEnabled(boolean enabled) {
        this.pairedScanEnabled = enabled;
    }

    public void setTargetAddress(String address) {
        this.targetAddress = address;
    }

    public void startDiscovery() {
        bluetoothAdapter.startDiscovery();
        // Each call posts another stop task; stopDiscovery removes all pending ones.
        handler.postDelayed(stopDiscoveryTask, this.classicScanDuration);
    }

    public void startLeScan() {
        bluetoothAdapter.startLeScan(leScanCallback);
        handler.postDelayed(stopLeScanTask, this.leScanDuration);
    }

    public boolean resume() {
        restartScans();
        return true;
    }


    /**
     * Pending stop and start tasks are removed before a new start is queued, so at most one
     * classic restart is pending at a time; any exception is rethrown unchecked.
     */
    public void stopDiscovery() {
        try {
            bluetoothAdapter.cancelDiscovery();
            handler.removeCallbacks(stopDiscoveryTask);
            handler.removeCallbacks(startDiscoveryTask);
            if (classicScanEnabled)
                handler.postDelayed(startDiscoveryTask, classicRestartDelay);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Same cycle as stopDiscovery: cancel pending tasks, then queue one LE restart while LE
     * scanning is enabled.
     */
    public void stopLeScan() {
        bluetoothAdapter.stopLeScan(leScanCallback);

        handler.removeCallbacks(stopLeScanTask);
        handler.removeCallbacks(startLeScanTask);

        if (leScanEnabled)
            handler.postDelayed(startLeScanTask, leRestartDelay);

    }

    public boolean reset() {
        // Flags are cleared before stopAllScans so that the stop methods queue no restarts; the
        // method always returns false.
        this.classicScanEnabled = this.pairedScanEnabled = this.leScanEnabled = false;
        stopAllScans();
        return false;
    }

}
