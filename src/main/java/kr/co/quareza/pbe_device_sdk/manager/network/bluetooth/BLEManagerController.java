/*
 * Turns client helper events into connection steps that are reported to registered listeners on
 * the main thread, and drives the device's command protocol. The helper reports scanning,
 * connecting, connected, reconnecting and disconnected events; each one updates mCurrentStep and
 * notifies listeners. With auto connect on, paired devices seen while scanning are collected, and
 * after a one-second quiet period the handler connects to the most recently connected host among
 * them. After service discovery, an auth request carrying the stored token is sent. After a
 * successful connect, a chain of four commands runs before CONNECTED is reported. Pairing and
 * token-check responses add or remove hosts in the user table.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import kr.co.quareza.pbe_device_sdk.manager.database.DB;
import kr.co.quareza.pbe_device_sdk.manager.database.item.UserItem;
import kr.co.quareza.pbe_device_sdk.manager.database.table.UserTable;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.BLEClientHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.ConstantHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.item.PairedDeviceItem;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BLEManagerController extends BLEManagerCommander implements BLEClientHelper.Listener {

    public static final int MAX_RETRY_CONNECT_DEFAULT = 10;
    private static final String TAG = BLEManagerController.class.getSimpleName();
    private static final int MSG_TRY_AUTO_CONNECT = 10;

    private final BLEClientHelper mBleClientHelper;
    /**
     * Paired devices seen in scan results, keyed by mac. It is cleared after a successful connect
     * and on adapter on/off, and an entry is removed when that device disconnects.
     */
    private final HashMap<String, PairedDeviceItem> mPairedDevicesFromScanResult = new HashMap<>();
    protected UserTable mUserTable;
    private String mConnectedDeviceMac;
    /**
     * The type comes from the scan entry for the connected mac, or 0 when that mac was never
     * collected.
     */
    private int mConnectedDeviceType;
    private boolean mEnabledAutoConnect;

    public BLEClientHelper getClientHelper() {
        return mBleClientHelper;
    }

    public BLEManagerController(Context context) {
        super(context);

        mUserTable = DB.getInstance(context).getUserTable();
        mBleClientHelper = new BLEClientHelper(context, this);
    }

    private ConnectStateListener.STATE mCurrentStep = ConnectStateListener.STATE.NONE;

    public ConnectStateListener.STATE getCurrentStep() {
        return mCurrentStep;
    }

    private final ArrayList<ConnectStateListener> mConnectStateListeners = new ArrayList<>();

    /**
     * The listener gets the current state at once, on the caller's thread, even if it was already
     * registered. Later updates arrive through the main handler.
     */
    public void addConnectStateListener(ConnectStateListener listener) {
        if (mConnectStateListeners.contains(listener) == false) {
            mConnectStateListeners.add(listener);
        }

        listener.onBLEConnectState(getClientHelper().getConnectedDevice(), mConnectedDeviceMac, mConnectedDeviceType, mCurrentStep);
    }

    public void removeConnectStateListener(ConnectStateListener listener) {
        mConnectStateListeners.remove(listener);
    }

    /**
     * Auto connect is turned off before disconnecting, so onDisconnected schedules no retry. Every
     * stored host and token is cleared.
     */
    public void makeUnPaired() {
        mEnabledAutoConnect = false;
        mUserTable.clear();
        getClientHelper().disconnect();
    }

    public String getConnectedDeviceMac() {
        return mConnectedDeviceMac;
    }

    public boolean isPairedSSID(String ssid) {
        return mUserTable.isPairedMac(ssid);
    }

    public boolean isConnected() {
        return getClientHelper().isConnected();
    }

    public boolean isReconnecting() {
        return getClientHelper().isReconnecting();
    }

    public void disconnect() {
        getClientHelper().disconnect();
    }

    public void destroy() {
        getClientHelper().destroy();
    }

    /**
     * Connects only when device is non-null and a token is stored for macAddress, and returns true
     * only then. The handler may pass null for both when no candidate matched; the call then
     * returns false with no effect.
     */
    protected boolean connect(BluetoothDevice device, String macAddress, final int maxAutoConnectCnt) {
        if (device != null && mUserTable.getAccessToken(macAddress) != null) {
            getClientHelper().connect(device, macAddress, maxAutoConnectCnt);
            return true;
        }

        return false;
    }

    public void setAutoConnect(boolean isEnabled) {
        mEnabledAutoConnect = isEnabled;
    }

    /**
     * Writes immediately, unlike request(), which waits 50 ms.
     */
    protected void pairingByPassword(String macAddress, String password) {
        getClientHelper().write(requestPairingByPassword(macAddress, password));
    }

    @Override
    public void onConnecting(BluetoothDevice device, String macAddress) {

        mCurrentStep = ConnectStateListener.STATE.CONNECTING;

        changeConnectState(mCurrentStep, macAddress, mConnectedDeviceType);
    }

    @Override
    public void onConnected(BluetoothDevice device, final String macAddress, boolean isSuccess) {

        Log.e(TAG, "on connected - "+device+" / "+macAddress+" / "+isSuccess);

        // A failed connect changes nothing here, so mCurrentStep keeps its previous value.
        if (isSuccess) {
            getClientHelper().stopScan();

            mUserTable.updateAt(macAddress);

            PairedDeviceItem item = mPairedDevicesFromScanResult.get(macAddress);
            // A connect that did not come from a collected scan entry, such as a direct password
            // connect, reports type 0.
            mConnectedDeviceType = item != null ? item.getDeviceType() : 0;

            mConnectedDeviceMac = macAddress;
            // Clearing the map means a later auto connect needs fresh scan results.
            mPairedDevicesFromScanResult.clear();

            // Each command is sent only from the previous command's callback, so they run one
            // after another. CONNECTED is reported only once the software response arrives, and
            // the success flags of the earlier steps are not checked.
            commandInitTime(Calendar.getInstance().getTimeInMillis(), Calendar.getInstance().getTimeZone().getID(), new CommandCallback() {

                @Override
                public void completedCommandResponse(boolean isSuccess, JSONObject result, BluetoothDevice device) throws JSONException {

                    Log.e(TAG, "init time - "+isSuccess+", "+result);

                    commandGetRecordState(new CommandCallback() {
                        @Override
                        public void completedCommandResponse(boolean isSuccess, JSONObject result, BluetoothDevice device) throws JSONException {

                            commandGetDeviceStatus(new CommandCallback() {
                                @Override
                                public void completedCommandResponse(boolean isSuccess, JSONObject result, BluetoothDevice device) throws JSONException {

                                    commandGetDeviceSoftware(new CommandCallback() {
                                        @Override
                                        public void completedCommandResponse(boolean isSuccess, JSONObject result, BluetoothDevice device) throws JSONException {
                                            mCurrentStep = ConnectStateListener.STATE.CONNECTED;

                                            changeConnectState(mCurrentStep, mConnectedDeviceMac, mConnectedDeviceType);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDisconnected(BluetoothDevice device, String macAddress) {

        Log.e(TAG, "on disconnected - "+device);

        // Schedules a retry only when auto connect is on and the adapter is enabled. Removing the
        // mac lets the next scan result for it re-queue an attempt, so scanning is resumed.
        if (mEnabledAutoConnect && getClientHelper().isEnabled()) {
            mPairedDevicesFromScanResult.remove(macAddress);

            // The message is sent with no delay, so the handler picks at once among the other
            // paired devices still in the map. DISCONNECTED below is reported whether or not a
            // retry was scheduled.
            mMainHandler.sendEmptyMessage(MSG_TRY_AUTO_CONNECT);
            getClientHelper().startScan();
        }

        mCurrentStep = ConnectStateListener.STATE.DISCONNECTED;

        changeConnectState(mCurrentStep, macAddress, mConnectedDeviceType);
    }

    @Override
    public void onScanning(BluetoothDevice device, String macAddress, int deviceType) {

        // FINDING is reported only while the helper is neither connected nor reconnecting.
        if (getClientHelper().isConnected() == false && getClientHelper().isReconnecting() == false) {
            mCurrentStep = ConnectStateListener.STATE.FINDING;

            changeConnectState(mCurrentStep, macAddress, deviceType);
        }

        if (mEnabledAutoConnect && getClientHelper().isConnected() == false && getClientHelper().isReconnecting() == false) {
            // A paired mac is recorded once. The one-second timer restarts only when a new mac is
            // added, not when the same one is seen again. Example: A is seen at 0 s and B at 0.5
            // s, so the attempt fires at 1.5 s with both as candidates.
            if (mUserTable.isPairedMac(macAddress) && mPairedDevicesFromScanResult.containsKey(macAddress) == false) {

                mPairedDevicesFromScanResult.put(macAddress, new PairedDeviceItem(device, macAddress, deviceType));

                mMainHandler.removeMessages(MSG_TRY_AUTO_CONNECT);
                mMainHandler.sendEmptyMessageDelayed(MSG_TRY_AUTO_CONNECT, 1000);
            }
        }
    }

    @Override
    public void onReconnecting(BluetoothDevice device, String macAddress, int deviceType) {

        mCurrentStep = ConnectStateListener.STATE.RECONNECTING;

        PairedDeviceItem item = mPairedDevicesFromScanResult.get(macAddress);
        // The helper's deviceType argument is replaced by the collected entry's type, or 0.
        deviceType = item != null ? item.getDeviceType() : 0;

        changeConnectState(mCurrentStep, macAddress, deviceType);
    }

    /**
     * Handler on the main looper. Listener notifications, delayed writes and auto connect picks
     * all run on the main thread in the order they were posted.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_TRY_AUTO_CONNECT : {
                    BluetoothDevice device = null;
                    String macAddress = null;

                    // Pick the most recently connected paired host that was seen in the scan results
                    for (String macInUserTable : mUserTable.getHostMacListByLatestConnect()) {

                        Log.e(TAG, "handler - try auto connect - "+macInUserTable);

                        // This break leaves only the inner loop. The outer loop stops once a
                        // device is found, so the earliest mac in the latest-connect order wins.
                        for (String macAddressFromSet : mPairedDevicesFromScanResult.keySet()) {

                            PairedDeviceItem item = mPairedDevicesFromScanResult.get(macAddressFromSet);

                            if (item != null && macInUserTable.equals(macAddressFromSet)) {

                                device = item.getDevice();
                                macAddress = macAddressFromSet;
                                break;
                            }
                        }

                        if (device != null) {
                            break;
                        }
                    }

                    connect(device, macAddress, MAX_RETRY_CONNECT_DEFAULT);

                    break;
                }
            }
        }
    };

    /**
     * Both STATE_OFF and STATE_ON drop the collected devices so stale entries are not used. Other
     * states are ignored, and scanning restarts on STATE_ON only when auto connect is on.
     */
    @Override
    public void onChangedBLEState(int state) {

        switch (state) {
            case BluetoothAdapter.STATE_OFF : {

                mPairedDevicesFromScanResult.clear();
                sendAlert(ConnectStateListener.ALERT.ALERT_BT_OFF);
                break;
            }

            case BluetoothAdapter.STATE_ON : {

                Log.e(TAG, "on changed ble state - "+state);

                mPairedDevicesFromScanResult.clear();
                sendAlert(ConnectStateListener.ALERT.ALERT_BT_ON);

                if (mEnabledAutoConnect) {
                    getClientHelper().startScan();
                }
                break;
            }
        }
    }

    @Override
    public String getAccessToken() {
        // Returns null when nothing is connected or no token is stored for the connected mac.
        String macAddress = getClientHelper().getConnectedDeviceMac();

        if (macAddress != null) {
            return mUserTable.getAccessToken(macAddress);
        }

        return null;
    }

    @Override
    public void completedServiceDiscovered() {

        makeAuth();
    }

    /**
     * Each write is posted 50 ms later on the main handler. Requests issued together are written
     * in the order they were made.
     */
    @Override
    protected void request(final byte[] command) {

        mMainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                getClientHelper().write(command);
            }
        }, 50);
    }

    private void makeAuth() {

        BluetoothGatt gatt = getClientHelper().getConnectedGatt();

        if (gatt != null) {
            try {
                // If building or sending the auth request throws, the helper is told that this
                // device's connection failed.
                request(requestAuth(getAccessToken()));
            } catch (Exception e) {
                getClientHelper().connected(gatt.getDevice(), false);
                e.printStackTrace();
            }
        }
    }

    private void changeConnectState(final ConnectStateListener.STATE step, final String macAddress, final int deviceType) {

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {

                for (ConnectStateListener l : mConnectStateListeners) {
                    // Listeners get the connected device when there is one, and otherwise the
                    // device being connected.
                    l.onBLEConnectState(mBleClientHelper.isConnected() ? mBleClientHelper.getConnectedDevice() : mBleClientHelper.getConnectingDevice(), macAddress, deviceType, step);
                }
            }
        });
    }

    private void sendAlert(final ConnectStateListener.ALERT alert) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ConnectStateListener l : mConnectStateListeners) {
                    l.onBLEAlert(alert);
                }
            }
        });
    }

    private void receivedMessage(final ConstantHelper.CommandCode code, final JSONObject message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectStateListener l : mConnectStateListeners) {
                    try {
                        l.receivedMessage(mBleClientHelper.getConnectedDevice(), code, message);
                    } catch (JSONException e) {
                        // The checked exception is rethrown unchecked on the main thread, which
                        // stops delivery to the listeners not yet called.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    @Override
    public void responseData(boolean isSuccess, BluetoothDevice device, byte commandCode, byte action, JSONObject result) throws JSONException {

        // Every response goes through the generic response handling first. Only the pairing and
        // token-check codes get extra handling here.
        responseCommand(isSuccess, device, commandCode, action, result);

        switch (ConstantHelper.getCommandKey(commandCode)) {
            case MAKE_PAIRED_BY_PASSWORD : {
                makePairedByPassword(isSuccess, device, result);
                break;
            }
            case CHECK_VALIDATE_TOKEN : {
                isValidateToken(isSuccess, device, result);
                break;
            }
        }
    }

    private void makePairedByPassword(boolean isSuccess, BluetoothDevice device, JSONObject result) throws JSONException {
        Log.e(TAG, "make paired by password - "+isSuccess);

        if (isSuccess) {

            // Expects the mac and accessToken fields nested under "result". The stored entry for
            // that mac is inserted or replaced.
            result = result.getJSONObject("result");

            String macAddress = result.getString("mac");
            String accessToken = result.getString("accessToken");

            mUserTable.insertOrUpdate(new UserItem(macAddress, accessToken));
        }
        else {
            getClientHelper().disconnect();
        }
    }

    private void isValidateToken(boolean isSuccess, BluetoothDevice device, JSONObject result) throws JSONException {

        // A rejected token disconnects and deletes the host named in the response. A valid token
        // needs no action.
        if (isSuccess == false) {
            getClientHelper().disconnect();

            String macAddress = result.getJSONObject("result").getString("mac");
            mUserTable.deleteHost(macAddress);
        }
    }

    @Override
    public void receivedData(BluetoothDevice device, byte commandCode, JSONObject result) throws JSONException {
        // Data the device sends on its own is forwarded to listeners by its command key.
        receivedMessage(ConstantHelper.getCommandKey(commandCode), result);
    }

    /**
     * All callbacks through the controller's notification helpers are delivered on the main
     * thread.
     */
    public interface ConnectStateListener {
        enum ALERT {
            ALERT_DISABLE, ALERT_GPS_ENABLED, ALERT_GPS_DISABLED, ALERT_BT_OFF, ALERT_BT_ON, ENTRY_NETWORK_ON, ENTRY_NETWORK_OFF
        }

        enum STATE {
            NONE, FINDING, CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING
        }

        void onBLEAlert(ALERT alert);

        void onBLEConnectState(BluetoothDevice device, String macAddress, int deviceType, STATE step);

        void receivedMessage(BluetoothDevice device, ConstantHelper.CommandCode code, JSONObject result) throws JSONException;
    }
}
