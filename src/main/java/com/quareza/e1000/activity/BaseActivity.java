/*
 * Base screen for the app's activities. onCreate builds a shared frame of header, body and shadow,
 * wires up the Bluetooth and Wi-Fi managers, and asks for the permissions a subclass names in
 * requiredPermissions. While an activity is resumed, it listens for BLE connection changes and for
 * the local network-check broadcast, which opens the connect dialog. On a BLE connection it starts
 * one static background loop, shared by all activities, that calls the registered battery/storage
 * listener once a minute until stopBatteryAndStorage is called. Subclasses that call hideHeader or
 * disableCheckPermission must do so before super.onCreate, since onCreate reads both flags.
 */
package com.quareza.e1000.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quareza.e1000.R;
import com.quareza.e1000.dialog.ConnectAlertDialog;
import com.quareza.e1000.listener.BatteryAndStorageListener;
import com.quareza.e1000.manager.StoredDataManager;

import kr.co.quareza.pbe_device_sdk.manager.helper.PermissionHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.ConstantHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, BLEManagerController.ConnectStateListener, BatteryAndStorageListener {
    /**
     * Action of the local broadcast that makes a resumed activity show the network alert dialog.
     */
    public static final String CHECK_NETWORK_DISABLE = "linkflow.app.fitt360.NETWORK_CHECK";


    /**
     * Message code for the single long-running poll loop on the static handler.
     */
    private static final int MSG_START_BATTERY_STORAGE_CHECKER = 0xa;
    /**
     * This field is static, so the shared loop calls whichever listener was set last by any
     * activity through setBatteryAndStorageListener.
     */
    private static BatteryAndStorageCheckerListener mBatteryStorageListener;

    /**
     * Read only in onCreate; hideHeader sets it to true before super.onCreate, which stops the
     * default header layout from being inflated.
     */
    private boolean mBaseHeaderDisable;
    private RelativeLayout mHeaderLayout;
    private RelativeLayout mBodyLayout;
    private LinearLayout mShadowLayout;
    private ViewGroup mViewGroup;
    /**
     * Refreshed in every onResume from the permission helper for requiredPermissions.
     */
    protected boolean mAcceptedPermission;
    protected boolean mBeforeCheckPermission;
    protected BluetoothAdapter mBTAdapter;


    protected ImageButton mCloseBtn;
    protected TextView mSubmitTv;

    private TextView mHeaderTitleTv;
    private BLEManager mBLEManager;
    private WIFIManager mWifiManager;

    protected PermissionHelper mPermissionHelper;
    /**
     * Set when the user declines the connect dialog; after that, this activity instance never
     * shows the dialog again.
     */
    protected boolean mDisableNetworkAlertDialog;

    protected static HandlerThread mBatteryAndStorageThread;
    protected static Handler mBatteryAndStorageHandler;
    /**
     * Stop request that the loop reads after each one-minute sleep; the loop clears it when it
     * exits.
     */
    protected static volatile boolean mIsStopBatteryAndStorage;
    /**
     * True from the moment a start message is queued until the loop exits, so a second CONNECTED
     * event does not queue another loop behind one that is still blocking the thread.
     */
    private static volatile boolean mIsRunningBatteryAndStorage;
    protected static int mBeforeBatteryLevel;
    private boolean mAlertEnable = true;
    /**
     * Cleared by disableCheckPermission; it must already be false when super.onCreate runs for the
     * permission request to be skipped.
     */
    private boolean mNeedToCheckPermission = true;

    public ConnectAlertDialog mNetworkAlertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());
        // When the activity is recreated from saved state, MainActivity is started as the root of
        // a new, cleared task and this instance is finished.
        if(savedInstanceState != null) {
            Intent main = new Intent(this, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(main);
            finish();
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setStatusBarColor(R.color.black);
        setContentView(R.layout.activity_base);
        mHeaderLayout = findViewById(R.id.base_header);
        mBodyLayout = findViewById(R.id.base_body);
        mShadowLayout = findViewById(R.id.base_shadow);
        // First child of the content frame, which is the root of activity_base; header and body
        // are inflated against it so their layout params resolve, and setBackgroundColor paints
        // it.
        mViewGroup = (ViewGroup) (((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));


        if (!mBaseHeaderDisable)
            setHeaderView(R.layout.header_base);
        mBLEManager = BLEManager.getInstance(this);
        mWifiManager = WIFIManager.getInstance(getApplicationContext());
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        mNetworkAlertDialog = new ConnectAlertDialog();

        // Agree turns the Bluetooth adapter on and disagree suppresses the dialog for this
        // instance; either way the dialog is dismissed with state loss allowed, so a click after
        // onSaveInstanceState does not throw.
        mNetworkAlertDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.base_dialog_agree) {
                    mBTAdapter.enable();
                } else if (v.getId() == R.id.base_dialog_disagree) {
                    mDisableNetworkAlertDialog = true;
                }
                mNetworkAlertDialog.dismissAllowingStateLoss();
            }
        });

        mPermissionHelper = PermissionHelper.getInstance();

        if (mNeedToCheckPermission) {
            mPermissionHelper.checkSelectedPermission(this, requiredPermissions());
        }
    }

    @Override
    public void onClick(View v) {
        // onBackPressed here already finishes the activity, so the close button behaves like Back.
        if (v.getId() == R.id.header_close) {
            onBackPressed();
            finish();
        }
    }

    protected void disableCheckPermission() {
        mNeedToCheckPermission = false;
    }

    protected void setStatusBarColor(int color) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(color));
    }

    protected void setBackgroundColor(int color) {
        mViewGroup.setBackgroundColor(color);
    }

    protected void makeFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Replaces any previous header. The title, submit and close views are looked up by fixed ids,
     * and any the layout lacks stay null, so setHeaderTitle and setSubmitText need a layout that
     * has them.
     */
    protected void setHeaderView(int layoutId) {
        mHeaderLayout.removeAllViews();
        View headerView = LayoutInflater.from(BaseActivity.this).inflate(layoutId, mViewGroup, false);
        mHeaderLayout.addView(headerView);
        mHeaderTitleTv = headerView.findViewById(R.id.header_title);
        mSubmitTv = headerView.findViewById(R.id.header_submit);
        // Submit and close clicks both go to onClick; this class handles only close, so subclasses
        // override onClick to handle submit.
        if (mSubmitTv != null)
            mSubmitTv.setOnClickListener(this);
        mCloseBtn = headerView.findViewById(R.id.header_close);
        if (mCloseBtn != null)
            mCloseBtn.setOnClickListener(this);
    }

    protected void setBodyView(int layoutId) {
        // Appends rather than replaces: each call adds another view to the body.
        View bodyView = LayoutInflater.from(BaseActivity.this).inflate(layoutId, mViewGroup, false);
        mBodyLayout.addView(bodyView);
    }

    protected View getBodyView() {
        return mBodyLayout;
    }

    protected void clearBodyBackground() {
        mBodyLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    protected void shadow(boolean enable) {
        mShadowLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    protected void hideHeader() {
        mBaseHeaderDisable = true;
    }

    protected void setHeaderTitle(int stringId) {
        mHeaderTitleTv.setText(stringId);
    }

    protected void setHeaderTitle(String title) {
        mHeaderTitleTv.setText(title);
    }

    protected void setHeaderTitleColor(int color) {
        mHeaderTitleTv.setTextColor(color);
    }

    protected void setSubmitText(int resId) {
        mSubmitTv.setText(resId);
    }


    protected boolean isGrantedPermission() {
        // With the default null permission list, this returns false without asking the helper.
        return requiredPermissions() != null &&
                mPermissionHelper.checkSelectedPermissionAccepted(this, requiredPermissions());
    }

    protected void enableAlert(boolean enable) {
        mAlertEnable = enable;
    }

    protected BLEManager getBLEManager() {
        return mBLEManager;
    }

    protected WIFIManager getWifiManager() {
        return mWifiManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so only resumed activities get BLE callbacks; the
        // network receiver follows the same pairing.
        mBLEManager.addConnectStateListener(this);
        mAcceptedPermission = mPermissionHelper.checkSelectedPermissionAccepted(BaseActivity.this, requiredPermissions());
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkCheckBroadcastReceiver, new IntentFilter(CHECK_NETWORK_DISABLE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBLEManager.removeConnectStateListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkCheckBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered here as well as in onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkCheckBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBLEConnectState(BluetoothDevice device, String macAddress, int deviceType, BLEManagerController.ConnectStateListener.STATE connectionState) {

        if (connectionState == BLEManagerController.ConnectStateListener.STATE.CONNECTED) {

            // Each CONNECTED event stores the device's firmware version under "firmware_version".
            StoredDataManager.getInstance().setData(this, "firmware_version", mBLEManager.getDeviceManager().getFirmwareVersion());

            // The thread and handler are static, so only the first CONNECTED event across all
            // activities creates them; later connections reuse them and the thread is never quit
            // here. A connection after a stop starts the poll loop again.
            if (mBatteryAndStorageThread == null) {
                mBatteryAndStorageThread = new HandlerThread("battery_storage_thread");
                mBatteryAndStorageThread.start();
                mBatteryAndStorageHandler = new Handler(mBatteryAndStorageThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == MSG_START_BATTERY_STORAGE_CHECKER) {

                            // The loop blocks this handler thread. It checks the stop flag only
                            // after a 60-second sleep and one listener call, so a stop takes up to
                            // a minute and is followed by one more call to the listener.
                            while (!mIsStopBatteryAndStorage) {
                                try {
                                    Thread.sleep(60000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // Null until some activity registers a listener; until then, the
                                // loop just keeps sleeping.
                                if(mBatteryStorageListener != null) {
                                    mBatteryStorageListener.takeBatteryAndStorageLevel();
                                }
                            }
                            // The flags are reset after stopping so the next connection's start
                            // message loops again.
                            mIsStopBatteryAndStorage = false;
                            mIsRunningBatteryAndStorage = false;
                        }
                    }
                };
            }
            // A stop not yet seen by a running loop is called off, since the device is connected.
            mIsStopBatteryAndStorage = false;
            // Only one loop message is queued at a time; a loop that is still running sees the
            // cleared stop flag and carries on.
            if (!mIsRunningBatteryAndStorage) {
                mIsRunningBatteryAndStorage = true;
                mBatteryAndStorageHandler.sendEmptyMessage(MSG_START_BATTERY_STORAGE_CHECKER);
            }
        }

    }

    @Override
    public void onBLEAlert(BLEManagerController.ConnectStateListener.ALERT alertState) {

    }

    @Override
    public void receivedMessage(BluetoothDevice receivedDevice, ConstantHelper.CommandCode code, JSONObject msg) throws JSONException {

    }

    @Override
    public void stopBatteryAndStorage() {
        // Only requests the stop; the loop ends after its current sleep and then resets both
        // flags.
        mIsStopBatteryAndStorage = true;
    }

    @Override
    public void setBatteryAndStorageListener(BatteryAndStorageCheckerListener listener) {
        mBatteryStorageListener = listener;
    }

    /**
     * Subclasses return the permissions they need; null means isGrantedPermission reports false.
     */
    protected String[] requiredPermissions() {
        return null;
    }

    private final BroadcastReceiver mNetworkCheckBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also checks the action, so any other intent that reaches this receiver is ignored.
            if (action != null &&  action.equals(CHECK_NETWORK_DISABLE)) {
                showNetworkAlertDialog();
            }
        }
    };

    protected void showNetworkAlertDialog() {
        // Shown unless the user of this instance declined it earlier; the same connect message is
        // used whatever state the adapter is in.
        if (!mDisableNetworkAlertDialog) {
            if (!mBTAdapter.isEnabled()) {
                String requireNetwork = getString(R.string.bluetooth);
            }

            mNetworkAlertDialog.showWithMessage(
                    getSupportFragmentManager(),
                    getString(R.string.ready_alert_connect)
            );
        }
    }

    protected boolean isOverAndroid12() {
        // Build.VERSION_CODES.S is API level 31.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }


    /**
     * Pins font scale to 1.0 and sets scaledDensity equal to density, so the system font-size
     * setting does not change text size. For example, with density 3.0, scaledDensity becomes 3.0
     * and 14sp text draws at 42 px whatever the user's setting.
     */
    private void adjustFontScale(Configuration configuration) {
        configuration.fontScale = (float) 1.0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
}
