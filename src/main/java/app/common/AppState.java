package app.common;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import beltador.FoundDevice;

//This class extends the Application class in Android and is used to store global app state variables.
//These variables can be accessed and used across different parts of the application
public abstract class AppState extends Application {
	public static String helpText = "Walk around slowly and watch the distance: it shrinks as you get closer to the device.";
	/**
	 * Static fields live for the whole process. Unassigned ones start as false, 0 or null, while
	 * selectedDeviceClass starts at 256.
	 */
	public static boolean selectedDeviceBonded;
	public static int selectedDeviceClass = 256;
	public static BluetoothDevice selectedDevice;
	public static int selectedDeviceRssi;
	public static String selectedDeviceAddress;
	public static FoundDevice selectedFoundDevice;
	public static int selectedDeviceType;
	public static String selectedDeviceName = "";
}
