/*
 * Describes one Bluetooth sighting: address, type, bond state, major class, RSSI, time seen and
 * display name. Equality and hashing use only the address, which lets BluetoothScanner merge
 * repeat sightings into one list entry. A static map shared by all instances gives each nameless
 * address a stable numbered name, and setName records any name there for later instances with the
 * same address.
 */
package beltador;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.Date;
import java.util.HashMap;

public class FoundDevice {
    private static final Object lock = new Object();
    /**
     * Maps address to display name for every instance; the counter numbers new nameless addresses
     * starting from 1.
     */
    private static volatile HashMap unknownNames;
    private static volatile int unknownCounter;


    static {
        unknownNames = new HashMap();
        unknownCounter = 0;
    }

    private String address;
    private int bondState;
    private int deviceClass;
    private int deviceType;
    private BluetoothDevice device;
    private long lastSeen;
    private String name;
    private int rssi;


    public FoundDevice(BluetoothDevice device, int rssi) {
        // A null device gets fixed default values and no device reference, but still a time stamp
        // and the given RSSI.
        if (device == null) {
            this.address = "00:00:00:00:00:00";
            this.deviceType = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
            this.bondState = 0;
            this.deviceClass = BluetoothClass.Device.Major.UNCATEGORIZED;
            this.rssi = rssi;
            this.lastSeen = new Date().getTime();
            this.name = "Unknown Device";
            return;
        }
        this.address = device.getAddress();
        this.deviceType = device.getType();
        this.bondState = device.getBondState();
        this.device = device;
        if (device.getBluetoothClass() != null) {
            this.deviceClass = device.getBluetoothClass().getMajorDeviceClass();
        } else {
            this.deviceClass = BluetoothClass.Device.Major.UNCATEGORIZED;
        }
        this.rssi = rssi;
        this.lastSeen = new Date().getTime();
        // Names come from the shared map whenever the device reports no name, so an address that
        // was renamed before gets that name back.
        if (device.getName() == null || device.getName().isEmpty()) {
            assignUnknownName();
        } else {
            this.name = device.getName();
        }
    }

    // Gives nameless devices a numbered name that stays the same per address
    private void assignUnknownName() {
        // The lock makes the lookup, increment and insert one step, so two threads cannot give the
        // same number to different addresses.
        synchronized (lock) {
            if (unknownNames.containsKey(this.address)) {
                this.name = (String) unknownNames.get(this.address);
            } else {
                unknownCounter++;
                this.name = "Unknown Device (" + unknownCounter + ")";
                unknownNames.put(this.address, this.name);
            }
        }
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public int getBondState() {
        return this.bondState;
    }

    public int getDeviceClass() {
        return this.deviceClass;
    }

    public long getLastSeen() {
        return this.lastSeen;
    }

    public String getAddress() {
        return this.address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FoundDevice)) {
            return false;
        }
        FoundDevice foundDevice = (FoundDevice) o;
        // Two entries with null addresses are unequal, which matches hashCode returning 0 for
        // both.
        if (this.address == null && foundDevice.address == null) {
            return false;
        }
        if (this.address == null || foundDevice.address == null) {
            return false;
        }
        return this.address.equals(foundDevice.address);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Maps RSSI to a rough distance by strict thresholds. For example, -65 fails > -60 but passes
     * > -70, giving "2m", and Short.MIN_VALUE gives "too far". The catch only chooses between "5m"
     * and "5+m".
     */
    public String getDistanceLabel() {
        String distance;
        int rssiStrength = 0;
        String errorResponse = "5+m";
        try {
            rssiStrength = this.rssi;
            if (rssiStrength > -40) {
                distance = "0.5m";
            } else if (rssiStrength > -60) {
                distance = "1m";
            } else if (rssiStrength > -70) {
                distance = "2m";
            } else if (rssiStrength > -75) {
                distance = "3m";
            } else if (rssiStrength > -80) {
                distance = "4m";
            } else if (rssiStrength > -90) {
                distance = "5m";
            } else if (rssiStrength > -100) {
                distance = "5+m";
            } else {
                distance = "too far";
            }
            return distance;
        } catch (Exception e) {
            return rssiStrength > -90 ? "5m" : errorResponse;
        }
    }

    @Override
    public int hashCode() {
        if (this.address != null) {
            return this.address.hashCode();
        }
        return 0;
    }

    public int getRssi() {
        return this.rssi;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setName(String name) {
        // Also writes to the shared map without the lock, so later nameless instances with this
        // address take this name.
        this.name = name;
        unknownNames.put(this.address, name);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Leaves bond state and class at 0, sets no device, and does not add the name to the shared
     * map.
     */
    public FoundDevice(String name, String address, int rssi, int deviceType) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.deviceType = deviceType;
        this.lastSeen = new Date().getTime();
    }
}
