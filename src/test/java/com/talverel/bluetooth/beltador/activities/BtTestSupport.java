/*
 * Helpers shared by the activity tests: they set Robolectric's Bluetooth, location and
 * connectivity shadows, set or reset the app's static flags, and send the system broadcasts the
 * screens listen for. The broadcast helpers idle the main looper after sending, so the receivers
 * have run before the helper returns. bluetoothReady clears AppState.selectedDevice, so chosen
 * calls it first and only then fills AppState. Calling bluetoothReady after chosen would wipe the
 * selection.
 */
package com.talverel.bluetooth.beltador.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import app.common.AppConfig;
import app.common.AppState;
import app.common.DialogThrottle;
import beltador.BluetoothScanner;
import beltador.DebugConfig;

/** Shared test input: Bluetooth devices, broadcasts and the process-wide flags the screens read. */
public final class BtTestSupport {
    /**
     * Holds only static helpers, so no instance is ever needed.
     */
    private BtTestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, adapter on, location on; static flags back to their start values. */
    public static void bluetoothReady() {
        // Grants both fine and coarse location along with scan and connect, so a screen that
        // checks any of them finds it granted.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        location(true);
        DebugConfig.debugEnabled = true;
        new BluetoothScanner().setA2dpConnected(false);
        AppConfig.adsEnabled = true;
        AppState.selectedDeviceBonded = false;
        // The selected device is cleared here, which is why chosen sets AppState only after this
        // call.
        AppState.selectedDevice = null;
        DialogThrottle.lastShownMillis = 0;
    }

    public static void location(boolean on) {
        // Switches the master location setting and both the GPS and network providers, so code
        // that checks any one of them sees the same answer.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** The active network has Wi-Fi when on, no transport when off. */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are attached to whatever network the shadow reports as active, which is
        // the network that connectivity checks in the screens ask about.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    public static BluetoothDevice device(String mac, String name, int deviceClass) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        // BluetoothClass is built through ReflectionHelpers using its int constructor, and the
        // given int becomes the device's class.
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        return d;
    }

    /** Bluetooth ready and the device picked on a search screen: its name and major class in AppState. */
    public static BluetoothDevice chosen(String mac, String name, int deviceClass) {
        bluetoothReady();
        BluetoothDevice d = device(mac, name, deviceClass);
        AppState.selectedDeviceName = name;
        // getMajorDeviceClass keeps only the major bits: for a deviceClass of 0x0404 this stores
        // 0x0400.
        AppState.selectedDeviceClass = d.getBluetoothClass().getMajorDeviceClass();
        AppState.selectedDevice = d;
        return d;
    }

    /** Classic discovery reports the device, then the next LE round end (every 2 s) publishes the list. */
    public static void found(BluetoothDevice d, int rssi) {
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        // 3 s of virtual time is longer than one 2 s round, so at least one round end falls inside
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    public static void adapterState(int state) {
        // No previous-state extra is sent, so a receiver that reads it gets its default value.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void bond(BluetoothDevice d, int previous, int now) {
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, now));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out so its rows exist, and returns row i. */
    public static View row(RecyclerView list, int i) {
        // An exact 1080 by 1920 layout creates only the rows that fit, so for a position outside
        // that area findViewByPosition returns null.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(i);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static int drawableRes(android.widget.ImageView v) {
        // Returns the resource id that Robolectric recorded when the image's drawable was loaded,
        // so tests can compare icons by id.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }
}
