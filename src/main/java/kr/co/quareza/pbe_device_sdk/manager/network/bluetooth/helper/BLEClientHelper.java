/*
 * Connecting is a chain of GATT callbacks, each step started by the previous one: connected, MTU
 * request, service discovery, then the notification descriptor write, whose completion alone marks
 * the link connected and tells the listener. mGatt is the single live connection; linkLost and
 * onDescriptorWrite compare their gatt with it, so a gatt replaced by connect() or closed by
 * disconnect() cannot change the state. A lost link is retried through a delayed message on the
 * main looper that calls connectGatt again, or reported as disconnected once retries are spent.
 * The connecting, reconnecting and disconnected reports, like parsing, are inherited from
 * BLEClientParser.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.parser.BLEClientParser;

import org.json.JSONException;

/**
 * GATT client of the camera: scans for its service, connects, enables the notify characteristic
 * and hands every notification to the parser. Frames are written to the write characteristic.
 *
 * A camera advertises the service data [type, id...] under its service UUID: the first byte is
 * the SCAN_DATA_TYPE (scanDataParsing), the rest the camera's id as UTF-8. That id is the mac the
 * SDK stores the access token under, so it is also what getConnectedDeviceMac() returns.
 */
@SuppressLint("MissingPermission")
public class BLEClientHelper extends BLEClientParser {
    private static final String TAG = "BLEClientHelper";

    /**
     * The scan filter, the service data key and the home of the write and notify characteristics.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("84d1319c-1111-644c-901a-8f091f25af04");
    private static final UUID WRITE_UUID = UUID.fromString("84d1319c-1112-644c-901a-8f091f25af04");
    private static final UUID NOTIFY_UUID = UUID.fromString("84d1319c-1113-644c-901a-8f091f25af04");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it makes the camera send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * At this MTU a single write or notification carries up to 514 bytes, the MTU less the 3-byte
     * ATT header, if the camera agrees to it.
     */
    private static final int MTU_SIZE = 517;

    private static final int MSG_RECONNECT = 200;
    private static final int RECONNECT_DELAY = 1000;

    public interface Listener extends BLEClientParser.Listener {
        void completedServiceDiscovered();
    }

    public interface ScanListener {
        /**
         * @param type index of the scan data type: 0 none, 1 peripheral, 2 central
         */
        void scanResult(BluetoothDevice device, String id, int type);
    }

    private final Context mContext;
    private final Listener mListener;
    private final BluetoothAdapter mBluetoothAdapter;
    private ScanListener mScanListener;

    /**
     * Guards the receiver, so init() and destroy() may each run more than once.
     */
    private boolean mIsRegistered;
    private boolean mIsScanning;
    /**
     * True only after the descriptor write completes, not on the bare GATT connection.
     */
    private boolean mIsConnected;
    /**
     * True from a loss with retries left until a connection completes, connect() or disconnect().
     */
    private boolean mIsReconnecting;

    private int mMaxRetryCnt;
    /**
     * Counts reconnects since the last completed connection; connect() and a completed descriptor
     * write reset it, so the limit applies to each run of losses, not to the whole session.
     */
    private int mRetryCnt;

