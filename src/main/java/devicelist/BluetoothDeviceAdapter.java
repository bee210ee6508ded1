/*
 * Lists paired Bluetooth devices in a RecyclerView, with connected devices first and ordered by
 * battery level. Per-device state lives in three maps keyed by MAC address: connection, battery
 * and signal. These maps are updated by system connection broadcasts, by local battery broadcasts
 * and by a main-looper handler that polls every 30 seconds. setDevices seeds the list, and
 * refreshList reorders it and redraws. getItemViewType picks the full layout only for connected
 * rows with a known positive battery level. The constructor registers receivers and starts
 * polling, so unregisterReceivers must be called when the adapter is discarded.
 */
package devicelist;

import android.app.Dialog;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AnimIds;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.StyleIds;
import app.common.ViewIds;

import beltador.DebugConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import store.DeviceStore;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter {
    private Context context;
    private OnDeviceClickListener deviceClickListener;
    private OnUnpairListener unpairListener;
    /**
     * Rows in display order. refreshList rebuilds this list with the connected devices first.
     */
    private ArrayList devices = new ArrayList();
    /**
     * Connected subset of devices, rebuilt by refreshList and walked by both polling loops.
     */
    private ArrayList connectedDevices = new ArrayList();
    /**
     * Address to battery percentage. Only positive levels are ever stored here; an absent key
     * means no reading.
     */
    private Map batteryLevels = new HashMap();
    /**
     * Address to connection flag. An absent key is read as not connected everywhere in this class.
     */
    private Map connectionStates = new HashMap();
    /**
     * Address to signal strength. It can hold Short.MIN_VALUE when updateRssiLevel is given it,
     * and that value selects the no-signal icon.
     */
    private Map rssiLevels = new HashMap();
    /**
     * Main-looper handler, so delayed battery reads and polls run on the UI thread, where notify
     * calls are allowed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Animation blinkAnimation;
    private DeviceStore deviceStore;
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean aclConnected = "android.bluetooth.device.action.ACL_CONNECTED".equals(action);
            BluetoothDevice device;
            // On a link connect, the device is marked connected, its battery is read after a short
            // delay, and the list is reordered.
            if (aclConnected) {
                device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device != null) {
                    BluetoothDeviceAdapter.this.setConnectionState(device, true);
                    BluetoothDeviceAdapter.this.scheduleBatteryRead(device);
                    BluetoothDeviceAdapter.this.refreshList();
                }
            } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device != null) {
                    BluetoothDeviceAdapter.this.setConnectionState(device, false);
                    BluetoothDeviceAdapter.this.batteryLevels.remove(device.getAddress());
                    BluetoothDeviceAdapter.this.refreshList();
                }
            } else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // A missing state extra defaults to disconnected.
                int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothProfile.STATE_DISCONNECTED);
                device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device != null) {
                    boolean connected;
                    // Any state other than connected, including a missing extra, counts as
                    // disconnected.
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        connected = true;
                    } else {
                        connected = false;
                    }

                    BluetoothDeviceAdapter.this.setConnectionState(device, connected);
                    if (connected) {
                        BluetoothDeviceAdapter.this.scheduleBatteryRead(device);
                    } else {
                        BluetoothDeviceAdapter.this.batteryLevels.remove(device.getAddress());
                    }

                    BluetoothDeviceAdapter.this.refreshList();
                }
            }

        }
    };
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents that carry an address and a positive level are applied. The default of
            // -1 and a level of 0 are both ignored.
            if ("com.example.bluetooth.beltador.BATTERY_LEVEL_UPDATE".equals(intent.getAction())) {
                String address = intent.getStringExtra("device_address");
                int level = intent.getIntExtra("battery_level", -1);
                if (address != null && level > 0) {
                    BluetoothDeviceAdapter.this.batteryLevels.put(address, level);
                    BluetoothDeviceAdapter.this.refreshList();
                }
            }

        }
    };

    public BluetoothDeviceAdapter(Context context, OnDeviceClickListener deviceClickListener, OnUnpairListener unpairListener) {
        this.context = context;
        this.deviceClickListener = deviceClickListener;
        this.unpairListener = unpairListener;
        // Loaded once and shared by every row's tap feedback.
        this.blinkAnimation = AnimationUtils.loadAnimation(context, AnimIds.blink);
        this.deviceStore = new DeviceStore(context);
        // Starts receiving broadcasts and polling immediately, before any devices are set.
        this.registerReceivers();
        this.startPolling();
    }

    /**
     * Binds the full row, which is used only for connected devices with a positive battery level.
     * It therefore always shows the battery text and bar, and labels the action "Paired".
     */
    private void bindFullHolder(BluetoothDeviceAdapter.ConnectedViewHolder holder, final BluetoothDevice device, final boolean connected, Integer batteryLevel) {
        String name = device.getName();
        if (name != null && !name.isEmpty()) {
            holder.nameView.setText(name);
        } else {
            holder.nameView.setText("Unknown Device");
        }

        holder.categoryView.setText(this.getDeviceCategory(device.getBluetoothClass()));
        holder.icon.setImageResource(this.getDeviceIconRes(device.getBluetoothClass()));
        // Colour bands: 1–15 low, 16–30 medium, above 30 high. For example, 22 fails the ≤15 test,
        // passes ≤30 and gets the medium drawable.
        if (batteryLevel != null && batteryLevel > 0) {
            holder.batteryView.setText(batteryLevel + "%");
            holder.batteryBar.setProgress(batteryLevel);
            if (batteryLevel <= 15) {
                holder.batteryBar.setProgressDrawable(this.context.getResources().getDrawable(DrawableIds.batteryLow));
            } else if (batteryLevel <= 30) {
                holder.batteryBar.setProgressDrawable(this.context.getResources().getDrawable(DrawableIds.batteryMedium));
            } else {
                holder.batteryBar.setProgressDrawable(this.context.getResources().getDrawable(DrawableIds.batteryHigh));
            }
        }

        // The stored signal level is looked up, but a fixed level is shown for connected devices
        this.rssiLevels.getOrDefault(device.getAddress(), (int) Short.MIN_VALUE);
        holder.signalIcon.setVisibility(View.VISIBLE);
        // -59 is above -60, so this row shows the strong icon when debug is enabled and the off
        // icon otherwise.
        holder.signalIcon.setImageResource(this.getSignalIconRes(-59));
        // Favourites are keyed by device name, so devices that share a name share one favourite
        // state.
        boolean favorite = this.deviceStore.isFavorite(device.getName());
        ImageView favoriteButton = holder.favoriteButton;
        int favoriteIcon;
        if (favorite) {
            favoriteIcon = DrawableIds.favourite;
        } else {
            favoriteIcon = DrawableIds.notFavourite;
        }

        favoriteButton.setImageResource(favoriteIcon);
        holder.actionView.setText("Paired");
        holder.actionView.setOnClickListener((View view) -> {
            // Disabling the view for 400 ms drops repeated taps in that window.
            view.setEnabled(false);
            view.postDelayed(() -> view.setEnabled(true), 400L);
        });
        holder.container.setOnClickListener((View view) -> {
            view.setEnabled(false);
            view.postDelayed(() -> view.setEnabled(true), 400L);

            if (deviceClickListener != null) {
                deviceClickListener.onDeviceClick(device);
            }
        });
        // This replaces the action listener set just above. The unpair dialog opens only when the
        // row is not connected and an unpair listener exists.
        holder.actionView.setOnClickListener((View view) -> {
            view.startAnimation(blinkAnimation);
            view.setEnabled(false);

            view.postDelayed(() -> view.setEnabled(true), 400L);
            if (!connected && unpairListener != null) {
                showUnpairDialog(device);
            }

        });
        holder.favoriteButton.setOnClickListener((View view) -> {
            view.startAnimation(blinkAnimation);
            view.setEnabled(false);
            // The favourite button re-enables after 200 ms, a shorter window than the row taps.
            view.postDelayed(() -> view.setEnabled(true), 200L);
            toggleFavorite(device, holder.favoriteButton);
        });
    }

    /**
     * Binds the compact row used for every device that does not qualify for the full layout. This
     * includes connected devices whose battery level is still unknown.
     */
    private void bindCompactHolder(BluetoothDeviceAdapter.DiscoveredViewHolder holder, final BluetoothDevice device, boolean connected) {
        String name = device.getName();
        if (name != null && !name.isEmpty()) {
            holder.nameView.setText(name);
        } else {
            holder.nameView.setText("Unknown Device");
        }

        holder.categoryView.setText(this.getDeviceCategory(device.getBluetoothClass()));
        holder.icon.setImageResource(this.getDeviceIconRes(device.getBluetoothClass()));
        // Short.MIN_VALUE marks "no signal reading". getSignalIconRes gives it a distinct icon.
        int signalIconRes = this.getSignalIconRes((Integer)this.rssiLevels.getOrDefault(device.getAddress(), (int) Short.MIN_VALUE));
        holder.signalIcon.setVisibility(View.VISIBLE);
        holder.signalIcon.setImageResource(signalIconRes);
        boolean favorite = this.deviceStore.isFavorite(device.getName());
        ImageView favoriteButton = holder.favoriteButton;
        int favoriteIcon;
        if (favorite) {
            favoriteIcon = DrawableIds.favourite;
        } else {
            favoriteIcon = DrawableIds.notFavourite;
        }

        favoriteButton.setImageResource(favoriteIcon);
        TextView actionView = holder.actionView;
        String actionText;
        // A connected row reads "Paired" and its action has no click handler. Any other row reads
        // "Unpair" and opens the confirmation dialog.
        if (connected) {
            actionText = "Paired";
        } else {
            actionText = "Unpair";
        }

        actionView.setText(actionText);
        // Hidden again on every bind, so a recycled view cannot show the extra section.
        holder.extraContainer.setVisibility(View.GONE);
        holder.container.setOnClickListener((View view) -> {
            view.setEnabled(false);
            view.postDelayed(() -> view.setEnabled(true), 400L);

            if (deviceClickListener != null) {
                deviceClickListener.onDeviceClick(device);
            }
        });
        if (!connected) {
            holder.actionView.setOnClickListener((View view) -> {
                view.startAnimation(blinkAnimation);
                view.setEnabled(false);
                view.postDelayed(() -> view.setEnabled(true), 400L);

                if (unpairListener != null) {
                    showUnpairDialog(device);
                }
            });
        } else {
            holder.actionView.setOnClickListener(null);
        }

        holder.favoriteButton.setOnClickListener((View view) -> {
            view.startAnimation(blinkAnimation);
            view.setEnabled(false);
            view.postDelayed(() -> view.setEnabled(true), 200L);

            toggleFavorite(device, holder.favoriteButton);
        });
    }

    /**
     * Re-checks the live connection before each read, because connectedDevices only changes when
     * refreshList runs. Reads are posted rather than run inline, so refreshList, which clears
     * connectedDevices, never runs while this loop is iterating.
     */
    private void pollBatteryLevels() {
        Iterator iterator = this.connectedDevices.iterator();

        while(iterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice)iterator.next();
            if (this.isDeviceConnected(device)) {
                this.scheduleBatteryRead(device);
            }
        }

    }

    /**
     * Refreshes the signal level of each still-connected device. updateRssi redraws the single row
     * but does not reorder the list.
     */
    private void pollRssi() {
        Iterator iterator = this.connectedDevices.iterator();

        while(iterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice)iterator.next();
            if (this.isDeviceConnected(device)) {
                this.updateRssi(device);
            }
        }

    }

    /**
     * Returns -1 when the device is not connected, when the reflective call fails, or when it
     * reports zero or a negative level. Otherwise it returns the positive percentage.
     */
    private int readBatteryLevel(BluetoothDevice device) {
        try {
            boolean connected = this.isDeviceConnected(device);
            if (!connected) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // getBatteryLevel is a hidden API, so it is called by reflection
        try {
            int level = (Integer)device.getClass().getMethod("getBatteryLevel").invoke(device);
            if (level > 0) {
                return level;
            }
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * After 500 ms, a positive reading is stored and the list is reordered, which can move the row
     * and switch it to the full layout. A failed reading changes nothing.
     */
    private void scheduleBatteryRead(BluetoothDevice device) {
        this.handler.postDelayed(() -> {
            int level = readBatteryLevel(device);
            if (level > 0) {
                batteryLevels.put(device.getAddress(), level);
                refreshList();
            }
        }, 500L);
    }

    private int getDeviceIconRes(BluetoothClass bluetoothClass) {
        if (bluetoothClass == null) {
            return DrawableIds.deviceUncategorized;
        }
        int deviceClass = bluetoothClass.getDeviceClass();
        int majorClass = bluetoothClass.getMajorDeviceClass();
        if (majorClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            // Within audio/video, headphones and wearable headsets get the headset icon, portable
            // and car audio get the earphones icon, and any other audio/video class gets the
            // generic audio icon.
            if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                return DrawableIds.categoryHeadset;
            }
            if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                return DrawableIds.deviceEarphones;
            }
            return DrawableIds.deviceAudio;
        }
        // Every major class not listed here falls through to the uncategorized icon.
        switch(majorClass) {
            case BluetoothClass.Device.Major.COMPUTER:
                return DrawableIds.deviceComputer;
            case BluetoothClass.Device.Major.PHONE:
                return DrawableIds.devicePhone;
            case BluetoothClass.Device.Major.NETWORKING:
                return DrawableIds.deviceNetworking;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return DrawableIds.deviceAudio;
            case BluetoothClass.Device.Major.PERIPHERAL:
                return DrawableIds.devicePeripheral;
            case BluetoothClass.Device.Major.IMAGING:
                return DrawableIds.deviceImaging;
            case BluetoothClass.Device.Major.WEARABLE:
                return DrawableIds.deviceWatch;
            case BluetoothClass.Device.Major.TOY:
                return DrawableIds.deviceToy;
            case BluetoothClass.Device.Major.HEALTH:
                return DrawableIds.deviceHealth;
            default:
                return DrawableIds.deviceUncategorized;
        }
    }

    /**
     * Text labels that follow the same branches as getDeviceIconRes, so a row's icon and category
     * always describe the same class.
     */
    private String getDeviceCategory(BluetoothClass bluetoothClass) {
        if (bluetoothClass == null) {
            return "Uncategorized";
        } else {
            int deviceClass = bluetoothClass.getDeviceClass();
            int majorClass = bluetoothClass.getMajorDeviceClass();
            if (majorClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                    return "Headset";
                } else if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                    return "Earphones";
                } else {
                    return "Audio Device";
                }
            } else if (majorClass == BluetoothClass.Device.Major.COMPUTER) {
                return "Computer";
            } else if (majorClass == BluetoothClass.Device.Major.PHONE) {
                return "Phone";
            } else if (majorClass == BluetoothClass.Device.Major.NETWORKING) {
                return "Networking";
            } else if (majorClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                return "Audio";
            } else if (majorClass == BluetoothClass.Device.Major.PERIPHERAL) {
                return "Peripheral";
            } else if (majorClass == BluetoothClass.Device.Major.IMAGING) {
                return "Imaging";
            } else if (majorClass == BluetoothClass.Device.Major.WEARABLE) {
                return "Wearable Watch";
            } else if (majorClass == BluetoothClass.Device.Major.TOY) {
                return "Toy";
            } else {
                return majorClass != BluetoothClass.Device.Major.HEALTH ? "Uncategorized" : "Health/Fitness";
            }
        }
    }

    private int getSignalIconRes(int rssi) {
        try {
            // With debug disabled, every row shows the off icon whatever reading it has.
            if (!DebugConfig.debugEnabled) {
                return DrawableIds.signalOff;
            } else if (rssi == Short.MIN_VALUE) {
                return DrawableIds.signalNone;
            } else if (rssi > -60) {
                return DrawableIds.signalStrong;
            } else if (rssi > -70) {
                return DrawableIds.signalMedium;
            } else {
                return rssi > -80 ? DrawableIds.signalWeak : DrawableIds.signalUnknown;
            }
        } catch (Exception e) {
            return DrawableIds.signalUnknown;
        }
    }

    /**
     * Reads the connection flag through a reflective isConnected call. Any lookup or invoke
     * failure counts as not connected.
     */
    private boolean isDeviceConnected(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("isConnected");
            boolean connected = (Boolean)method.invoke(device);
            return connected;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * System Bluetooth broadcasts go through the context. Battery updates arrive through
     * LocalBroadcastManager on their own action. Both are undone in unregisterReceivers.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        this.context.registerReceiver(this.connectionReceiver, filter);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.batteryReceiver, new IntentFilter("com.example.bluetooth.beltador.BATTERY_LEVEL_UPDATE"));
    }

    /**
     * Splits the devices into connected and other lists using connectionStates, then rebuilds
     * devices as connected followed by other. The other devices keep their previous relative
     * order.
     */
    private void refreshList() {
        this.connectedDevices.clear();
        ArrayList otherDevices = new ArrayList();
        Iterator iterator = this.devices.iterator();

        while(iterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice)iterator.next();
            boolean connected = (Boolean)this.connectionStates.getOrDefault(device.getAddress(), false);
            if (connected) {
                this.connectedDevices.add(device);
            } else {
                otherDevices.add(device);
            }
        }

        // Connected devices with the highest battery level come first
        this.connectedDevices.sort((Comparator<BluetoothDevice>) (first, second) -> {
            int firstLevel = (Integer)this.batteryLevels.getOrDefault(first.getAddress(), 0);
            int secondLevel = (Integer)this.batteryLevels.getOrDefault(second.getAddress(), 0);
            return Integer.compare(secondLevel, firstLevel);
        });

        this.devices.clear();
        this.devices.addAll(this.connectedDevices);
        this.devices.addAll(otherDevices);
        // A full redraw, because positions and view types may all have changed.
        this.notifyDataSetChanged();
    }

    /**
     * The confirm button only dismisses the dialog and calls onUnpair. Removing the device from
     * the list is left to the listener, for example through a later setDevices call.
     */
    private void showUnpairDialog(BluetoothDevice device) {
        Dialog dialog = new Dialog(this.context, StyleIds.dialogTheme);
        dialog.setContentView(LayoutIds.layoutUnpairDialog);
        dialog.setCancelable(true);
        TextView titleView = (TextView)dialog.findViewById(ViewIds.dialogTitle);
        TextView messageView = (TextView)dialog.findViewById(ViewIds.dialogMessage);
        Button cancelButton = (Button)dialog.findViewById(ViewIds.cancelButton);
        Button confirmButton = (Button)dialog.findViewById(ViewIds.confirmButton);
        String name = device.getName();
        if (name == null) {
            name = "Unknown Device";
        }
        messageView.setText("Are you sure you want to unpair " + name + "?");
        titleView.setText("Unpair Device");
        cancelButton.setOnClickListener((View view) -> { dialog.dismiss(); });
        confirmButton.setOnClickListener((View view) -> {
            dialog.dismiss();
            if (unpairListener != null) {
                unpairListener.onUnpair(device);
            }
        });
        dialog.show();
    }

    /**
     * The first poll runs after 5 s. The runnable then re-posts itself every 30 s until
     * unregisterReceivers clears the handler.
     */
    private void startPolling() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothDeviceAdapter.this.pollBatteryLevels();
                BluetoothDeviceAdapter.this.pollRssi();
                BluetoothDeviceAdapter.this.handler.postDelayed(this, 30000L);
            }
        }, 5000L);
    }

    /**
     * Reads the current state from the store and flips it, updating the button icon directly
     * without rebinding the row. A device with no Bluetooth class is saved with class "0".
     */
    private void toggleFavorite(BluetoothDevice device, ImageView button) {
        boolean favorite = this.deviceStore.isFavorite(device.getName());
        if (favorite) {
            this.deviceStore.removeFavorite(device.getName());
            button.setImageResource(DrawableIds.notFavourite);
        } else {
            String deviceClass;
            if (device.getBluetoothClass() != null) {
                deviceClass = String.valueOf(device.getBluetoothClass().getDeviceClass());
            } else {
                deviceClass = "0";
            }

            this.deviceStore.addFavorite(device.getName(), device.getAddress(), deviceClass, "0");
            button.setImageResource(DrawableIds.favourite);
        }

    }

    /**
     * Disconnecting drops the stored battery level, which sends the row back to the compact layout
     * on the next refresh. Connecting reads the signal level right away.
     */
    private void setConnectionState(BluetoothDevice device, boolean connected) {
        this.connectionStates.put(device.getAddress(), connected);
        if (!connected) {
            this.batteryLevels.remove(device.getAddress());
        } else {
            this.updateRssi(device);
        }
    }

    /**
     * getRssi is reached by reflection. The Short.MIN_VALUE sentinel is not stored. Only the first
     * row with this address is refreshed, and failures are silently ignored.
     */
    private void updateRssi(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("getRssi");
            int rssi = (Integer)method.invoke(device);
            if (rssi != Short.MIN_VALUE) {
                this.rssiLevels.put(device.getAddress(), rssi);

                // Redraws only the first row with this address. The list order and view types are
                // unchanged.
                for(int position = 0; position < this.devices.size(); ++position) {
                    if (((BluetoothDevice)this.devices.get(position)).getAddress().equals(device.getAddress())) {
                        this.notifyItemChanged(position);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    public void unregisterReceivers() {
        try {
            this.context.unregisterReceiver(this.connectionReceiver);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.batteryReceiver);
            // Clears every pending poll and delayed battery read posted on this handler, which
            // stops the self-re-posting poll.
            this.handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        BluetoothDevice device = (BluetoothDevice)this.devices.get(position);
        boolean connected = (Boolean)this.connectionStates.getOrDefault(device.getAddress(), false);
        Integer batteryLevel = (Integer)this.batteryLevels.get(device.getAddress());
        // Type 1 (full layout) is chosen only when the device is connected and has a positive
        // stored level. For example, a connected device whose battery read has not yet arrived is
        // type 0, and becomes type 1 once a reading is stored and the list is refreshed.
        return connected && batteryLevel != null && batteryLevel > 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BluetoothDevice device = (BluetoothDevice)this.devices.get(position);
        boolean connected = (Boolean)this.connectionStates.getOrDefault(device.getAddress(), false);
        Integer batteryLevel = (Integer)this.batteryLevels.get(device.getAddress());
        // The holder class, which follows from the view type, decides which binder runs.
        if (holder instanceof BluetoothDeviceAdapter.ConnectedViewHolder) {
            this.bindFullHolder((BluetoothDeviceAdapter.ConnectedViewHolder)holder, device, connected, batteryLevel);
        } else if (holder instanceof BluetoothDeviceAdapter.DiscoveredViewHolder) {
            this.bindCompactHolder((BluetoothDeviceAdapter.DiscoveredViewHolder)holder, device, connected);
        }

    }

    /**
     * Replaces the list with the given paired set and records a live connection check for each
     * device. A null set leaves the list empty. Entries in the state maps for devices no longer in
     * the set are not removed.
     */
    public void setDevices(Set pairedDevices) {
        this.devices.clear();
        this.connectedDevices.clear();
        if (pairedDevices != null) {
            Iterator iterator = pairedDevices.iterator();

            while(iterator.hasNext()) {
                BluetoothDevice device = (BluetoothDevice)iterator.next();
                boolean connected = this.isDeviceConnected(device);
                this.connectionStates.put(device.getAddress(), connected);
                this.devices.add(device);
                if (connected) {
                    this.connectedDevices.add(device);
                    // Each connected device gets its own delayed battery read. The refreshList
                    // call below orders the rows before any reading arrives.
                    this.scheduleBatteryRead(device);
                }
            }

            this.refreshList();
        } else {
            this.notifyDataSetChanged();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Must match the values returned by getItemViewType: 1 inflates the connected layout, and
        // anything else inflates the discovered layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(this.context).inflate(LayoutIds.layoutConnectedDevice, parent, false);
            return new BluetoothDeviceAdapter.ConnectedViewHolder(view);
        } else {
            View view = LayoutInflater.from(this.context).inflate(LayoutIds.layoutDiscoveredDevice, parent, false);
            return new BluetoothDeviceAdapter.DiscoveredViewHolder(view);
        }
    }

    /**
     * Stores any value given, including Short.MIN_VALUE, which then shows the no-reading icon. Only
     * the first matching row is refreshed.
     */
    public void updateRssiLevel(String address, int rssi) {
        this.rssiLevels.put(address, rssi);

        for(int position = 0; position < this.devices.size(); ++position) {
            if (((BluetoothDevice)this.devices.get(position)).getAddress().equals(address)) {
                this.notifyItemChanged(position);
                return;
            }
        }

    }

    public interface OnDeviceClickListener {
        void onDeviceClick(BluetoothDevice device);
    }

    public interface OnUnpairListener {
        void onUnpair(BluetoothDevice device);
    }

    /**
     * Holds the views of the full row, including the battery text and bar that bindFullHolder
     * fills.
     */
    public static class ConnectedViewHolder extends RecyclerView.ViewHolder {
        TextView actionView;
        ImageView favoriteButton;
        TextView batteryView;
        ContentLoadingProgressBar batteryBar;
        TextView categoryView;
        RelativeLayout container;
        ImageView icon;
        TextView nameView;
        ImageView signalIcon;

        public ConnectedViewHolder(View view) {
            super(view);
            this.container = (RelativeLayout)view.findViewById(ViewIds.deviceContainer);
            this.icon = (ImageView)view.findViewById(ViewIds.deviceIcon);
            this.favoriteButton = (ImageView)view.findViewById(ViewIds.favoriteButton);
            this.signalIcon = (ImageView)view.findViewById(ViewIds.signalIcon);
            this.nameView = (TextView)view.findViewById(ViewIds.deviceName);
            this.categoryView = (TextView)view.findViewById(ViewIds.deviceCategory);
            this.actionView = (TextView)view.findViewById(ViewIds.deviceAction);
            this.batteryView = (TextView)view.findViewById(ViewIds.batteryText);
            this.batteryBar = (ContentLoadingProgressBar)view.findViewById(ViewIds.batteryBar);
            this.nameView.setSelected(true);
        }
    }

    /**
     * Holds the views of the compact row. Its extra container starts hidden here and is hidden
     * again on every bind.
     */
    public static class DiscoveredViewHolder extends RecyclerView.ViewHolder {
        TextView actionView;
        TextView batteryView;
        ContentLoadingProgressBar batteryBar;
        TextView categoryView;
        ImageView favoriteButton;
        RelativeLayout container;
        ImageView icon;
        RelativeLayout extraContainer;
        TextView nameView;
        ImageView signalIcon;

        public DiscoveredViewHolder(View view) {
            super(view);
            this.container = (RelativeLayout)view.findViewById(ViewIds.deviceContainer);
            this.icon = (ImageView)view.findViewById(ViewIds.deviceIcon);
            this.favoriteButton = (ImageView)view.findViewById(ViewIds.favoriteButton);
            this.signalIcon = (ImageView)view.findViewById(ViewIds.signalIcon);
            this.nameView = (TextView)view.findViewById(ViewIds.deviceName);
            this.categoryView = (TextView)view.findViewById(ViewIds.deviceCategory);
            this.actionView = (TextView)view.findViewById(ViewIds.deviceAction);
            this.batteryView = (TextView)view.findViewById(ViewIds.batteryText);
            this.batteryBar = (ContentLoadingProgressBar)view.findViewById(ViewIds.batteryBar);
            this.extraContainer = (RelativeLayout)view.findViewById(ViewIds.extraContainer);
            this.nameView.setSelected(true);
            this.extraContainer.setVisibility(View.GONE);
        }
    }
}
