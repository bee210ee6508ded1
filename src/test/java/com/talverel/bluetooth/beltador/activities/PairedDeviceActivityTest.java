/*
 * Robolectric tests of PairedDeviceActivity over a shadow BluetoothAdapter. Each test fills the
 * bonded set with devices built by device, then sets up the screen. Rows are read through row,
 * which idles the main looper first. The tests cover row order and labels, refresh, the unpair
 * confirmation, favourites in DeviceStore, the info screen intent, and the request to enable
 * Bluetooth when the adapter is off.
 */
package com.talverel.bluetooth.beltador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.common.DrawableIds;
import app.common.ViewIds;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import store.DeviceStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PairedDeviceActivityTest {
  private BluetoothAdapter adapter;

  @Before
  public void setUp() {
    // The runtime Bluetooth permissions are granted and the adapter is turned on, so a test only
    // changes what it needs, such as turning it off.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
  }

  private BluetoothDevice device(String address, String name, int bluetoothClass) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    ShadowBluetoothDevice shadow = shadowOf(device);
    shadow.setName(name);
    shadow.setBondState(BluetoothDevice.BOND_BONDED);
    shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    // BluetoothClass has no public constructor taking the class bits, so one is built by
    // reflection with the given value.
    shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
        ClassParameter.from(int.class, bluetoothClass)));
    return device;
  }

  private static View row(Activity activity, int position) {
    // 600 ms of main-looper time lets delayed list updates land first. A missing holder would be
    // null and throw on itemView.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    RecyclerView list = activity.findViewById(ViewIds.deviceList);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void listsConnectedFirstByBatteryAndFoundRssiSetsTheSignalIcon() {
    BluetoothDevice idle = device("00:11:22:33:44:01", "Idle", 0x404);
    BluetoothDevice low = device("00:11:22:33:44:02", "Low", 0x404);
    BluetoothDevice high = device("00:11:22:33:44:03", "High", 0x200);
    shadowOf(low).setConnected(true);
    shadowOf(low).setBatteryLevel(40);
    shadowOf(high).setConnected(true);
    shadowOf(high).setBatteryLevel(80);
    // LinkedHashSet keeps the insertion order Idle, Low, High. The expected order High 80%, Low
    // 40%, Idle therefore comes from the screen's sort: connected devices first, higher battery
    // first.
    shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(idle, low, high)));
    Activity activity = Robolectric.setupActivity(PairedDeviceActivity.class);

    assertEquals("High", text(row(activity, 0), ViewIds.deviceName));
    assertEquals("80%", text(row(activity, 0), ViewIds.batteryText));
    assertEquals("Low", text(row(activity, 1), ViewIds.deviceName));
    assertEquals("Idle", text(row(activity, 2), ViewIds.deviceName));
    // A bonded device that is not connected offers Unpair.
    assertEquals("Unpair", text(row(activity, 2), ViewIds.deviceAction));
    assertEquals(View.GONE, activity.findViewById(ViewIds.emptyText).getVisibility());

    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, idle).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -65));
    ImageView signal = row(activity, 2).findViewById(ViewIds.signalIcon);
    assertEquals(DrawableIds.signalMedium, shadowOf(signal.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void refreshRereadsTheBondedDevicesAndTheEmptyTextFollows() {
    // With nothing bonded the empty text shows. Refresh must read the bonded set again, since the
    // set changes after the screen is up.
    shadowOf(adapter).setBondedDevices(Collections.emptySet());
    Activity activity = Robolectric.setupActivity(PairedDeviceActivity.class);
    assertEquals(View.VISIBLE, activity.findViewById(ViewIds.emptyText).getVisibility());

    shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:05", "Mouse", 0x580)));
    activity.findViewById(ViewIds.refreshButton).performClick();
    assertEquals(View.GONE, activity.findViewById(ViewIds.emptyText).getVisibility());
    assertEquals("Mouse", text(row(activity, 0), ViewIds.deviceName));
  }

  @Test
  public void unpairAsksOnANotConnectedRowOnly() {
    BluetoothDevice speaker = device("00:11:22:33:44:06", "Speaker", 0x414);
    shadowOf(speaker).setCreatedBond(true);
    BluetoothDevice phone = device("00:11:22:33:44:07", "Phone", 0x20c);
    shadowOf(phone).setConnected(true);
    shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(speaker, phone)));
    Activity activity = Robolectric.setupActivity(PairedDeviceActivity.class);

    // Connected devices sort first, so row 0 is the phone. Its action reads Paired and opens no
    // dialog.
    assertEquals("Paired", text(row(activity, 0), ViewIds.deviceAction));
    row(activity, 0).findViewById(ViewIds.deviceAction).performClick();
    // No dialog has been shown in this test yet, so null confirms the tap opened none.
    assertNull(ShadowDialog.getLatestDialog());

    row(activity, 1).findViewById(ViewIds.deviceAction).performClick();
    // Cancel must keep the bond. Confirm on the next tap then takes the speaker to BOND_NONE.
    ShadowDialog.getLatestDialog().findViewById(ViewIds.cancelButton).performClick();
    assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
    row(activity, 1).findViewById(ViewIds.deviceAction).performClick();
    ShadowDialog.getLatestDialog().findViewById(ViewIds.confirmButton).performClick();
    assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());
  }

  @Test
  public void favouriteButtonTogglesTheStoreAndATapOpensBluetoothInfo() {
    shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:08", "Buds", 0x240404)));
    Activity activity = Robolectric.setupActivity(PairedDeviceActivity.class);
    DeviceStore store = new DeviceStore(activity);

    row(activity, 0).findViewById(ViewIds.favoriteButton).performClick();
    assertTrue(store.isFavorite("Buds"));
    // The class 0x240404 is expected to be stored as "1028", which is 0x404, so only the low
    // device-class bits are kept.
    assertEquals("1028", store.getFavourites().get(0).getDeviceClass());
    assertEquals("00:11:22:33:44:08", store.getFavourites().get(0).getId());
    // A second tap on the same button removes the favourite again.
    row(activity, 0).findViewById(ViewIds.favoriteButton).performClick();
    assertFalse(store.isFavorite("Buds"));

    row(activity, 0).findViewById(ViewIds.deviceContainer).performClick();
    Intent info = shadowOf(activity).getNextStartedActivity();
    assertEquals(BluetoothInfoActivity.class.getName(), info.getComponent().getClassName());
    assertEquals("Buds", info.getStringExtra("device_name"));
    assertEquals("00:11:22:33:44:08", info.getStringExtra("device_address"));
    assertEquals("Paired", info.getStringExtra("bond_state"));
    assertEquals("Classic Bluetooth", info.getStringExtra("device_type"));
    // The info screen labels code 1028 as Audio/Video, while SearchActivity names 0x0404 Audio
    // Device, so the two screens use different label sets.
    assertEquals("Audio/Video", info.getStringExtra("device_class"));
    assertEquals(1028, info.getIntExtra("device_class_code", 0));
  }

  @Test
  public void bluetoothOffAsksToEnableItAndARefusalCloses() {
    shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
    Activity refused = Robolectric.setupActivity(PairedDeviceActivity.class);
    Intent ask = shadowOf(refused).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
    // Refusing the enable request is expected to finish the screen.
    shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
    assertTrue(refused.isFinishing());

    BluetoothDevice watch = device("00:11:22:33:44:09", "Watch", 0x704);
    shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
    Activity accepted = Robolectric.setupActivity(PairedDeviceActivity.class);
    ask = shadowOf(accepted).getNextStartedActivityForResult().intent;
    // The adapter is switched on before the OK result is delivered, as it would be after a real
    // enable.
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    shadowOf(accepted).receiveResult(ask, Activity.RESULT_OK, null);
    assertFalse(accepted.isFinishing());
    // After acceptance the list loads the bonded watch. A sighting at -50 then gives the strong
    // signal icon.
    assertEquals("Watch", text(row(accepted, 0), ViewIds.deviceName));
    accepted.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, watch).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
    ImageView signal = row(accepted, 0).findViewById(ViewIds.signalIcon);
    assertEquals(DrawableIds.signalStrong, shadowOf(signal.getDrawable()).getCreatedFromResId());
  }
}