    /**
     * The target while connecting or reconnecting; mConnectedDevice is set only once a connection
     * completes.
     */
    private BluetoothDevice mConnectingDevice;
    private BluetoothDevice mConnectedDevice;
    /**
     * The id passed to connect(); disconnect() keeps it, so later reports and
     * getConnectedDeviceMac() still carry it.
     */
    private String mConnectedDeviceMac;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Reconnects wait here, so connect() and disconnect() can cancel a pending one with
     * removeMessages.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RECONNECT) {
                connectGatt((BluetoothDevice) msg.obj);
            }
        }
    };

    public BLEClientHelper(Context context, Listener listener) {
        super(listener);
        mContext = context.getApplicationContext();
        mListener = listener;

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter makes isEnabled() false, so no scan is started.
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    /**
     * Safe to call again: the adapter state receiver is registered once.
     */
    public synchronized void init() {
        if (!mIsRegistered) {
            mIsRegistered = true;
            mContext.registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public synchronized void destroy() {
        stopScan();
        // Reports disconnected only if a gatt was open or a reconnect was waiting.
        disconnect();

        if (mIsRegistered) {
            mIsRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
    }

    public boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void startScan() {
        startScan(mScanListener);
    }

    /**
     * A scan already running keeps running and only its listener is replaced.
     */
    public void startScan(ScanListener scanListener) {
        // Stored even when no scan can start (adapter off or no scanner), so a later startScan()
        // without arguments reuses it.
        mScanListener = scanListener;

        if (mIsScanning || !isEnabled()) {
            return;
        }

        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        Log.e(TAG, "start scan");
        // onScanFailed and the adapter going off clear this, so the next startScan() can start a
        // new scan.
        mIsScanning = true;
        scanner.startScan(filters, settings, mScanCallback);
    }

    public void stopScan() {
        mScanListener = null;

        if (mIsScanning) {
            mIsScanning = false;
            // With the adapter off there is no scanner to stop, yet the flag is still cleared.
            BluetoothLeScanner scanner = isEnabled() ? mBluetoothAdapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                Log.e(TAG, "stop scan");
                scanner.stopScan(mScanCallback);
            }
        }
    }

    /**
     * Connects to the device scanned under macAddress; a lost link is connected again up to
     * maxRetry times before the listener is told it is disconnected.
     */
    public void connect(BluetoothDevice device, String macAddress, int maxRetry) {
        Log.e(TAG, "connect - " + macAddress + " / " + maxRetry);
        // A pending reconnect to an earlier device is dropped before its gatt closes, so it cannot
        // open a second connection.
        mMainHandler.removeMessages(MSG_RECONNECT);
        closeGatt();

        // All state of the previous link is reset, the retry count too, so each connect() gets the
        // full maxRetry.
        mIsConnected = mIsReconnecting = false;
        mConnectedDevice = null;
        mConnectingDevice = device;
        mConnectedDeviceMac = macAddress;
        mMaxRetryCnt = maxRetry;
        mRetryCnt = 0;

        connecting(device, macAddress);
        connectGatt(device);
    }

    /**
     * Closes the link without reconnecting; the listener is told at once.
     */
    public void disconnect() {
        mMainHandler.removeMessages(MSG_RECONNECT);

        // The connected device while connected, otherwise the one being connected or reconnected;
        // null if neither.
        BluetoothDevice device = mIsConnected ? mConnectedDevice : mConnectingDevice;
        // With no open gatt and no waiting reconnect there is nothing to report, so for example
        // destroy() with no link stays silent.
        boolean wasLinked = mGatt != null || mIsReconnecting;

        closeGatt();
        mIsConnected = mIsReconnecting = false;
        mConnectedDevice = null;
        mConnectingDevice = null;

        if (wasLinked) {
            disconnected(device, mConnectedDeviceMac);
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean isReconnecting() {
        return mIsReconnecting;
    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public BluetoothDevice getConnectingDevice() {
        return mConnectingDevice;
    }

    public BluetoothGatt getConnectedGatt() {
        // Null until the descriptor write completes, although mGatt exists while connecting.
        return mIsConnected ? mGatt : null;
    }

    @Override
    public String getConnectedDeviceMac() {
        return mConnectedDeviceMac;
    }

    @Override
    public void write(byte[] bytes) {
        // Both exist only after discovery succeeded, so frames sent earlier are dropped with a log
        // line.
        if (mGatt == null || mWriteCharacteristic == null) {
            Log.e(TAG, "write - not connected");
            return;
        }

        // The default type is a write with response from the camera.
        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mWriteCharacteristic.setValue(bytes);
        mGatt.writeCharacteristic(mWriteCharacteristic);
    }

    private void connectGatt(BluetoothDevice device) {
        // autoConnect false asks for a direct connection now; TRANSPORT_LE keeps a dual-mode
        // device on LE.
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void closeGatt() {
        BluetoothGatt gatt = mGatt;
        // Cleared before disconnect() and close(), so a later callback for this gatt is seen as
        // stale.
        mGatt = null;
        mWriteCharacteristic = null;

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Called when the link of the current gatt is lost or could not be made.
     */
    private void linkLost(BluetoothGatt gatt) {
        BluetoothDevice device = gatt.getDevice();
        gatt.close();

        // A gatt closed by connect() or disconnect() reports nothing more.
        if (gatt != mGatt) {
            return;
        }

        mGatt = null;
        mWriteCharacteristic = null;
        mIsConnected = false;
        mConnectedDevice = null;

        // With maxRetry 2: the first loss is retry 1, the second is retry 2, the third reports
        // disconnected; a completed connection between them sets the count back to 0.
        if (mRetryCnt < mMaxRetryCnt) {
            mRetryCnt++;
            mIsReconnecting = true;
            mConnectingDevice = device;

            reconnecting(device, mConnectedDeviceMac, mRetryCnt);
            // The device rides in the message's obj, which handleMessage casts back for
            // connectGatt.
            mMainHandler.sendMessageDelayed(mMainHandler.obtainMessage(MSG_RECONNECT, device), RECONNECT_DELAY);
        } else {
            mIsReconnecting = false;
            mConnectingDevice = null;

            disconnected(device, mConnectedDeviceMac);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] data = record != null ? record.getServiceData(new ParcelUuid(SERVICE_UUID)) : null;

            // Without [type, id...] the device can not be told apart, so it is not reported.
            if (data == null || data.length < 2) {
                return;
            }

            // Bytes after the first are the id; for data of the type byte followed by 'A', 'B' the
            // id is "AB".
            String id = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
            // scanDataParsing, inherited from the parser, gets the whole data array; the ordinal
            // of its result is the int listeners receive.
            int type = scanDataParsing(data).ordinal();

            if (mScanListener != null) {
                mScanListener.scanResult(result.getDevice(), id, type);
            }
            // mListener gets every result whether or not a ScanListener is set.
            mListener.onScanning(result.getDevice(), id, type);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed - " + errorCode);
            // The listener is not told; clearing the flag lets a later startScan() try again.
            mIsScanning = false;
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "connection state - " + status + " / " + newState);

            // A connected state with a failing status matches neither branch and is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Services are discovered once the larger MTU is agreed, so a frame fits in one
                // write or notification.
                gatt.requestMtu(MTU_SIZE);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Covers a dropped link as well as a connection attempt that failed.
                linkLost(gatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Discovery follows whatever status the MTU request got, so a refused MTU still goes
            // on at the default size.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);

            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.e(TAG, "service not found - " + status);
                // Disconnecting leads back to onConnectionStateChange with DISCONNECTED, and so to
                // linkLost with its retries.
                gatt.disconnect();
                return;
            }

            // Stored only now, so write() drops frames until this point.
            mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);

            // This only routes notifications to onCharacteristicChanged; the descriptor write
            // below asks the camera to send them.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);

            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A descriptor write of a replaced gatt must not mark the new link connected.
            if (gatt != mGatt) {
                return;
            }

            // Last step of the connect chain: state turns connected and the retry count starts
            // again from zero.
            mIsConnected = true;
            mIsReconnecting = false;
            mRetryCnt = 0;
            mConnectedDevice = gatt.getDevice();

            mListener.completedServiceDiscovered();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                // Each notification's raw value goes to the inherited parser with its device; a
                // JSONException is printed and the value dropped.
                parser(gatt.getDevice(), characteristic.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra becomes BluetoothAdapter.ERROR and is forwarded like any state.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            // The adapter ends every scan when it goes off.
            if (state == BluetoothAdapter.STATE_OFF) {
                mIsScanning = false;
            }

            mListener.onChangedBLEState(state);
        }
    };
}
