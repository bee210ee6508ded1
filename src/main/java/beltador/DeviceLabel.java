/*
 * Holds one device's display fields as plain strings: id, label, name, device class and signal
 * strength. id has a getter but no setter, so only code in this package can assign it.
 */
package beltador;

public class DeviceLabel {

    String id;
    String label;
    String name;
    String deviceClass;
    String rssi;

    public String getId(){
        return id;
    }
    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getRssi() {
        return rssi;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setRssi(String rssi) {
        this.rssi = rssi;
    }
    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

}
