package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.parser;

import android.bluetooth.BluetoothDevice;

public interface BLEListener {
    void onChangedBLEState(int bluetoothState);

    void onScanning(BluetoothDevice device, String message, int percent);

    void onConnecting(BluetoothDevice device, String message);

    void onConnected(BluetoothDevice device, String message, boolean isSucceeded);

    void onReconnecting(BluetoothDevice device, String message, int percent);

    void onDisconnected(BluetoothDevice device, String message);
}
