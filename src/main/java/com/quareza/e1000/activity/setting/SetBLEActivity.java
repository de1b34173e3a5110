/*
 * Scans for nearby BLE devices, lists them, and lets the user register one as the beacon, whose
 * address is kept under "beacon_address". The scan runs from creation, restarts on a pull to
 * refresh and stops on destroy. Every scan result goes to the adapter. Tapping another device
 * registers it at once. Tapping the registered one opens a disconnect dialog, and confirming it
 * stores "" so that no beacon is registered.
 */
package com.quareza.e1000.activity.setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.adapter.BLERecyclerAdapter;
import com.quareza.e1000.dialog.BaseDialogFragment;
import com.quareza.e1000.dialog.DeleteDialog;
import com.quareza.e1000.manager.StoredDataManager;

import java.util.List;

public class SetBLEActivity extends BaseActivity implements BLERecyclerAdapter.Listener
        , SwipeRefreshLayout.OnRefreshListener, BaseDialogFragment.DialogBtnClickListener{

    /**
     * Start and stop both pass mScanCallback, because a BLE scan is stopped by the same callback
     * it was started with.
     */
    private BluetoothLeScanner mBLEScanner;
    private BLERecyclerAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Holds the address from the last tap. clickedItem sets it to "" before showing the disconnect
     * dialog, so a confirm writes that empty value.
     */
    private String mBeacon_address;
    private DeleteDialog mDeleteDialog;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.beacon_reg);
        setBodyView(R.layout.activity_set_ble);

        mProgressBar = findViewById(R.id.progress);
        mRefreshLayout = findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BLERecyclerAdapter(this, this);
        // Marks the saved beacon in the list, or passes "" when none has been saved.
        mAdapter.setConnectedBLEAddress((String) StoredDataManager.getInstance().getData(this, "beacon_address", ""));
        recyclerView.setAdapter(mAdapter);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        mBLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        mBLEScanner.startScan(mScanCallback);
        mDeleteDialog = new DeleteDialog();
        mDeleteDialog.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume. On a device without BLE, a message is shown and the screen
        // closes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once; the separate progress bar shows the refresh
        // instead while the scan starts again.
        mRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.VISIBLE);
        // Stopping first keeps the callback from being registered twice, which would make the new
        // start fail as already started.
        mBLEScanner.stopScan(mScanCallback);
        mBLEScanner.startScan(mScanCallback);
    }

    @Override
    protected void onDestroy() {
        // Stopped before the base teardown, so no more results reach the adapter.
        mBLEScanner.stopScan(mScanCallback);
        super.onDestroy();
    }

    @Override
    public void clickedItem(int position) {
        // The spinner is hidden as soon as the user picks a device.
        mProgressBar.setVisibility(View.GONE);
        mBeacon_address = mAdapter.getItem(position).getAddress();
        Log.e("beacon", mBeacon_address+"");

        // Tapping the registered beacon does not change storage here; only the dialog's confirm
        // clears it. Any other device replaces the registration directly.
        if (mBeacon_address.equals(mAdapter.getConnectedBLEAddress())) {
            mBeacon_address = "";
            mDeleteDialog.setDisconnectBeacon(true);
            mDeleteDialog.show(getSupportFragmentManager(), "Disconnect_Dialog");
        } else {
            setBLEMacAddress(mBeacon_address);
        }
    }

    @Override
    public void clicked(int clickedBtnId) {
        // Only button id 1 writes, and what it writes is the "" that clickedItem left in
        // mBeacon_address. Any other id keeps the registration.
        if (clickedBtnId == 1) {
            setBLEMacAddress(mBeacon_address);
        }
    }

    /**
     * Saves the address and then refreshes the adapter, so the marked row follows the stored
     * value.
     */
    private void setBLEMacAddress(String address) {
        // The registered beacon is kept on the phone; "" means none.
        StoredDataManager.getInstance().setData(this, "beacon_address", address);
        mAdapter.setConnectedBLEAddress(address);
        mAdapter.updateBLEState();
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Each advertisement hands its device to the adapter. One device can report many
            // times, so whether repeats are merged depends on addItem.
            mAdapter.addItem(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };
}
