/*
 * Shows the connected device's specification details in a list. onCreate sets up the screen and an
 * empty adapter. When the connection reports CONNECTED, the software state and device status held
 * by the device manager are handed to the adapter; any other state closes the screen.
 */
package com.quareza.e1000.activity.setting;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.adapter.setting.SpecRecyclerAdapter;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.DeviceSoftwareItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.DeviceStatusItem;

public class SpecActivity extends BaseActivity {

    private static final String TAG = "SpecActivity";

    private RecyclerView mRecyclerView;
    private SpecRecyclerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.setting_spec_info);
        setBodyView(R.layout.activity_spec);

        mAdapter = new SpecRecyclerAdapter(this);

        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onBLEConnectState(BluetoothDevice device, String macAddress, int deviceType, BLEManagerController.ConnectStateListener.STATE state) {
        super.onBLEConnectState(device, macAddress, deviceType, state);

        if(state == BLEManagerController.ConnectStateListener.STATE.CONNECTED) {
            // Guards against a connection callback arriving before onCreate has created the
            // adapter.
            if (mAdapter != null) {
                // Both items come from state already held by the device manager; no request is
                // sent to the device here.
                DeviceSoftwareItem softwareItem = getBLEManager().getDeviceManager().getSoftwareState();
                DeviceStatusItem statusItem = getBLEManager().getDeviceManager().getDeviceStatus();

                mAdapter.setSpecAndSoftware(softwareItem, statusItem);
            }
        } else {
            // Any state other than CONNECTED finishes the activity, not only DISCONNECTED or NONE.
            this.finish();
        }
    }
}
