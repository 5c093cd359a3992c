/*
 * Callback contract with three hooks: an int, none, and a BluetoothDevice.
 */
package com.oblalor.ble;

import android.bluetooth.BluetoothDevice;

public interface MotionCallback {
    void Press(int s);

    void ReedSwitch();

    void GetDevice(BluetoothDevice device);
}
