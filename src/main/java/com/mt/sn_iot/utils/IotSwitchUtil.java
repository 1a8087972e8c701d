/*
 * Static helpers over the default Bluetooth adapter: read its name, check whether it is on, and
 * ask to switch it on or off.
 */
package com.mt.sn_iot.utils;

import android.bluetooth.BluetoothAdapter;

/** The phone's own Bluetooth: its name and its switch. */
public class IotSwitchUtil {

    public static String getIotName() {
        return BluetoothAdapter.getDefaultAdapter().getName();
    }

    /**
     * Only this check allows for a device without Bluetooth, where getDefaultAdapter returns null,
     * answering false.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static void openIotSwitch() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    public static void closeIotSwitch() {
        BluetoothAdapter.getDefaultAdapter().disable();
    }
}
