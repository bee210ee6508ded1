/*
 * Drives StartActivity under Robolectric and checks how its Bluetooth toggle, device card and
 * tiles answer adapter broadcasts, permission results and results from the screens it starts for a
 * result. Each test changes the baseline from setUp (adapter off, permissions denied, location
 * off, saved preferences) before start() builds a fresh activity. Tests call idle() after sending
 * a broadcast and before reading views. Started screens are read from the shadow's queue and
 * answered with receiveResult, which reaches the activity's onActivityResult. The request codes
 * tell the steps apart: 11 for enabling Bluetooth, 12 for location settings, 13 for the device
 * screens and 100 for the disable request.
 */
package com.talverel.bluetooth.beltador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talverel.bluetooth.beltador.InfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.common.DialogThrottle;
import app.common.ViewIds;
import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Used both as the fake device's address and as the value the activity is expected to save as
     * the last connected device.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void setUp() {
        // Runs before every test; tests that need the adapter off, a permission denied or location
        // off change that after this call.
        BtTestSupport.bluetoothReady();
    }

    private StartActivity start() {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns; each call makes a new instance.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as broadcast deliveries and posted
        // dialog work, so the asserts see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Looks only at the most recent dialog. Gives false when no dialog was shown or it was
     * dismissed. The text must equal a whole TextView's text, so a substring does not match.
     */
    private static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && findText(d.getWindow().getDecorView(), text);
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the given string
     * character by character; contentEquals also matches styled text.
     */
    private static boolean findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (findText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void toggleFollowsAdapterAndAsksToEnableOrDisable() {
        // Set before start() so the toggle is built unchecked.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StartActivity a = start();
        ToggleButton toggle = a.findViewById(ViewIds.bluetoothToggle);
        assertFalse(toggle.isChecked());

        // Each adapterState change is expected to move the toggle: checked at ON, disabled while
        // TURNING_OFF, then unchecked and enabled again at OFF.
        BtTestSupport.adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(toggle.isChecked());
        BtTestSupport.adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(toggle.isEnabled());
        BtTestSupport.adapterState(BluetoothAdapter.STATE_OFF);
        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());

        // A tap on asks the system to enable; a refusal puts the toggle back off.
        toggle.performClick();
        // The tap starts the system enable request for a result rather than changing the adapter
        // itself.
        Intent enable = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(a).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertFalse(toggle.isChecked());

        // With the adapter on, a tap off asks the system to disable (request 100); OK turns it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BtTestSupport.adapterState(BluetoothAdapter.STATE_ON);
        toggle.performClick();
        IntentForResult disable = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.bluetooth.adapter.action.REQUEST_DISABLE", disable.intent.getAction());
        assertEquals(100, disable.requestCode);
        // Cancelling the disable request leaves the toggle checked, the mirror of the refused
        // enable above.
        shadowOf(a).receiveResult(disable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(toggle.isChecked());
        // A second tap makes a new request, and answering that one with OK is what unchecks the
        // toggle.
        toggle.performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(toggle.isChecked());
    }

    @Test
    public void toggleWithoutConnectPermissionAsksForItAndStaysOff() {
        // Only BLUETOOTH_CONNECT is denied and the adapter is off, so the tap must ask for the
        // permission rather than for enabling.
        shadowOf(BtTestSupport.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StartActivity a = start();
        ToggleButton toggle = a.findViewById(ViewIds.bluetoothToggle);
        toggle.performClick();

        assertFalse(toggle.isChecked());
        // requestPermissions goes out as a startActivityForResult with the REQUEST_PERMISSIONS
        // action, so the permission request is read from the same started-for-result queue.
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
    }

    @Test
    public void deviceCardShowsNoDeviceThenSavedDeviceDimmed() {
        StartActivity a = start();
        // With nothing saved the card shows only the no-device text, and the connect button and
        // battery row stay hidden.
        assertEquals(View.VISIBLE, visibility(a, ViewIds.noDeviceText));
        assertEquals(View.GONE, visibility(a, ViewIds.connectButton));
        assertEquals(View.GONE, visibility(a, ViewIds.batteryLayout));

        // The saved address and name are read when a fresh activity is created, so start() is
        // called again; the first instance is not used after this.
        PreferenceManager.getInstance().putString("last_connected_device", MAC);
        PreferenceManager.getInstance().putString("last_device_name", "Buds");
        a = start();
        assertEquals("Buds", ((TextView) a.findViewById(ViewIds.deviceNameText)).getText().toString());
        // Alpha 0.5 marks a saved device that is not connected; a connected one is drawn at 1.
        assertEquals(0.5f, a.findViewById(ViewIds.deviceCard).getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, visibility(a, ViewIds.connectButton));
        assertEquals(View.GONE, visibility(a, ViewIds.batteryLayout));
    }

    @Test
    public void connectedDeviceShowsItsBatteryAndIsSaved() {
        StartActivity a = start();
        BluetoothDevice d = BtTestSupport.device(MAC, "Speaker", 0x0414);
        // ACL_CONNECTED with the device extra is enough to fill the card, brighten it and save the
        // address.
        BtTestSupport.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        idle();
        assertEquals("Speaker", ((TextView) a.findViewById(ViewIds.deviceNameText)).getText().toString());
        assertEquals(1f, a.findViewById(ViewIds.deviceCard).getAlpha(), 0.001f);
        assertEquals(MAC, PreferenceManager.getInstance().getString("last_connected_device", ""));

        // The battery broadcast uses the platform action and extra names as literal strings, and
        // level 80 is expected to show as 80%.
        BtTestSupport.app().sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 80));
        idle();
        assertEquals(View.VISIBLE, visibility(a, ViewIds.batteryLayout));
        assertEquals("80%", ((TextView) a.findViewById(ViewIds.batteryPercentText)).getText().toString());
        assertEquals(View.GONE, visibility(a, ViewIds.noDeviceText));

        // Disconnecting hides the battery row and dims the card back to 0.5.
        BtTestSupport.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        idle();
        assertEquals(View.GONE, visibility(a, ViewIds.batteryLayout));
        assertEquals(0.5f, a.findViewById(ViewIds.deviceCard).getAlpha(), 0.001f);
    }

    @Test
    public void bondedConnectedDeviceIsFoundOnStartAndConnectButtonUnpairsIt() {
        // Bonded state, connection and battery level are all set on the shadow before start(), so
        // the card is filled during creation without any broadcast.
        BluetoothDevice d = BtTestSupport.device(MAC, "Watch", 0x0704);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(d).setConnected(true);
        shadowOf(d).setBatteryLevel(75);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(d));
        StartActivity a = start();
        assertEquals("Watch", ((TextView) a.findViewById(ViewIds.deviceNameText)).getText().toString());
        assertEquals(1f, a.findViewById(ViewIds.deviceCard).getAlpha(), 0.001f);
        assertEquals("75%", ((TextView) a.findViewById(ViewIds.batteryPercentText)).getText().toString());
        assertEquals(MAC, PreferenceManager.getInstance().getString("last_connected_device", ""));

        // The card's button on a connected device disconnects it, and the toast names the device.
        a.findViewById(ViewIds.connectButton).performClick();
        assertEquals("Disconnected from Watch", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchTileGoesThroughPermissionsBluetoothAndLocation() {
        // All three permissions are denied, so the tile's first step is to request them.
        shadowOf(BtTestSupport.app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BtTestSupport.location(false);
        StartActivity a = start();

        a.findViewById(ViewIds.searchLayout).performClick();
        // The three denied permissions are asked for together in one request.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);

        // bluetoothReady() resets the baseline, so the adapter and location are turned off again
        // afterwards and the later steps of the flow still run.
        BtTestSupport.bluetoothReady();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BtTestSupport.location(false);
        // The result is fed straight to the activity with its own request code and all three
        // permissions granted, as the system dialog would report.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
        // With the permissions granted and the adapter off, the next step asks to enable Bluetooth
        // with code 11.
        assertEquals(11, enable.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is marked on before the OK result is delivered.
        shadowOf(a).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // Before the location settings screen the activity shows a dialog. Its positive button
        // leads on, and idle() runs any work that was posted.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult location = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12, location.requestCode);

        BtTestSupport.location(true);
        // Location is switched on before a cancelled result returns. The test expects the search
        // screen to open even though the code is RESULT_CANCELED.
        shadowOf(a).receiveResult(location.intent, Activity.RESULT_CANCELED, null);
        IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // Search is started with code 13, the same code the favourite and paired screens use.
        assertEquals(13, search.requestCode);

        // The search screen finishing with result 1 (Bluetooth or location went off) tells the user.
        shadowOf(a).receiveResult(search.intent, 1, null);
        assertTrue(dialogShows("Info"));
    }

    @Test
    public void refusedBluetoothStopsTheTileAndAPermanentDenialOpensSettings() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StartActivity a = start();
        // With the adapter off, the favourite tile also begins with the enable request, code 11.
        a.findViewById(ViewIds.favouriteLayout).performClick();
        IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, enable.requestCode);
        // A refusal ends the flow, and nothing else is started.
        shadowOf(a).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());

        // Request code 10 is answered directly with a denial while the shadow still denies the
        // permission. The test expects the app details settings screen, started without a result.
        shadowOf(BtTestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void favouritesAndPairedTilesOpenTheirScreensWhenReady() {
        StartActivity a = start();
        // In the baseline from setUp no request step is expected, and the tile opens its screen at
        // once.
        a.findViewById(ViewIds.favouriteLayout).performClick();
        IntentForResult fav = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FavouriteDeviceActivity.class.getName(), fav.intent.getComponent().getClassName());
        assertEquals(13, fav.requestCode);

        a.findViewById(ViewIds.pairedLayout).performClick();
        IntentForResult paired = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PairedDeviceActivity.class.getName(), paired.intent.getComponent().getClassName());
        assertEquals(13, paired.requestCode);
    }

    @Test
    public void helpDeviceInfoAndInfoOpenTheirScreens() {
        StartActivity a = start();
        // These three are plain startActivity calls, with no request code.
        a.findViewById(ViewIds.helpLayout).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(ViewIds.deviceInfoLayout).performClick();
        assertEquals(DeviceInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(ViewIds.infoButton).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backShowsTheExitDialogAndYesClosesTheApp() {
        // Clears the static timestamp before the dialog is needed, because a static field outlives
        // each test in the same JVM.
        DialogThrottle.lastShownMillis = 0;
        StartActivity a = start();
        // Back only opens the dialog; the activity stays open until the dialog's OK button is
        // pressed.
        a.onBackPressed();
        assertTrue(dialogShows("Do you want to exit the app?"));
        assertFalse(a.isFinishing());

        // The OK button is looked up inside the dialog's own view, not the activity's.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.exitDialogOkButton).performClick();
        assertTrue(a.isFinishing());
    }
}
