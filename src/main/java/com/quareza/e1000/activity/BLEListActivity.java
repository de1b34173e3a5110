/*
 * Lists nearby Bluetooth LE devices found by a scan and, when one is tapped, connects to it over
 * GATT and sends it a JSON packet. The scan callback feeds devices into the list adapter, and the
 * adapter's Listener callback clickedItem opens the connection. From there mGattCallback chains
 * MTU negotiation, service discovery, notification setup and the final write, each step started
 * from the callback of the one before. findGattServices fills the shared read and write
 * characteristic fields that onDescriptorWrite then uses, while mConnectedGatt holds the open
 * client that a new tap or onDestroy disconnects and closes.
 */
package com.quareza.e1000.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.adapter.setting.BLEListRecyclerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEListActivity extends BaseActivity implements BLEListRecyclerAdapter.Listener {
    private final String TAG = "ble";
    private BluetoothAdapter mBluetoothAdapter;
    private BLEListRecyclerAdapter mAdapter;
    /**
     * These strings are compared case-insensitively against UUID.toString(), so their mixed case
     * does not matter; CLIENT_CONFIG_UUID is the standard Client Characteristic Configuration
     * descriptor (0x2902).
     */
    private final String SERVICE = "84d1319c-1111-644c-901a-8f091f25af04";
    private final String WRITE_UUID = "84D1319C-1112-644C-901A-8F091F25AF04";
    private final String READ_UUID = "84D1319C-1113-644C-901A-8F091F25AF04";
    private final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Both fields are set to null and then refilled by findGattServices on each service discovery,
     * so a device that lacks a characteristic leaves its field null.
     */
    private BluetoothGattCharacteristic mReadCharacteristic = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBodyView(R.layout.activity_ble_list);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The same adapter and the same mLeScanCallback instance are used to start and stop the
        // scan, which the stop call needs in order to find the scan.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity is both the context and the Listener, so row taps come back through
        // clickedItem.
        mAdapter = new BLEListRecyclerAdapter(this, this);
        recyclerView.setAdapter(mAdapter);

        // The scan is started once here and runs with mLeScanCallback until onDestroy stops it.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        // The scan is stopped and any GATT client is released here so neither outlives the
        // activity.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        if (mConnectedGatt != null) {
            mConnectedGatt.disconnect();
            mConnectedGatt.close();
        }
        super.onDestroy();
    }

    // Writes the payload length big-endian into bytes 3..6 of the packet header.
    private void integerToByteArray(int value, byte b[]) {
        // For a value of 300 (0x0000012C) this stores 0x00, 0x00, 0x01 and 0x2C; each cast keeps
        // the low 8 bits of the shift. The array must hold at least 7 bytes.
        b[3] = (byte) (value >> 24);
        b[4] = (byte) (value >> 16);
        b[5] = (byte) (value >> 8);
        b[6] = (byte) value;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            int deviceType = device.getType();
            // Only devices that report DEVICE_TYPE_LE go into the list, so classic and dual-mode
            // devices are skipped.
            if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                mAdapter.addDevice(device);
            }
        }
    };

    /**
     * The current GATT client. It is written on the UI thread in clickedItem and on the callback
     * thread in onConnectionStateChange.
     */
    BluetoothGatt mConnectedGatt;

    @Override
    public void clickedItem(int position) {
        BluetoothDevice device = mAdapter.getItem(position);
        // Each tap lets the previous GATT client go and opens a new connection with autoConnect
        // off. Results arrive on mGattCallback, not on the UI thread.
        if (mConnectedGatt != null) {
            mConnectedGatt.disconnect();
            mConnectedGatt.close();
        }
        mConnectedGatt = device.connectGatt(this, false, mGattCallback);

    }

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    Log.e("BLEList",newState+"");
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Stores the client that reported the connection, so that later teardown
                        // acts on the same object.
                        mConnectedGatt = gatt;
                        // Each step of the setup runs in the callback of the previous one:
                        // connect, then MTU request, then service discovery, then the descriptor
                        // write that turns notifications on, then the packet write. The
                        // larger MTU is asked for before discovery so the whole packet can go out
                        // as one write without a response. At the default ATT MTU of 23 only 20
                        // bytes fit in one write.
                        gatt.requestMtu(512);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // On disconnect the client passed to this callback is closed to free its
                        // resources.
                        gatt.close();
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    // Discovery starts whatever status and mtu come back, so the chain goes on
                    // even if the device grants less than 512; the granted value is not kept.
                    gatt.discoverServices();
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    // Notifications from the read characteristic arrive here after
                    // findGattServices has enabled them; the bytes are decoded with the default
                    // charset and only logged.
                    Log.e("test",new String(characteristic.getValue()));
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    Log.e("test1",new String(characteristic.getValue()));
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    Log.e("test2",new String(characteristic.getValue()));
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    // The packet is sent only after a successful descriptor write; if the write
                    // fails the chain stops here.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        final byte[] data = descriptor.getValue();
                        if (data != null && data.length > 0) {
                            final StringBuilder stringBuilder = new StringBuilder(data.length);
                            // For ENABLE_NOTIFICATION_VALUE this logs "01 00 ".
                            for (byte byteChar : data) stringBuilder.append(String.format("%02X ", byteChar));
                            Log.e("test3",""+stringBuilder.toString());
                        }
                        // The write characteristic stays null when the device lacks it.
                        if (mWriteCharacteristic == null) return;
                        // The packet is a 7-byte header followed by the JSON bytes: 0x0C, 0x09 and
                        // 0x01, then the body length big-endian in bytes 3 to 6, then the body
                        // copied in from offset 7. For a 40-byte body the packet is 47 bytes long
                        // and bytes 3 to 6 are 00 00 00 28.
                        byte b[] = makeJSONToByte(makeJSONObject(new String[][]{{"accessToken","YOUR_ACCESS_TOKEN"}}));
                        byte b1[] = new byte[b.length + 7];
                        b1[0] = 0x0C;
                        b1[1] = 0x09;
                        b1[2] = 0x01;
                        integerToByteArray(b.length, b1);
                        System.arraycopy(b, 0, b1, 7, b.length);
                        mWriteCharacteristic.setValue(b1);
                        // A single write carries at most MTU minus 3 bytes, so with the 512 MTU
                        // granted the packet may be up to 509 bytes.
                        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        gatt.writeCharacteristic(mWriteCharacteristic);
                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                    Log.e("test4",new String(descriptor.getValue()));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    // This assigns mWriteCharacteristic from the discovered services and writes the
                    // read characteristic's descriptor; the packet goes out once that write is done.
                    findGattServices(gatt);
                    Log.e("ble","on service discovered");

                }
            };

    private byte[] makeJSONToByte(JSONObject jsonObject) {
        // String.getBytes() with no argument uses the platform default charset, which is UTF-8 on
        // Android.
        return jsonObject.toString().getBytes();
    }

    /**
     * Each inner array is a key/value pair with the key at index 0 and the value at index 1. A
     * later pair with the same key replaces the earlier one. A null key makes put throw
     * JSONException, which ends the loop and returns the pairs added so far.
     */
    private JSONObject makeJSONObject(String[][] values) {
        JSONObject jsonObject = new JSONObject();

        try {
            for (String[] value : values) {
                jsonObject.put(value[0], value[1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns false when there is no service list or when setting up the descriptor throws, and
     * true otherwise, even if neither characteristic matched. onServicesDiscovered does not use
     * the result.
     */
    private boolean findGattServices(BluetoothGatt gatt) {
        List<BluetoothGattService> gattServices = gatt.getServices();
        if (gattServices == null) return false;

        mReadCharacteristic = null;
        mWriteCharacteristic = null;

        for (BluetoothGattService service : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            String uuid = service.getUuid().toString();

            if (uuid.equalsIgnoreCase(SERVICE)) {
                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    // Inside the matching service each characteristic is checked against the read
                    // UUID and then the write UUID.
                    if (characteristic.getUuid().toString().equalsIgnoreCase(READ_UUID)) {
                        int prop = characteristic.getProperties();
                        if ((prop | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                            try {
                                mReadCharacteristic = characteristic;
                                List<BluetoothGattDescriptor> lstDesc = characteristic.getDescriptors();
                                Log.e(TAG, "read characteristic found : " + prop);
                                // This enables local delivery of notifications to
                                // onCharacteristicChanged for this characteristic; the client
                                // configuration descriptor tells the device to send them.
                                gatt.setCharacteristicNotification(characteristic, true);
                                // If the characteristic has no client configuration descriptor,
                                // getDescriptor returns null and the NullPointerException from
                                // setValue is caught below, returning false with
                                // mReadCharacteristic already set.
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CONFIG_UUID));
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // The result of this write arrives in onDescriptorWrite, which
                                // reads mWriteCharacteristic to send the packet.
                                gatt.writeDescriptor(descriptor);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        } else {
                            Log.e(TAG, "read characteristic prop is invalid : " + prop);
                        }
                    } else if (characteristic.getUuid().toString().equalsIgnoreCase(WRITE_UUID)) {
                        int prop = characteristic.getProperties();
                        if ((prop | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                            Log.e(TAG, "write characteristic found : " + prop);
                            mWriteCharacteristic = characteristic;
                        } else {
                            Log.e(TAG, "write characteristic prop is invalid : " + prop);
                        }
                    }
                }
            }
        }
        return true;
    }

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        }
    };

}
