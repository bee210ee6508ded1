/*
 * Tests BluetoothInfoActivity, which fills its text views from intent extras, copies the address
 * to the clipboard and updates the pairing, connection and battery views from Bluetooth
 * broadcasts. setUp grants the permissions and bonds a shadow device at ADDRESS. The same address
 * is passed as the device_address extra, so broadcasts for that device are the ones the screen
 * acts on. Broadcasts are sent through the activity and the main looper is idled so the registered
 * receivers run before each assertion.
 */
package com.talverel.bluetooth.beltador.activities;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.common.ViewIds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothInfoActivityTest {
  /**
   * Used both for the device_address extra and for the shadow device, so that broadcasts about
   * that device match the screen.
   */
  private static final String ADDRESS = "00:11:22:33:44:55";
  private BluetoothDevice device;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    // Bonded, so the state reads Paired from the adapter even when no bond_state extra is given.
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
  }

  /**
   * setup() runs create, start and resume, so receivers registered in those steps are active when
   * the test sends broadcasts.
   */
  private static Activity start(Intent intent) {
    return Robolectric.buildActivity(BluetoothInfoActivity.class, intent).setup().get();
  }

  @Test
  public void showsTheExtrasAndCopiesTheAddress() {
    Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), BluetoothInfoActivity.class)
        .putExtra("device_name", "Buds").putExtra("device_address", ADDRESS)
        .putExtra("bond_state", "Paired").putExtra("device_type", "Classic Bluetooth")
        .putExtra("device_class", "Audio/Video").putExtra("device_class_code", 1028));

    assertEquals("Buds", text(activity, ViewIds.deviceName));
    assertEquals(ADDRESS, text(activity, ViewIds.deviceAddress));
    assertEquals("Paired", text(activity, ViewIds.bondState));
    assertEquals("Classic Bluetooth", text(activity, ViewIds.deviceType));
    assertEquals("Audio/Video", text(activity, ViewIds.deviceClass));
    // The int extra 1028 is shown as its decimal text.
    assertEquals("1028", text(activity, ViewIds.deviceClassCode));
    // Extras alone do not reveal the battery card; it only appears after a connection broadcast.
    assertEquals(View.GONE, activity.findViewById(ViewIds.batteryCard).getVisibility());

    activity.findViewById(ViewIds.copyIcon).performClick();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(ADDRESS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("Address copied: " + ADDRESS, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void missingExtrasFallBackAndNothingIsCopied() {
    // With no extras each field shows its fallback text, and the class code falls back to 0.
    Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), BluetoothInfoActivity.class));

    assertEquals("Unknown Device", text(activity, ViewIds.deviceName));
    assertEquals("Address not available", text(activity, ViewIds.deviceAddress));
    assertEquals("Not Paired", text(activity, ViewIds.bondState));
    assertEquals("Unknown", text(activity, ViewIds.deviceType));
    assertEquals("Unknown", text(activity, ViewIds.deviceClass));
    assertEquals("0", text(activity, ViewIds.deviceClassCode));
    // Without an address the copy icon only shows a toast saying there is nothing to copy.
    activity.findViewById(ViewIds.copyIcon).performClick();
    assertEquals("No address to copy", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void stateAndBatteryFollowTheBroadcastsForThisDeviceOnly() {
    Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), BluetoothInfoActivity.class)
        .putExtra("device_address", ADDRESS));
    // Only the address is given, so Paired comes from the bonded shadow device.
    assertEquals("Paired", text(activity, ViewIds.bondState));

    // Connected with battery 64, an ACL_CONNECTED broadcast makes the state read Paired &
    // Connected and shows 64%.
    shadowOf(device).setConnected(true);
    shadowOf(device).setBatteryLevel(64);
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Paired & Connected", text(activity, ViewIds.bondState));
    assertEquals(View.VISIBLE, activity.findViewById(ViewIds.batteryCard).getVisibility());
    assertEquals("64%", text(activity, ViewIds.batteryLevel));

    // Differs from ADDRESS only in the last octet; its level of 20 must leave the shown 64%
    // unchanged.
    BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
    Intent battery = new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
        .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 20);
    // new Intent(battery) copies the base intent, so the device extra added for one send does not
    // stay on the base.
    activity.sendBroadcast(new Intent(battery).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("64%", text(activity, ViewIds.batteryLevel));
    activity.sendBroadcast(new Intent(battery).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("20%", text(activity, ViewIds.batteryLevel));
    // The same device with level 101 hides the card, whereas 64 and 20 were shown.
    activity.sendBroadcast(new Intent(battery).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 101));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, activity.findViewById(ViewIds.batteryCard).getVisibility());

    // After the disconnect the state falls back to Paired and the battery card is hidden again.
    shadowOf(device).setConnected(false);
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Paired", text(activity, ViewIds.bondState));
    assertEquals(View.GONE, activity.findViewById(ViewIds.batteryCard).getVisibility());
  }

  @Test
  public void aBatteryFetchReleasesTheHeadsetProxy() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // A headset proxy is provided and the device is connected, so fetching the battery level at
    // startup uses the proxy.
    shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
    shadowOf(device).setConnected(true);
    start(new Intent(RuntimeEnvironment.getApplication(), BluetoothInfoActivity.class)
        .putExtra("device_address", ADDRESS));
    // No active proxy after setup shows that the activity closed the headset proxy once it had
    // read the battery level.
    assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
  }
}
