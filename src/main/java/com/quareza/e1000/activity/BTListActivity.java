/*
 * Lists nearby BLE devices, connects to the one the user taps, and mirrors the connection state in
 * a status area above the list. onCreate builds the views, the password and location dialogs and
 * the adapter, then starts scanning once the Android 12+ Bluetooth permissions are granted. Scan
 * results enter the list through mBLEScanListener, and a tap goes through clickedItem to
 * BLEManager.connect. State callbacks then reach onBLEConnectState, which updates both the rows
 * and the status area. Scanning is re-armed from onResume, onRefresh, onActivityResult and the
 * location callback, and each path passes through refresh or locationState, which start a scan
 * only while GPS is on.
 */
package com.quareza.e1000.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.quareza.e1000.R;
import com.quareza.e1000.adapter.BTDeviceRecyclerAdapter;
import com.quareza.e1000.dialog.LocationEnable2Dialog;
import com.quareza.e1000.dialog.PasswordDialog;
import com.quareza.e1000.helper.LocationHelper;
import com.quareza.e1000.item.BTItem;
import com.quareza.e1000.service.NotificationTopService;

import kr.co.quareza.pbe_device_sdk.manager.helper.PermissionHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.BLEClientHelper;

public class BTListActivity extends BaseActivity implements BTDeviceRecyclerAdapter.ItemClickListener, SwipeRefreshLayout.OnRefreshListener, LocationHelper.LocationApplyListener {
    private static final String TAG = BTListActivity.class.getSimpleName();
    private BTDeviceRecyclerAdapter mAdapter;
    /**
     * -1 means no row has been tapped yet, and while it is -1 the password dialog's agree button
     * does nothing.
     */
    private int mClickedPosition = -1;
    private TextView mConnectTitle;
    private FrameLayout mConnectLayout;
    private ImageView mConnectedIv;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private PasswordDialog mPasswordDialog;
    /**
     * Null until the first requirePassword callback arrives. The password dialog hands the typed
     * password to this callback.
     */
    private BLEManager.PasswordCallback mPasswordCallback;
    private TextView mStartBtn;
    private LocationHelper mLocationHelper;
    private LocationEnable2Dialog mLocationEnable2Dialog;
    private ProgressBar mProgressBar;
    /**
     * True after CONNECTING, RECONNECTING or CONNECTED with a non-null device, and false after
     * FINDING, DISCONNECTED or NONE. Read through isConnectingOrConnected.
     */
    private boolean mIsConnectingOrConnected;
    private LottieAnimationView mConnectingLottie;
    /**
     * Recorded only on CONNECTED. DISCONNECTED and NONE use it to find which row to reset, so it
     * stays null until the first connection.
     */
    private String mBeforeConnectedAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.enableAlert(false);
        super.onCreate(savedInstanceState);
        this.setBackgroundColor(Color.parseColor("#17181c"));
        this.setHeaderTitleColor(Color.parseColor("#f9faff"));
        this.setHeaderTitle(R.string.connect);
        this.setBodyView(R.layout.activity_bt_list);
        this.onNewIntent(this.getIntent());
        this.mConnectTitle = this.findViewById(R.id.connect_title);
        this.mConnectedIv = this.findViewById(R.id.connected);
        this.mConnectLayout = this.findViewById(R.id.connect_container);
        // Agree with a non-blank password and a tapped row marks that row connecting, passes the
        // password on and closes the dialog. A blank entry such as "   " trims to length 0, so the
        // dialog stays open. Any other button just dismisses it.
        this.mPasswordDialog = new PasswordDialog(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.base_dialog_agree) {
                    String password = BTListActivity.this.mPasswordDialog.getPassword();
                    if (password != null && password.trim().length() > 0 && BTListActivity.this.mClickedPosition != -1) {
                        BTListActivity.this.mAdapter.changedState(BTListActivity.this.mClickedPosition, BTItem.STATE_CONNECTING);
                        BTListActivity.this.mPasswordCallback.setPassword(BTListActivity.this.mPasswordDialog.getPassword());
                        BTListActivity.this.mPasswordDialog.dismissAllowingStateLoss();
                    }
                } else {
                    BTListActivity.this.mPasswordDialog.dismissAllowingStateLoss();
                }
            }
        });
        this.mLocationHelper = new LocationHelper(this, this);
        this.mLocationEnable2Dialog = new LocationEnable2Dialog();
        // Agree opens the system location settings without dismissing the dialog. On return,
        // onResume calls refresh, which calls locationState and dismisses the dialog if GPS is now
        // on.
        this.mLocationEnable2Dialog.setClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.base_dialog_agree) {
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    BTListActivity.this.startActivity(intent);
                } else if (v.getId() == R.id.base_dialog_disagree) {
                    BTListActivity.this.mLocationEnable2Dialog.dismissAllowingStateLoss();
                }

            }
        });
        this.mProgressBar = this.findViewById(R.id.progress);
        this.mRefreshLayout = this.findViewById(R.id.refresh);
        this.mRefreshLayout.setOnRefreshListener(this);
        this.mConnectingLottie = this.findViewById(R.id.connect_state);
        // Loops until CONNECTED sets the count to 0.
        this.mConnectingLottie.setRepeatCount(LottieDrawable.INFINITE);
        this.mConnectingLottie.playAnimation();
        this.mStartBtn = this.findViewById(R.id.start_btn);
        this.mStartBtn.setOnClickListener(this);
        this.mRecyclerView = this.findViewById(R.id.recycler);
        // With no ItemAnimator, the frequent changedState calls redraw rows in place instead of
        // animating each change.
        this.mRecyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.mAdapter = new BTDeviceRecyclerAdapter(this, this);
        this.mRecyclerView.setLayoutManager(layoutManager);
        this.mRecyclerView.setAdapter(this.mAdapter);
        // From Android 12 on, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT at runtime. If
        // they are missing they are requested here, and the scan starts later in
        // onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(PermissionHelper.getInstance().checkSelectedPermissionAccepted(this, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})) {
                this.getBLEManager().startScan(this.mBLEScanListener);
            } else {
                PermissionHelper.getInstance().checkSelectedPermission(this, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
            }
        } else {
            this.getBLEManager().startScan(this.mBLEScanListener);
        }

    }

    public void onClick(View v) {
        super.onClick(v);
        // The start button is shown only on CONNECTED with a device and is hidden again by
        // onRefresh.
        if (v.getId() == R.id.start_btn) {
            // RESULT_OK tells the caller that a device was connected.
            this.setResult(RESULT_OK);
            this.finish();
        }

    }

    protected void onResume() {
        super.onResume();
        // Registered on every resume and paired with unregister in onPause, so location changes
        // are only reported while the screen is in front.
        this.mLocationHelper.register();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(PermissionHelper.getInstance().checkSelectedPermissionAccepted(this, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})) {
                // Runs on every resume, including the return from location settings, so GPS is
                // checked again and scanning resumes if it was turned on.
                this.refresh();
            }
        } else {
            this.refresh();
        }
    }

    protected void onPause() {
        super.onPause();
        this.mLocationHelper.unregister();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Scanning is stopped here and not in onPause, so it keeps running while the screen is
        // only paused.
        this.getBLEManager().stopScan();
    }

    /**
     * Each state sets the title, the connected icon, the animation, the progress bar and the
     * status background together. A maintainer adding a state should set all of them so nothing is
     * left over from the previous state.
     */
    public void onBLEConnectState(BluetoothDevice device, String macAddress, int deviceType, BLEManagerController.ConnectStateListener.STATE state) {
        super.onBLEConnectState(device, macAddress, deviceType, state);
        switch(state) {
            case FINDING:
                if (device != null) {
                    this.mAdapter.addItem(device, macAddress, deviceType, BTItem.STATE_CONNECTING);
                }
                this.mConnectTitle.setText(R.string.device_searching);
                this.mConnectedIv.setVisibility(View.GONE);
                this.mConnectingLottie.setVisibility(View.VISIBLE);
                this.mProgressBar.setVisibility(View.VISIBLE);
                this.mConnectLayout.setBackground(this.getDrawable(R.drawable.bg_circle_grey_2));
                this.mIsConnectingOrConnected = false;
                break;
            case CONNECTED:
                // Once a device is connected, scanning stops so no new rows appear, and
                // NotificationTopService is started.
                this.getBLEManager().getClientHelper().stopScan();
                Intent serviceIntent = new Intent(this.getApplicationContext(), NotificationTopService.class);
                this.startService(serviceIntent);
                // With a null device only the scan stop and the service start happen. The status
                // area keeps showing its previous state.
                if (device != null) {
                    this.mAdapter.addItem(device, macAddress, deviceType, BTItem.STATE_CONNECTED);
                    this.mBeforeConnectedAddress = macAddress;
                    // Looked up by the SDK id the rows are stored under, because addItem may have
                    // placed the device at any position.
                    this.mAdapter.changedState(this.mAdapter.getCorrectDevicePosition(this.mBeforeConnectedAddress), BTItem.STATE_CONNECTED);
                    this.mProgressBar.setVisibility(View.GONE);
                    this.mConnectTitle.setText(R.string.device_connected);
                    this.mStartBtn.setVisibility(View.VISIBLE);
                    this.mConnectedIv.setVisibility(View.VISIBLE);
                    this.mConnectingLottie.setRepeatCount(0);
                    this.mConnectingLottie.setVisibility(View.GONE);
                    this.mConnectLayout.setBackground(this.getDrawable(R.drawable.bg_circle_grey));
                    this.mIsConnectingOrConnected = true;
                }
                break;
            case CONNECTING:
            case RECONNECTING:
                this.mConnectTitle.setText(R.string.bt_device_connecting);
                // The CONNECTED branch sets the repeat count to 0, so looping is restored before
                // the animation is shown again.
                if(this.mConnectingLottie.getRepeatCount() != LottieDrawable.INFINITE) {
                    this.mConnectingLottie.setRepeatCount(LottieDrawable.INFINITE);
                }

                if (device != null) {
                    Log.e(TAG, "BT LIST - " + macAddress);
                    this.mAdapter.addItem(device, macAddress, deviceType, BTItem.STATE_CONNECTING);
                    this.mConnectedIv.setVisibility(View.GONE);
                    this.mProgressBar.setVisibility(View.VISIBLE);
                    this.mConnectingLottie.setVisibility(View.VISIBLE);
                    this.mConnectLayout.setBackground(this.getDrawable(R.drawable.bg_circle_blue));
                    // Unlike CONNECTED, this looks the row up by the reported address rather than
                    // the one last seen connected.
                    this.mAdapter.changedState(this.mAdapter.getCorrectDevicePosition(macAddress), BTItem.STATE_CONNECTING);
                    this.mIsConnectingOrConnected = true;
                }
                break;
            case DISCONNECTED:
            case NONE:
                // Resets the row of the device last seen connected, not the one named by
                // macAddress in this callback.
                this.mAdapter.changedState(this.mAdapter.getCorrectDevicePosition(this.mBeforeConnectedAddress), BTItem.STATE_NONE);
                this.mProgressBar.setVisibility(View.GONE);
                this.mConnectTitle.setText(R.string.device_searching);
                this.mConnectedIv.setVisibility(View.GONE);
                this.mConnectingLottie.setVisibility(View.VISIBLE);
                this.mConnectLayout.setBackground(this.getDrawable(R.drawable.bg_circle_grey_2));
                this.mIsConnectingOrConnected = false;
        }

    }

    public void onBLEAlert(BLEManagerController.ConnectStateListener.ALERT alert) {
        super.onBLEAlert(alert);
        // Bluetooth off shows the base alert. Bluetooth on dismisses it and runs onRefresh, which
        // clears the list and rescans.
        if (alert == BLEManagerController.ConnectStateListener.ALERT.ALERT_BT_OFF) {
            this.showNetworkAlertDialog();
        } else if (alert == BLEManagerController.ConnectStateListener.ALERT.ALERT_BT_ON) {
            this.mNetworkAlertDialog.dismissAllowingStateLoss();
            this.onRefresh();
        }

    }

    /**
     * Called by LocationHelper and by refresh. OFF shows the enable-location dialog, and ON starts
     * a scan and dismisses that dialog.
     */
    public void locationState(int state) {
        if (state == LocationHelper.LOCATION_STATE_OFF) {
            this.mLocationEnable2Dialog.show(this.getSupportFragmentManager());
        } else if (state == LocationHelper.LOCATION_STATE_ON) {
            this.getBLEManager().startScan(this.mBLEScanListener);
            this.mLocationEnable2Dialog.dismissAllowingStateLoss();
        }

    }

    private final BLEClientHelper.ScanListener mBLEScanListener = new BLEClientHelper.ScanListener() {
        public void scanResult(BluetoothDevice bluetoothDevice, String id, int type) {
            // Results that arrive while BLE is disabled are dropped, and every accepted result is
            // added as an unconnected row.
            if(BTListActivity.this.getBLEManager().isEnabledBLE()) {
                BTListActivity.this.mAdapter.addItem(bluetoothDevice, id, type, BTItem.STATE_NONE);
            }

        }
    };

    /**
     * Scanning stops before connecting, so the list stays fixed while the connection is being
     * made.
     */
    public void clickedItem(int position) {
        this.mClickedPosition = position;
        BTItem item = this.mAdapter.getItem(position);
        this.getBLEManager().getClientHelper().stopScan();
        this.getBLEManager().connect(item.mDevice, item.getDeviceMac(), 3, new BLEManager.AuthListener() {
            public void requirePassword(BLEManager.PasswordCallback callback) {
                BTListActivity.this.mPasswordCallback = callback;
                // The password is answered at once from the callback, without showing
                // mPasswordDialog.
                BTListActivity.this.mPasswordCallback.setPassword("0000");
                // Posted through the RecyclerView so that the adapter change runs on the UI
                // thread.
                BTListActivity.this.mRecyclerView.post(new Runnable() {
                    public void run() {
                        BTListActivity.this.mAdapter.changedState(BTListActivity.this.mClickedPosition, BTItem.STATE_CONNECTING);
                    }
                });
            }
        });
    }

    public boolean isConnectingOrConnected() {
        return this.mIsConnectingOrConnected;
    }

    /**
     * Returns fine location plus BLUETOOTH_SCAN and BLUETOOTH_CONNECT on Android 12 and later, or
     * fine location plus the older BLUETOOTH and BLUETOOTH_ADMIN permissions on earlier versions.
     */
    protected String[] requiredPermissions() {
        if(this.isOverAndroid12()) {
            return new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
        } else {
            return new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"};
        }
    }

    /**
     * Runs on a swipe and when Bluetooth comes back on. It hides the start button and empties the
     * list before scanning again, so rows only come back from fresh scan results or state
     * callbacks.
     */
    public void onRefresh() {
        this.mStartBtn.setVisibility(View.GONE);
        this.mAdapter.clear();
        if(!this.mConnectingLottie.isAnimating()) {
            this.mConnectingLottie.playAnimation();
        }

        // While the SDK reports RECONNECTING the title says connecting, and otherwise it says
        // searching.
        int resId = this.getBLEManager().getCurrentStep() == BLEManagerController.ConnectStateListener.STATE.RECONNECTING?R.string.bt_connecting:R.string.device_searching;
        this.mConnectTitle.setText(resId);
        if(!this.isOverAndroid12() || PermissionHelper.getInstance().checkSelectedPermissionAccepted(this, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})) {
            this.refresh();
        }

        // The swipe spinner is stopped at once; progress is shown by the animation and the
        // progress bar instead.
        this.mRefreshLayout.setRefreshing(false);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // isGrantedPermission is the base class's result for the request just answered, and
        // scanning starts only when it is true.
        if (this.isGrantedPermission()) {
            this.getBLEManager().startScan(this.mBLEScanListener);
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Below Android 12 scanning restarts unconditionally after any returned activity; from
        // Android 12 on it needs both Bluetooth permissions.
        if(!this.isOverAndroid12() || PermissionHelper.getInstance().checkSelectedPermissionAccepted(this, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})) {
            this.getBLEManager().startScan(this.mBLEScanListener);
            this.refresh();
        }
    }

    private void refresh() {
        // Checks GPS first, so a scan is started, or the location dialog shown, on every call.
        this.locationState(this.mLocationHelper.isEnabledGPS() ? LocationHelper.LOCATION_STATE_ON : LocationHelper.LOCATION_STATE_OFF);
        // A second scan start, together with an animation replay, happens only when the base
        // class's accepted-permission value differs from the last one seen and GPS is on.
        // Recording that value makes this happen once per change.
        if (this.mAcceptedPermission != this.mBeforeCheckPermission && this.mLocationHelper.isEnabledGPS()) {
            this.mBeforeCheckPermission = this.mAcceptedPermission;
            this.mConnectingLottie.playAnimation();
            this.getBLEManager().startScan(this.mBLEScanListener);
        }

    }
}
