/*
 * Immutable holder that pairs a BluetoothDevice with a MAC string and an int device type, all
 * fixed at construction.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.item;

import android.bluetooth.BluetoothDevice;

public class PairedDeviceItem {

    private final BluetoothDevice mDevice;
    private final String mDeviceMac;
    private final int mDeviceType;

    /**
     * Stores the arguments as given, without checks, so null values pass straight through to the
     * getters.
     */
    public PairedDeviceItem(BluetoothDevice device, String deviceMac, int deviceType) {
        mDevice = device;
        mDeviceMac = deviceMac;
        mDeviceType = deviceType;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public int getDeviceType() {
        return mDeviceType;
    }
}
