/*
 * Lists saved favourites as DeviceLabel rows, parsing each stored device class and RSSI string to
 * int for the category text and icons. Paired status comes from matching the row's name against
 * the default BluetoothAdapter's bonded devices. Tapping a row fills AppState and opens
 * FindActivity with the device's details as extras. The unfavourite button opens a confirmation
 * dialog whose Yes passes the row position to FavouriteCallback, which handles the removal.
 */
package devicelist;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppState;
import app.common.AttrIds;
import app.common.DrawableIds;
import app.common.FavouriteCallback;
import app.common.LayoutIds;
import app.common.StyleIds;
import app.common.ViewIds;

import beltador.DebugConfig;
import beltador.DeviceLabel;
import com.talverel.bluetooth.beltador.activities.FavouriteDeviceActivity;
import com.talverel.bluetooth.beltador.activities.FindActivity;
import com.talverel.bluetooth.beltador.activities.SearchActivity;
import store.DeviceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists stored favourites. Each DeviceLabel's name, device class and RSSI are read here as text.
 */
public class FavouriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    List<DeviceLabel> devices;
    Animation clickAnimation;
    AppCompatActivity activity;
    private   BluetoothAdapter bluetoothAdapter;
    /**
     * Snapshot taken in the constructor; it stays null when there is no default adapter, and
     * updatePairedState refreshes it.
     */
    private   Set<BluetoothDevice> bondedDevices;

    DeviceStore deviceStore;

    FavouriteCallback callback;
    List<Boolean> selectedDevices=new ArrayList<>();

    public FavouriteAdapter(Context context, AppCompatActivity activity, List<DeviceLabel> deviceList, FavouriteCallback callback) {
        this.context = context;
        this.activity = activity;
        this.devices = deviceList;
        this.callback = callback;
        // getDefaultAdapter returns null on hardware without Bluetooth, which leaves bondedDevices
        // null and every row showing UnPair.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bondedDevices = bluetoothAdapter.getBondedDevices();
        }
        clickAnimation = AnimationUtils.loadAnimation(context, AttrIds.rowPush);
    }

    public class FavouriteViewHolder extends RecyclerView.ViewHolder {
        TextView  nameView, categoryView;
        TextView  statusView;
        ImageView typeIcon, signalIcon, favouriteButton;
        RelativeLayout container;

        public FavouriteViewHolder(View v) {
            super(v);
            container = v.findViewById(ViewIds.itemContainer);
            typeIcon = v.findViewById(ViewIds.itemTypeIcon);
            nameView = v.findViewById(ViewIds.itemName);
            nameView.setSelected(true);
            categoryView = v.findViewById(ViewIds.itemDistance);
            statusView = v.findViewById(ViewIds.itemStatus);
            signalIcon = v.findViewById(ViewIds.itemSignalIcon);
            // This layout's button uses the unfavouriteButton id, not favouriteButton as in
            // BaseDeviceAdapter.
            favouriteButton = v.findViewById(ViewIds.unfavouriteButton);
        }
    }

    @Override
    public FavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row type, so viewType is ignored.
        View v= LayoutInflater.from(context).inflate(LayoutIds.favouriteItemLayout, parent,false);
        return new FavouriteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FavouriteViewHolder.
        FavouriteViewHolder vh = (FavouriteViewHolder) holder;
        bindView(vh,position);
    }

    public void bindView(FavouriteViewHolder holder, int position) {
        deviceStore=new DeviceStore(context);
        DeviceLabel d = devices.get(position);
        holder.nameView.setText(devices.get(position).getName());
        // parseInt throws NumberFormatException on a non-integer string; favourites added through
        // BaseDeviceAdapter store the class and RSSI with String.valueOf, so those parse back.
        holder.categoryView.setText(SearchActivity.getCategoryName(Integer.parseInt(devices.get(position).getDeviceClass())));
        // For example, a stored "-67" parses to -67, which gives signalMedium when debugging is
        // on.
        holder.signalIcon.setImageResource(signalIcon(Integer.parseInt(devices.get(position).getRssi())));
        // The type icon comes from FavouriteDeviceActivity.getDeviceIcon, while the category text
        // uses SearchActivity.
        holder.typeIcon.setImageResource(FavouriteDeviceActivity.getDeviceIcon(Integer.parseInt(devices.get(position).getDeviceClass())));
        updatePairedState(holder, d.getName());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                v.setEnabled(false);
                v.postDelayed(() -> v.setEnabled(true), 400);
                // The row is read at the position captured when this listener was set during
                // binding.
                DeviceLabel device = devices.get(position);
                // AppState must be filled before startFindActivity, which reads selectedDeviceName,
                // selectedDeviceRssi and selectedDeviceType from it. selectedDeviceType and
                // selectedDeviceClass both take the device class.
                AppState.selectedDeviceName=device.getName();
                // getRemoteDevice treats the stored id as a Bluetooth hardware address and throws
                // IllegalArgumentException if it is not a valid one.
                AppState.selectedDevice=bluetoothAdapter.getRemoteDevice(device.getId());
                AppState.selectedDeviceRssi=Integer.parseInt(device.getRssi());
                AppState.selectedDeviceType=Integer.parseInt(device.getDeviceClass());
                AppState.selectedDeviceClass=Integer.parseInt(device.getDeviceClass());
                AppState.selectedDeviceBonded = false;
                startFindActivity(device.getId());
            }
        });
        holder.favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                v.setEnabled(false);
                v.postDelayed(() -> v.setEnabled(true), 400);
                // Tapping does not remove the row; removal happens only if the user confirms in
                // the dialog.
                confirmUnfavourite(position);
            }

        });



    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    // Maps an RSSI value to a signal-strength icon
    private int signalIcon(int rssi) {
        // Uses the same thresholds as BaseDeviceAdapter.signalIcon: -59 gives strong, -60 to -74
        // medium, -75 to -89 weak, and -90 or lower none.
        try {
            if (!DebugConfig.debugEnabled) return DrawableIds.signalOff;

            if (rssi == Short.MIN_VALUE) return DrawableIds.signalUnknown;
            if (rssi > -60) return DrawableIds.signalStrong;
            if (rssi > -75) return DrawableIds.signalMedium;
            if (rssi > -90) return DrawableIds.signalWeak;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return DrawableIds.signalNone;
    }

    /**
     * Sends the address under "mac", plus name, RSSI and type read back from AppState, so the row
     * click must set AppState first.
     */
    private void startFindActivity(String address) {
        Intent findIntent = new Intent(context, FindActivity.class);
        findIntent.putExtra("mac", address);
        findIntent.putExtra("name", AppState.selectedDeviceName);
        findIntent.putExtra("rssi", AppState.selectedDeviceRssi);
        findIntent.putExtra("type", AppState.selectedDeviceType);
        context.startActivity(findIntent);
    }

    private void updatePairedState(FavouriteViewHolder holder, String deviceName) {


            // The bonded set is only re-read when the constructor's snapshot exists, and then it
            // is refreshed on every bind so newly paired devices appear.
            if (bluetoothAdapter!= null && bondedDevices != null) {
                bondedDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : bondedDevices) {
                    String bondedName = device.getName();
                    // Matching is by display name; bonded devices with a null name are skipped,
                    // and the first match returns early.
                    if (bondedName != null && bondedName.equals(deviceName)) {
                        holder.statusView.setText("Paired");
                        return;
                    }
                }
            }

            // Reached when there is no Bluetooth adapter or no bonded device with this name.
            holder.statusView.setText("UnPair");

    }

    /**
     * A new dialog is built on each call; only Yes reaches the callback, and both buttons dismiss
     * it.
     */
    public void confirmUnfavourite(int position) {
        Dialog dialog = new Dialog(context, StyleIds.dialogStyle);
        dialog.setContentView(LayoutIds.confirmDialogLayout);

        TextView title = dialog.findViewById(ViewIds.dialogTitle);
        TextView message = dialog.findViewById(ViewIds.dialogMessage);
        Button btnYes = dialog.findViewById(ViewIds.dialogYesButton);
        Button btnNo = dialog.findViewById(ViewIds.dialogNoButton);
        title.setText("Unfavorite");
        message.setText("Are you sure you want to unfavorite this device?");
        btnYes.setText("Yes");
        btnNo.setText("No");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's own list is left unchanged here; updating it and notifying the
                // adapter is left to the callback.
                callback.onItemClick(position);
                dialog.dismiss();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
