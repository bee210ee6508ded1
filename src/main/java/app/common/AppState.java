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
	 * bufferSize starts at 256.
	 */
	public static boolean bluetoothEnabled;
	public static int bufferSize = 256;
	public static BluetoothDevice connectedDevice;
	public static int connectionState;
	public static String deviceAddress;
	public static FoundDevice deviceManager;
	public static int messageCount;
	public static String pendingText = "";
}
