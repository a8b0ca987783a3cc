/*
 * Stand-in for FastBle's BleDevice (com.clj.fastble.data), which no registry serves: written from its
 * callers, which read the name and the MAC address. Wraps the platform's BluetoothDevice.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final String name;

    /** name: the name the device advertised, or null to ask the platform for it. */
    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }
}
