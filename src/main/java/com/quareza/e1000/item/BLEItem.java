/*
 * Holds a Bluetooth LE device's MAC address and name in public, mutable fields.
 */
package com.quareza.e1000.item;

public class BLEItem {

    public String mMacAddress;
    public String mName;

    public BLEItem(final String macAddress, final String name) {
        this.mMacAddress = macAddress;
        this.mName = name;
    }
}
