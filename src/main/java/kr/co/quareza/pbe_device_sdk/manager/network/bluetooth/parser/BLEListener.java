/*
 * Callbacks for Bluetooth adapter state, scan results and connection lifecycle events, each given
 * the device and its MAC address where that applies.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.parser;

import android.bluetooth.BluetoothDevice;

public interface BLEListener {
    void onChangedBLEState(int bluetoothState);

    void onScanning(BluetoothDevice device, String macAddress, int deviceType);

    void onConnecting(BluetoothDevice device, String macAddress);

    void onConnected(BluetoothDevice device, String macAddress, boolean isSucceeded);

    void onReconnecting(BluetoothDevice device, String macAddress, int retryCount);

    void onDisconnected(BluetoothDevice device, String macAddress);
}
