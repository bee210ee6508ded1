/*
 * Tests DeviceInfoActivity, which shows facts about the local Bluetooth adapter and keeps its
 * state and scan-mode views in step with broadcasts. setUp shapes the shadow adapter so that each
 * displayed value can be checked. Each test grants or denies the two permissions before
 * setupActivity, because the activity checks them at creation and requests them with code 101 when
 * they are missing. A refusal, including an empty cancelled result, replaces the values with
 * placeholder text.
 */
package com.talverel.bluetooth.beltador.activities;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import app.common.ViewIds;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
  /**
   * Both are requested in this order, and the request check compares the list in exactly this
   * order.
   */
  private static final String[] PERMISSIONS = {
      "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
  private BluetoothAdapter adapter;

  @Before
  public void setUp() {
    adapter = BluetoothAdapter.getDefaultAdapter();
    // The adapter is on, so the state reads Enabled.
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    adapter.setName("Pocket");
    // Connectable and discoverable is shown as Yes; connectable only is shown as Connectable Only.
    shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    shadowOf(adapter).setIsLe2MPhySupported(false);
    // Three bonded devices are shown as the two-digit count 03.
    shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
        adapter.getRemoteDevice("00:11:22:33:44:01"), adapter.getRemoteDevice("00:11:22:33:44:02"),
        adapter.getRemoteDevice("00:11:22:33:44:03"))));
  }

  @Test
  public void showsTheAdapterAndFollowsStateAndScanModeBroadcasts() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    Activity activity = Robolectric.setupActivity(DeviceInfoActivity.class);

    assertEquals("Pocket", text(activity, ViewIds.deviceName));
    assertEquals("Enabled", text(activity, ViewIds.adapterState));
    assertEquals("Yes", text(activity, ViewIds.scanMode));
    assertEquals("03", text(activity, ViewIds.bondedCount));
    assertEquals("V5.3", text(activity, ViewIds.bluetoothVersion));
    assertEquals("Core Specification 5.3", text(activity, ViewIds.coreSpecification));
    assertEquals("Supported", text(activity, ViewIds.multiAdvertising));
    assertEquals("Not Supported", text(activity, ViewIds.le2MPhy));

    // Two broadcasts are sent and then a single idle, which delivers both before the assertions.
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Turning Off...", text(activity, ViewIds.adapterState));
    assertEquals("Connectable Only", text(activity, ViewIds.scanMode));

    // A scan-mode broadcast with no mode extra is shown as Unknown.
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Unknown", text(activity, ViewIds.scanMode));
  }

  @Test
  public void withoutPermissionsItAsksAndARefusalShowsThePlaceholders() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
    DeviceInfoActivity activity = Robolectric.setupActivity(DeviceInfoActivity.class);

    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(101, request.requestCode);
    assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
    // Until the permission result arrives the name view is still empty.
    assertEquals("", text(activity, ViewIds.deviceName));
    // One denied entry is enough for a refusal, even though the other permission is granted.
    activity.onRequestPermissionsResult(101, PERMISSIONS,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

    assertEquals("Error", text(activity, ViewIds.deviceName));
    assertEquals("0", text(activity, ViewIds.bondedCount));
    assertEquals("Not Supported", text(activity, ViewIds.adapterState));
    assertEquals("N/A", text(activity, ViewIds.scanMode));
    assertEquals("N/A", text(activity, ViewIds.bluetoothVersion));
  }

  @Test
  public void aCancelledPermissionRequestIsARefusal() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
    DeviceInfoActivity activity = Robolectric.setupActivity(DeviceInfoActivity.class);
    // Empty arrays, which is what a cancelled request delivers, are handled the same way as a
    // denial.
    activity.onRequestPermissionsResult(101, new String[0], new int[0]);
    assertEquals("Error", text(activity, ViewIds.deviceName));
  }
}
