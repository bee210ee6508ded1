/*
 * Shows a list of found Bluetooth devices in a RecyclerView, with two row layouts. getItemViewType
 * picks type 1 for a bonded device whose address has a positive count in pairingCounts, and type 0
 * otherwise. onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * holder by that same type before binding. Both binders fill name, category, signal and paired
 * text, toggle favourites in DeviceStore, and pass row taps to the subclass through onItemClick.
 */
package devicelist;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.AttrIds;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.ViewIds;

import beltador.DebugConfig;
import beltador.FoundDevice;
import com.talverel.bluetooth.beltador.activities.SearchActivity;
import store.DeviceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row data; setDevices stores the caller's list reference itself, and clearDevices swaps in a
     * fresh empty list.
     */
    private ArrayList<FoundDevice> devices = new ArrayList<>();
    /**
     * Counts keyed by device address; only a positive count on a bonded device switches that row
     * to view type 1.
     */
    private Map<String, Integer> pairingCounts = new HashMap<>();
    public Activity activity;
    /**
     * Holds the favourite state of whichever row was bound last; every bind overwrites it before
     * setting the icon.
     */
    Boolean isFavourite;
    /**
     * Loaded once and shared by every row's favourite and container click handlers.
     */
    Animation clickAnimation;
    DeviceStore deviceStore;

    public BaseDeviceAdapter(Activity activity) {
        this.activity = activity;
        clickAnimation = AnimationUtils.loadAnimation(activity, AttrIds.rowPush);
        deviceStore = new DeviceStore(activity);
    }

    /**
     * notifyDataSetChanged is needed because the new list may differ in size and order, so no
     * finer-grained change can be reported.
     */
    public void setDevices(ArrayList<FoundDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    /**
     * Drops the shown rows without touching the list the caller handed to setDevices.
     */
    public void clearDevices() {
        this.devices = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a bonded device with count 2 gives 1, a bonded device with no map entry
        // gives 0 through the null check, and an unbonded device with count 3 gives 0.
        FoundDevice d = devices.get(position);

        if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
            Integer count = pairingCounts.get(d.getAddress());
            if (count != null && count > 0) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FoundDevice d = devices.get(position);
        // The holder's type is the value getItemViewType returned for this row, and
        // onCreateViewHolder pairs type 1 with ScanViewHolder, so the cast matches the holder's
        // class.
        if (holder.getItemViewType() == 1) {
            bindScanHolder((ScanViewHolder) holder, d, position);
        } else {
            bindDeviceHolder((DeviceViewHolder) holder, d, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only 1 selects the scan layout; any other type, including 0, gets the device layout.
        if (viewType == 1) {
            View v = activity.getLayoutInflater().inflate(LayoutIds.scanItemLayout, parent, false);
            return new ScanViewHolder(v);
        } else {
            View v = activity.getLayoutInflater().inflate(LayoutIds.deviceItemLayout, parent, false);
            return new DeviceViewHolder(v);
        }
    }

    /**
     * Category text and type icon both come from the device class through SearchActivity helpers,
     * and the signal icon comes from signalIcon.
     */
    private void bindScanHolder(ScanViewHolder holder, FoundDevice d, int position) {
        holder.nameView.setText(d.getName());
        holder.categoryView.setText(SearchActivity.getCategoryName(d.getDeviceClass()));
        holder.signalIcon.setImageResource(signalIcon(d.getRssi()));
        holder.typeIcon.setImageResource(SearchActivity.getCategoryIcon(d.getDeviceClass()));
        // The button is disabled for 200 ms to absorb repeat taps, then the store entry keyed by
        // name is toggled; a new favourite saves name, address, class and RSSI as strings.
        holder.favouriteButton.setOnClickListener(v -> {
            v.startAnimation(clickAnimation);
            v.setEnabled(false);
            v.postDelayed(() -> v.setEnabled(true), 200);
            if (deviceStore.isFavorite(d.getName())) {
                deviceStore.removeFavorite(d.getName());
                holder.favouriteButton.setImageResource(DrawableIds.notFavourite);
            } else {
                deviceStore.addFavorite(d.getName(), d.getAddress(), String.valueOf(d.getDeviceClass()), String.valueOf(d.getRssi()));
                holder.favouriteButton.setImageResource(DrawableIds.favourite);
            }
            // Uses the holder's current adapter position rather than the bound position, and the
            // rebind this triggers re-reads the store to set the icon.
            notifyItemChanged(holder.getAdapterPosition());
        });
        // The icon is reset from the store on every bind so a recycled holder does not keep the
        // previous row's icon.
        this.isFavourite=deviceStore.isFavorite(d.getName());
        holder.favouriteButton.setImageResource(isFavourite ? DrawableIds.favourite : DrawableIds.notFavourite);
        // Row taps are blocked for 300 ms, then the current adapter position and the tapped view
        // go to the subclass.
        holder.container.setOnClickListener(v -> {
            v.startAnimation(clickAnimation);
            v.setEnabled(false);
            v.postDelayed(() -> v.setEnabled(true), 300);
            onItemClick(holder.getAdapterPosition(), v);
        });
        // Any bond state other than BOND_BONDED, including bonding in progress, shows Unpaired.
        if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
            holder.statusView.setText("Paired");
        } else {
            holder.statusView.setText("Unpaired");
        }
    }

    /**
     * Binds a type-0 row with the same steps and timings as bindScanHolder, against
     * DeviceViewHolder's views.
     */
    private void bindDeviceHolder(DeviceViewHolder holder, FoundDevice d, int position) {
        holder.nameView.setText(d.getName());
        holder.categoryView.setText(SearchActivity.getCategoryName(d.getDeviceClass()));
        holder.signalIcon.setImageResource(signalIcon(d.getRssi()));
        holder.typeIcon.setImageResource(SearchActivity.getCategoryIcon(d.getDeviceClass()));
        holder.favouriteButton.setOnClickListener(v -> {
            v.startAnimation(clickAnimation);
            v.setEnabled(false);
            v.postDelayed(() -> v.setEnabled(true), 200);
            if (deviceStore.isFavorite(d.getName())) {
                deviceStore.removeFavorite(d.getName());
                holder.favouriteButton.setImageResource(DrawableIds.notFavourite);
            } else {
               deviceStore.addFavorite(d.getName(), d.getAddress(), String.valueOf(d.getDeviceClass()), String.valueOf(d.getRssi()));
                holder.favouriteButton.setImageResource(DrawableIds.favourite);
            }
            notifyItemChanged(holder.getAdapterPosition());
        });

        this.isFavourite=deviceStore.isFavorite(d.getName());
        holder.favouriteButton.setImageResource(isFavourite ? DrawableIds.favourite : DrawableIds.notFavourite);


        holder.container.setOnClickListener(v -> {
            v.startAnimation(clickAnimation);
            v.setEnabled(false);
            v.postDelayed(() -> v.setEnabled(true), 300);
            onItemClick(holder.getAdapterPosition(), v);
        });
        if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
            holder.statusView.setText("Paired");
        } else {
            holder.statusView.setText("Unpaired");
        }
    }

    // Maps an RSSI value to a signal-strength icon
    private int signalIcon(int rssi) {
        try {
            // With debugging off, every RSSI maps to signalOff.
            if (!DebugConfig.debugEnabled) return DrawableIds.signalOff;

            // Short.MIN_VALUE is tested first because it would otherwise fall through to
            // signalNone.
            if (rssi == Short.MIN_VALUE) return DrawableIds.signalUnknown;
            // The bounds are strict. For example, -59 gives signalStrong, -60 and -70 give
            // signalMedium, -75 gives signalWeak, and -90 or lower gives signalNone.
            if (rssi > -60) return DrawableIds.signalStrong;
            if (rssi > -75) return DrawableIds.signalMedium;
            if (rssi > -90) return DrawableIds.signalWeak;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when debugging is on and the RSSI is -90 or lower, or when an exception is
        // caught above.
        return DrawableIds.signalNone;
    }

    /**
     * Looks up each child view once per inflation; category text goes into the view with the
     * itemDistance id.
     */
    class ScanViewHolder extends RecyclerView.ViewHolder {
        TextView statusView, nameView, categoryView;
        ImageView typeIcon, signalIcon, favouriteButton;
        RelativeLayout container;

        public ScanViewHolder(View v) {
            super(v);
            container = v.findViewById(ViewIds.itemContainer);
            typeIcon = v.findViewById(ViewIds.itemTypeIcon);
            nameView = v.findViewById(ViewIds.itemName);
            // A selected TextView is the state in which a marquee ellipsis, if the layout sets
            // one, scrolls.
            nameView.setSelected(true);
            categoryView = v.findViewById(ViewIds.itemDistance);
            statusView = v.findViewById(ViewIds.itemStatus);
            signalIcon = v.findViewById(ViewIds.itemSignalIcon);
            favouriteButton = v.findViewById(ViewIds.favouriteButton);
        }
    }

    /**
     * Uses the same view ids as ScanViewHolder, applied to the device-item layout.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView statusView, nameView, categoryView;
        ImageView typeIcon, signalIcon, favouriteButton;
        RelativeLayout container;

        public DeviceViewHolder(View v) {
            super(v);
            container = v.findViewById(ViewIds.itemContainer);
            typeIcon = v.findViewById(ViewIds.itemTypeIcon);
            nameView = v.findViewById(ViewIds.itemName);
            nameView.setSelected(true);
            categoryView = v.findViewById(ViewIds.itemDistance);
            statusView = v.findViewById(ViewIds.itemStatus);
            signalIcon = v.findViewById(ViewIds.itemSignalIcon);
            favouriteButton = v.findViewById(ViewIds.favouriteButton);
        }
    }

    // Subclass defines what happens on click
    public abstract void onItemClick(int position, View view);
}
