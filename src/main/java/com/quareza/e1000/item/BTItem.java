/*
 * Describes one Bluetooth device entry: the platform device, its MAC text, a type code, a checked
 * flag and a connection state that uses the three STATE constants below. The constructor sets the
 * device, MAC, type and state, and the type, checked flag and state can change afterwards. The
 * setters accept any int.
 */
package com.quareza.e1000.item;

import android.bluetooth.BluetoothDevice;

public class BTItem {
    /**
     * BT 디바이스가 연결되었을때
     */
    public static final int STATE_CONNECTED = 1;

    /**
     * BT 디바이스가 연결되기 이전
     */
    public static final int STATE_CONNECTING = 0;

    /**
     * 디바이스가 연결되지 않았을때
     */
    public static final int STATE_NONE = -1;

    public BluetoothDevice mDevice;
    /**
     * mChecked is public, so callers can set it directly as well as through setChecked.
     */
    public boolean mChecked;
    private String mDeviceMac;
    private int mDeviceType;
    private int mState;

    /**
     * deviceMac is stored apart from device, and nothing here derives one from the other.
     */
    public BTItem(final BluetoothDevice device, final String deviceMac, final int deviceType, final int state) {
        mDevice = device;
        mDeviceMac = deviceMac;
        mDeviceType = deviceType;
        mState = state;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(final int type) {
        mDeviceType = type;
    }

    public void setChecked(final boolean selected) {
        mChecked = selected;
    }

    public void setState(final int state) {
        this.mState = state;
    }

    public int getState() {
        return mState;
    }
}
