/*
 * Plays a BLE camera for the phone inside Robolectric's Bluetooth shadows, all on the main
 * looper's handler. While switched on and unlinked, it re-posts itself every 500 ms and hands a
 * built scan record to each active scan whose filters match, and to each older LeScanCallback. A
 * GATT connection is accepted only when the camera is on, not refusing, not already linked and the
 * adapter is enabled; otherwise status 133 is reported after CONNECT_TIMEOUT_MS. Link wraps the
 * phone's callback so that writes are seen. Incoming bytes are buffered until whole 8-byte-header
 * frames can be cut out. Each frame goes to the handler registered for its command, and the token
 * is checked for every command except 1 and 3. Replies and notifications are sent in pieces of MTU
 * minus 3 bytes, and only once the phone has enabled notifications on the client config
 * descriptor.
 */
package standin.camera;

import static org.robolectric.Shadows.shadowOf;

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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * STAND-IN (tests and the start only, never shipped): the wearable camera's BLE side.
 *
 * No camera can be had here, so this plays the camera inside Robolectric's Bluetooth shadows:
 * while switched on it advertises its GATT service to the phone's BLE scans, it accepts the GATT
 * connection (ShadowBluetoothDevice's connection interceptor), and it answers every command frame
 * the phone writes with the reply frame and JSON the SDK reads (BLEClientParser, DeviceManager),
 * from its own state: password, access tokens it issued, recording, settings, storage, battery,
 * name, firmware, Wi-Fi / AP / RTSP. It sends notifications when its state changes.
 *
 * Frames: phone -> camera [0x0C, cmd, 0x01, action (0 get, 1 set), len int32 BE, UTF-8 JSON];
 * reply [0x0D, ok (1/0), 0x01, cmd, action, len int32 BE, JSON with the data under "result"];
 * notification [0x0C, cmd, 0x01, 0x00, len int32 BE, JSON]. A failed reply carries
 * {"result":{"mac":id,"error_code":code}}.
 *
 * Advertising: service UUID SERVICE_UUID and service data under it = [type, id as UTF-8]; type is
 * 0x00 (group peripheral), 0x01 (group central) or 0x02 (no group). The id is the camera's "mac":
 * the pairing reply returns it as result.mac, and it is also the Wi-Fi Direct device name (ssid).
 *
 * Everything runs on the main looper: idle it (ShadowLooper) to let the radio work. See
 * /work/coord/camera.md and README.md for how tests use it.
 */
public class CameraStandIn {

    public static final UUID SERVICE_UUID = UUID.fromString("84d1319c-1111-644c-901a-8f091f25af04");
    public static final UUID WRITE_UUID = UUID.fromString("84d1319c-1112-644c-901a-8f091f25af04");
    public static final UUID NOTIFY_UUID = UUID.fromString("84d1319c-1113-644c-901a-8f091f25af04");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String DEFAULT_ADDRESS = "02:C4:3E:5A:17:C3";
    public static final String DEFAULT_ID = "CAM-5A17C3";

    /** Group modes (ConstantHelper.GROUP_MODE_*). */
    public static final int GROUP_MODE_NONE = -1;
    public static final int GROUP_MODE_CENTRAL = 10;
    public static final int GROUP_MODE_PERIPHERAL = 11;

    /** error_code of failed replies. 2010 is the SDK's own (Error.java); the rest are the stand-in's. */
    public static final int ERROR_PHOTO_AND_RECORD_FAILED_IN_PERIPHERAL_MODE = 2010;
    public static final int ERROR_WRONG_PASSWORD = 1001;
    public static final int ERROR_INVALID_TOKEN = 1002;
    public static final int ERROR_UNSUPPORTED_COMMAND = 1003;
    public static final int ERROR_INVALID_VALUE = 1004;
    public static final int ERROR_NOT_READY = 1005;

    public static final long ADVERTISING_INTERVAL_MS = 500;
    public static final long CONNECT_TIMEOUT_MS = 1000;

    /** Answers one command: returns the "result" object, or throws CommandFailed. */
    public interface CommandHandler {
        JSONObject handle(int action, JSONObject request) throws JSONException, CommandFailed;
    }

    /** Things that happen on the camera, for stand-ins beside it (Wi-Fi Direct, HTTP media). */
    public interface EventListener {
        default void photoTaken(String fileName) {}

        default void recordingChanged(boolean recording, String fileName) {}

        default void wifiChanged(boolean enabled, String ssid) {}

        default void rtspChanged(boolean activate, String name) {}

        default void storageFormatted(int storage) {}

        default void rebooted() {}
    }

    public static class CommandFailed extends Exception {
        public final int mErrorCode;

        public CommandFailed(int errorCode) {
            super("error " + errorCode);
            mErrorCode = errorCode;
        }
    }

    /** The camera's state; fields without a notification can be read and changed directly. */
    public static class State {
        public String mPassword = "0000";
        /** host mac (the phone's "mac" in requests) -> access token issued to it */
        public final Map<String, String> mTokens = new HashMap<>();

        public String mName = "Camera";
        public String mModel = "WC-1";
        public String mSerialNo = "SN0000001";
        public String mVersion = "1.0.3";
        /** epoch seconds */
        public long mReleaseDate = 1700000000L;

        public int mBatteryLevel = 80;
        public boolean mBatteryCharging = false;
        public int mTemperature = 36;
        public int mVolumeLevel = 5;
        public int mVolumeMin = 0;
        public int mVolumeMax = 10;

        /** MB */
        public int mInternalUsed = 1200;
        public int mInternalTotal = 32000;
        public boolean mSdCardMounted = true;
        public int mExternalUsed = 500;
        public int mExternalTotal = 64000;

        public boolean mRecording;
        public boolean mWifiEnabled;
        /** Wi-Fi Direct device name the phone connects to */
        public String mWifiSsid;
        public int mWifiDelay;
        public boolean mRtspActive;
        public String mRtspName = "live";

        /** null until an access point is set */
        public String mApSsid;
        public String mApPassword;
        public String mApPreferIp = "";
        public String mApGateway = "";
        public String mApDns = "";

        public long mTime;
        public String mTimeZone;
        public double mLatitude;
        public double mLongitude;
        public boolean mEventActivate;
        /** version made ready by a firmware upload; applied by FIRMWARE_UPDATE */
        public String mUploadedFirmwareVersion;

        public final JSONObject mCameraSettings = json("{\"width\":1920,\"height\":1080,\"fps\":30,"
                + "\"skipMeteringFrames\":false,\"overwrite\":true,\"osd\":true,\"eis\":false,\"flip\":0,"
                + "\"flat\":false,\"night\":false,\"qPlus\":false}");
        public final JSONObject mRecordSettings = json("{\"codec\":0,\"fps\":30,\"iFrameInterval\":1,"
                + "\"width\":1920,\"height\":1080,\"bitValue\":8,\"bitMode\":0}");
        public final JSONObject mRecordETCSettings = json("{\"duration\":60,\"delay\":0,\"notifySound\":true,"
                + "\"booted\":false,\"video\":true,\"audio\":true}");
        public final JSONObject mPhotoSettings = json("{\"w\":1920,\"h\":1080,\"delay\":0}");
        public final JSONObject mLanguage = json("{\"language\":\"en\"}");
        public final JSONObject mCountryCode = json("{\"code\":\"KR\"}");
        public final JSONObject mDangerAlert = json("{\"enable\":false}");
        public final JSONObject mGroup = json("{\"channel\":\"\",\"mode\":" + GROUP_MODE_NONE + "}");
        public final JSONObject mPersist = new JSONObject();
    }

    private final Context mContext;
    private final String mAddress;
    private final String mId;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, CommandHandler> mCommands = new HashMap<>();
    private EventListener mEventListener = new EventListener() {};

    public final State mState = new State();

    private boolean mIsOn;
    private boolean mRefuseConnections;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhoneCallback;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private boolean mNotifying;
    private int mMtu = 23;
    private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();

    public CameraStandIn(Context context) {
        this(context, DEFAULT_ADDRESS, DEFAULT_ID);
    }

    public CameraStandIn(Context context, String address, String id) {
        mContext = context.getApplicationContext();
        mAddress = address;
        mId = id;
        mState.mWifiSsid = id;
        mDevice = adapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(mState.mName);
        shadowOf(mDevice).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        addCommands();
    }

    //region radio ------------------------------------------------------------------------------

    /** Powers the camera on near the phone: it advertises and accepts a connection. */
    public void switchOn() {
        if (!mIsOn) {
            mIsOn = true;
            mHandler.post(mAdvertising);
        }
    }

    /** Powers the camera off (or takes it out of range): the link drops, advertising stops. */
    public void switchOff() {
        mIsOn = false;
        mHandler.removeCallbacks(mAdvertising);
        dropLink();
    }

    /** The link is lost (interference, range) while the camera stays on and advertises again. */
    public void dropLink() {
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mAddress);
        }
        linkClosed();
    }

    /** While set, connection attempts time out (status 133) as with a camera that is busy. */
    public void setRefuseConnections(boolean refuse) {
        mRefuseConnections = refuse;
    }

    /**
     * Switches the phone's Bluetooth adapter and broadcasts ACTION_STATE_CHANGED like the system;
     * a phone with Bluetooth on has Bluetooth LE (FEATURE_BLUETOOTH_LE), as every phone this app
     * runs on.
     */
    public void setPhoneBluetooth(boolean on) {
        int previous = adapter().getState();
        shadowOf(adapter()).setEnabled(on);
        if (on) {
            shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        }
        if (!on) {
            dropLink();
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        mContext.sendBroadcast(intent);
    }

    public boolean isOn() {
        return mIsOn;
    }

    public boolean isLinked() {
        return mGatt != null;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getAddress() {
        return mAddress;
    }

    /** The camera's id: advertised, returned as "mac" by pairing, and its Wi-Fi Direct name. */
    public String getId() {
        return mId;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /** Adds or replaces the answer to a command code (ConstantHelper's codes). */
    public void putCommand(int cmd, CommandHandler handler) {
        mCommands.put(cmd, handler);
    }

    private final Runnable mAdvertising = new Runnable() {
        @Override
        public void run() {
            if (!mIsOn) {
                return;
            }
            if (mGatt == null && adapter().isEnabled()) {
                BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
                if (scanner != null) {
                    ScanResult result = new ScanResult(mDevice, scanRecord(), -55, SystemClock.elapsedRealtimeNanos());
                    for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                        ScanCallback callback = scan.scanCallback();
                        if (callback != null && matches(scan, result)) {
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    }
                }
                // BluetoothAdapter.startLeScan (the older API) gets the raw record.
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
                    callback.onLeScan(mDevice, -55, scanRecord().getBytes());
                }
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Advertising data and scan response: flags, the service UUID, service data [type, id]. */
    private ScanRecord scanRecord() {
        byte[] uuid = uuidBytes(SERVICE_UUID);
        byte[] id = mId.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(3 + 2 + uuid.length + 2 + uuid.length + 1 + id.length);
        buffer.put(new byte[] {2, 0x01, 0x06});
        buffer.put((byte) (1 + uuid.length)).put((byte) 0x07).put(uuid);
        buffer.put((byte) (1 + uuid.length + 1 + id.length)).put((byte) 0x21).put(uuid).put(scanType()).put(id);
        return ScanRecord.parseFromBytes(buffer.array());
    }

    private byte scanType() {
        int mode = mState.mGroup.optInt("mode", GROUP_MODE_NONE);
        if (mode == GROUP_MODE_PERIPHERAL) {
            return 0x00;
        } else if (mode == GROUP_MODE_CENTRAL) {
            return 0x01;
        }
        return 0x02;
    }

    private static byte[] uuidBytes(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return buffer.array();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback phoneCallback = shadowGatt.getGattCallback();

        if (!mIsOn || mRefuseConnections || mGatt != null || !adapter().isEnabled()) {
            // No answer from the camera: the phone's stack gives up with status 133.
            mHandler.postDelayed(() -> {
                if (!shadowGatt.isClosed()) {
                    phoneCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, CONNECT_TIMEOUT_MS);
            return;
        }

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);

        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(gatt, phoneCallback));

        mGatt = gatt;
        mPhoneCallback = phoneCallback;
        mNotifyCharacteristic = notify;
        mNotifying = false;
        mMtu = 23;
        mIncoming.reset();

        mHandler.post(() -> {
            if (mGatt == gatt && !shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(mAddress);
            }
        });
    }

    private void linkClosed() {
        mGatt = null;
        mPhoneCallback = null;
        mNotifyCharacteristic = null;
        mNotifying = false;
        mIncoming.reset();
    }

    /** Sits between the phone's gatt and its callback: sees what the phone writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt mLinkGatt;
        private final BluetoothGattCallback mPhone;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
            mLinkGatt = gatt;
            mPhone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && mGatt == mLinkGatt) {
                linkClosed();
            }
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mMtu = Math.min(mtu, 517);
            mPhone.onMtuChanged(gatt, mMtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
            if (WRITE_UUID.equals(characteristic.getUuid()) && value != null) {
                mHandler.post(() -> received(mLinkGatt, value));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mPhone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            mPhone.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mPhone.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    //endregion

    //region frames -----------------------------------------------------------------------------

    private void received(BluetoothGatt gatt, byte[] bytes) {
        if (gatt != mGatt) {
            return;
        }
        mIncoming.write(bytes, 0, bytes.length);

        byte[] buffer = mIncoming.toByteArray();
        while (buffer.length >= 8) {
            int length = ByteBuffer.wrap(buffer, 4, 4).getInt();
            if (buffer[0] != 0x0C || length < 0) {
                buffer = new byte[0];
                break;
            }
            if (buffer.length < 8 + length) {
                break;
            }
            answer(buffer[1], buffer[3], new String(buffer, 8, length, StandardCharsets.UTF_8));
            buffer = Arrays.copyOfRange(buffer, 8 + length, buffer.length);
        }
        mIncoming.reset();
        mIncoming.write(buffer, 0, buffer.length);
    }

    private void answer(byte cmd, byte action, String body) {
        JSONObject result;
        boolean ok;
        try {
            JSONObject request = new JSONObject(body);
            CommandHandler handler = mCommands.get((int) cmd);
            if (handler == null) {
                throw new CommandFailed(ERROR_UNSUPPORTED_COMMAND);
            }
            if (cmd != 1 && cmd != 3) {
                checkToken(request);
            }
            result = handler.handle(action, request);
            ok = true;
        } catch (CommandFailed e) {
            result = failure(e.mErrorCode);
            ok = false;
        } catch (JSONException | RuntimeException e) {
            result = failure(ERROR_INVALID_VALUE);
            ok = false;
        }

        byte[] json = wrap(result).toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(9 + json.length);
        frame.put((byte) 0x0D).put((byte) (ok ? 1 : 0)).put((byte) 1).put(cmd).put(action).putInt(json.length).put(json);
        send(frame.array());
    }

    /** Sends a notification frame [0x0C, cmd, 1, 0, len, json] to the linked phone. */
    public void notifyPhone(int cmd, JSONObject json) {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length);
        frame.put((byte) 0x0C).put((byte) cmd).put((byte) 1).put((byte) 0).putInt(body.length).put(body);
        send(frame.array());
    }

    /** Notifications go out in MTU - 3 sized pieces once the phone enabled them. */
    private void send(byte[] frame) {
        if (mGatt == null || !mNotifying) {
            return;
        }
        BluetoothGatt gatt = mGatt;
        BluetoothGattCallback phone = mPhoneCallback;
        BluetoothGattCharacteristic notify = mNotifyCharacteristic;
        int size = mMtu - 3;
        // The phone may close the link while it reads a piece; the rest is then lost.
        for (int offset = 0; offset < frame.length && mGatt == gatt; offset += size) {
            byte[] part = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + size));
            notify.setValue(part);
            phone.onCharacteristicChanged(gatt, notify, part);
        }
    }

    private JSONObject failure(int errorCode) {
        JSONObject result = new JSONObject();
        try {
            result.put("mac", mId);
            result.put("error_code", errorCode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private static JSONObject wrap(JSONObject result) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    private void checkToken(JSONObject request) throws CommandFailed {
        String token = mState.mTokens.get(request.optString("mac"));
        if (token == null || !token.equals(request.optString("accessToken"))) {
            throw new CommandFailed(ERROR_INVALID_TOKEN);
        }
    }

    //endregion

    //region commands ---------------------------------------------------------------------------

    private void addCommands() {
        // 1 pair by password -> {mac, accessToken}
        putCommand(1, (action, request) -> {
            if (!mState.mPassword.equals(request.optString("password", null))) {
                throw new CommandFailed(ERROR_WRONG_PASSWORD);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            mState.mTokens.put(request.getString("mac"), token);
            return new JSONObject().put("mac", mId).put("accessToken", token);
        });
        // 3 check token {mac, validateToken} -> {mac}
        putCommand(3, (action, request) -> {
            String token = mState.mTokens.get(request.optString("mac"));
            if (token == null || !token.equals(request.optString("validateToken"))) {
                throw new CommandFailed(ERROR_INVALID_TOKEN);
            }
            return new JSONObject().put("mac", mId);
        });
        putCommand(4, (action, request) -> deviceStatus());
        putCommand(5, (action, request) -> new JSONObject().put("name", mState.mName).put("model", mState.mModel)
                .put("serialNo", mState.mSerialNo).put("releaseDate", String.valueOf(mState.mReleaseDate))
                .put("version", mState.mVersion));
        putCommand(6, (action, request) -> battery());
        putCommand(7, (action, request) -> later(this::switchOff));
        putCommand(8, (action, request) -> later(this::reboot));
        putCommand(9, (action, request) -> {
            mState.mTime = Long.parseLong(request.getString("date"));
            mState.mTimeZone = request.optString("timezone", mState.mTimeZone);
            return new JSONObject().put("date", mState.mTime).put("timezone", mState.mTimeZone);
        });
        putCommand(10, settings(mState.mLanguage));
        putCommand(11, (action, request) -> {
            if (action == 1) {
                boolean activate = parseBoolean(request.getString("activate"));
                if (activate != mState.mRecording) {
                    checkNotPeripheral();
                    setRecording(activate);
                }
            }
            return new JSONObject().put("activate", mState.mRecording);
        });
        putCommand(12, (action, request) -> {
            checkNotPeripheral();
            String fileName = "IMG_" + stamp() + ".jpg";
            mState.mInternalUsed = Math.min(mState.mInternalTotal, mState.mInternalUsed + 3);
            mEventListener.photoTaken(fileName);
            return new JSONObject().put("fileName", fileName);
        });
        putCommand(13, settings(mState.mRecordSettings));
        putCommand(14, (action, request) -> {
            if (action == 1) {
                set(mState.mPhotoSettings, request);
            }
            return new JSONObject().put("resolution", new JSONObject().put("w", mState.mPhotoSettings.getInt("w"))
                    .put("h", mState.mPhotoSettings.getInt("h"))).put("delay", mState.mPhotoSettings.getLong("delay"));
        });
        putCommand(15, settings(mState.mCameraSettings));
        putCommand(16, (action, request) -> {
            int storage = Integer.parseInt(request.getString("storage"));
            if (storage == 0) {
                mState.mInternalUsed = 0;
            } else if (storage == 1 && mState.mSdCardMounted) {
                mState.mExternalUsed = 0;
                // the formatted card is mounted again and announced (SDCARD_MOUNT), as the app waits for
                mHandler.post(() -> notifyPhone(100, json("{\"mounted\":true}")));
            } else {
                throw new CommandFailed(ERROR_INVALID_VALUE);
            }
            mEventListener.storageFormatted(storage);
            return new JSONObject().put("storage", storage);
        });
        putCommand(17, (action, request) -> {
            if (action == 1) {
                setWifiEnabled(parseBoolean(request.getString("enable")));
            }
            return wifiStatus();
        });
        putCommand(18, (action, request) -> {
            mState.mWifiDelay = Integer.parseInt(request.optString("delay", "0"));
            setWifiEnabled(parseBoolean(request.getString("enable")));
            return wifiStatus();
        });
        putCommand(21, (action, request) -> {
            mState.mGroup.put("mode", GROUP_MODE_NONE);
            return new JSONObject(mState.mGroup.toString());
        });
        putCommand(22, settings(mState.mRecordETCSettings));
        putCommand(23, settings(mState.mCountryCode));
        putCommand(24, (action, request) -> {
            if (action == 1) {
                mState.mApSsid = request.getString("ssid");
                mState.mApPassword = request.optString("password", "");
                mState.mApPreferIp = request.optString("preferIp", "");
                mState.mApGateway = request.optString("gateway", "");
                mState.mApDns = request.optString("dns", "");
            } else if (mState.mApSsid == null) {
                throw new CommandFailed(ERROR_NOT_READY);
            }
            return new JSONObject().put("ssid", mState.mApSsid).put("preferIp", mState.mApPreferIp)
                    .put("gateway", mState.mApGateway).put("dns", mState.mApDns);
        });
        putCommand(25, (action, request) -> {
            if (mState.mApSsid == null || !mState.mApSsid.equals(request.optString("ssid"))) {
                throw new CommandFailed(ERROR_INVALID_VALUE);
            }
            mState.mApSsid = null;
            mState.mApPassword = null;
            return new JSONObject().put("ssid", request.getString("ssid"));
        });
        putCommand(26, (action, request) -> {
            if (action == 1) {
                boolean activate = parseBoolean(request.getString("activate"));
                if (activate && !mState.mWifiEnabled) {
                    throw new CommandFailed(ERROR_NOT_READY);
                }
                if (activate != mState.mRtspActive) {
                    mState.mRtspActive = activate;
                    mEventListener.rtspChanged(activate, mState.mRtspName);
                }
            }
            return new JSONObject().put("activate", mState.mRtspActive).put("name", mState.mRtspName);
        });
        putCommand(27, settings(mState.mDangerAlert));
        putCommand(30, (action, request) -> {
            mState.mLatitude = Double.parseDouble(request.getString("lat"));
            mState.mLongitude = Double.parseDouble(request.getString("lon"));
            return new JSONObject().put("lat", mState.mLatitude).put("lon", mState.mLongitude);
        });
        putCommand(31, (action, request) -> {
            mState.mGroup.put("mode", GROUP_MODE_NONE);
            return new JSONObject(mState.mGroup.toString());
        });
        putCommand(32, (action, request) -> {
            String name = request.getString("name");
            if (name.trim().isEmpty()) {
                throw new CommandFailed(ERROR_INVALID_VALUE);
            }
            mState.mName = name;
            shadowOf(mDevice).setName(name);
            return new JSONObject().put("name", name);
        });
        putCommand(33, (action, request) -> {
            String password = request.getString("password");
            if (password.isEmpty()) {
                throw new CommandFailed(ERROR_INVALID_VALUE);
            }
            mState.mPassword = password;
            return new JSONObject();
        });
        putCommand(34, (action, request) -> {
            if (action == 1) {
                int mode = Integer.parseInt(request.getString("mode"));
                if (mode != GROUP_MODE_NONE && mode != GROUP_MODE_CENTRAL && mode != GROUP_MODE_PERIPHERAL) {
                    throw new CommandFailed(ERROR_INVALID_VALUE);
                }
                mState.mGroup.put("channel", request.optString("channel", "")).put("mode", mode);
            }
            return new JSONObject(mState.mGroup.toString());
        });
        putCommand(35, (action, request) -> {
            if (action == 1) {
                int volume = Integer.parseInt(request.getString("volume"));
                if (volume < mState.mVolumeMin || volume > mState.mVolumeMax) {
                    throw new CommandFailed(ERROR_INVALID_VALUE);
                }
                mState.mVolumeLevel = volume;
            }
            return volume();
        });
        putCommand(37, (action, request) -> {
            mState.mEventActivate = parseBoolean(request.getString("activate"));
            return new JSONObject().put("activate", mState.mEventActivate);
        });
        putCommand(38, (action, request) -> {
            int type = Integer.parseInt(request.getString("type"));
            if (type == 11) {
                State defaults = new State();
                mState.mPassword = defaults.mPassword;
                mState.mName = defaults.mName;
                copy(defaults.mCameraSettings, mState.mCameraSettings);
                copy(defaults.mRecordSettings, mState.mRecordSettings);
                copy(defaults.mRecordETCSettings, mState.mRecordETCSettings);
                copy(defaults.mPhotoSettings, mState.mPhotoSettings);
                copy(defaults.mGroup, mState.mGroup);
                mState.mApSsid = null;
                mState.mTokens.clear();
            } else if (type != 10) {
                throw new CommandFailed(ERROR_INVALID_VALUE);
            }
            return later(this::reboot);
        });
        putCommand(39, (action, request) -> {
            if (mState.mUploadedFirmwareVersion == null) {
                throw new CommandFailed(ERROR_NOT_READY);
            }
            mState.mVersion = mState.mUploadedFirmwareVersion;
            mState.mReleaseDate = System.currentTimeMillis() / 1000;
            mState.mUploadedFirmwareVersion = null;
            return later(this::reboot).put("version", mState.mVersion);
        });
        putCommand(40, (action, request) -> {
            String key = request.getString("key");
            if (action == 1) {
                mState.mPersist.put(key, request.getString("value"));
            }
            return new JSONObject().put("key", key).put("value", mState.mPersist.optString(key, ""));
        });
        putCommand(42, (action, request) -> later(this::switchOff));
    }

    /** A plain get/set command: set takes the keys the state already has, typed like them. */
    private CommandHandler settings(JSONObject values) {
        return (action, request) -> {
            if (action == 1) {
                set(values, request);
            }
            return new JSONObject(values.toString());
        };
    }

    private static void set(JSONObject values, JSONObject request) throws JSONException {
        JSONObject typed = new JSONObject(values.toString());
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!request.has(key)) {
                continue;
            }
            Object current = values.get(key);
            String text = request.getString(key);
            if (current instanceof Boolean) {
                typed.put(key, parseBoolean(text));
            } else if (current instanceof Integer) {
                typed.put(key, Integer.parseInt(text));
            } else if (current instanceof Long) {
                typed.put(key, Long.parseLong(text));
            } else {
                typed.put(key, text);
            }
        }
        copy(typed, values);
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private static boolean parseBoolean(String text) {
        if ("true".equalsIgnoreCase(text)) {
            return true;
        } else if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }

    private void checkNotPeripheral() throws CommandFailed {
        if (mState.mGroup.optInt("mode", GROUP_MODE_NONE) == GROUP_MODE_PERIPHERAL) {
            throw new CommandFailed(ERROR_PHOTO_AND_RECORD_FAILED_IN_PERIPHERAL_MODE);
        }
    }

    /** Runs after the reply went out (reboot, power off). */
    private JSONObject later(Runnable runnable) {
        mHandler.post(runnable);
        return new JSONObject();
    }

    private JSONObject deviceStatus() throws JSONException {
        JSONObject storage = new JSONObject().put("internal",
                new JSONObject().put("used", mState.mInternalUsed).put("total", mState.mInternalTotal));
        if (mState.mSdCardMounted) {
            storage.put("external", new JSONObject().put("used", mState.mExternalUsed).put("total", mState.mExternalTotal));
        }
        return new JSONObject().put("storage", storage).put("battery", battery()).put("volume", volume())
                .put("temper", mState.mTemperature);
    }

    private JSONObject battery() throws JSONException {
        return new JSONObject().put("level", mState.mBatteryLevel).put("charging", mState.mBatteryCharging)
                .put("temper", mState.mTemperature);
    }

    private JSONObject volume() throws JSONException {
        return new JSONObject().put("level", mState.mVolumeLevel).put("min", mState.mVolumeMin).put("max", mState.mVolumeMax);
    }

    private JSONObject wifiStatus() throws JSONException {
        JSONObject json = new JSONObject().put("enabled", mState.mWifiEnabled);
        if (mState.mWifiEnabled) {
            json.put("ssid", mState.mWifiSsid);
        }
        return json;
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    //endregion

    //region state changes that the camera announces -------------------------------------------

    /** Starts or stops recording (as the camera's button does) and notifies RECORD_STATE (11). */
    public void setRecording(boolean recording) {
        if (mState.mRecording == recording) {
            return;
        }
        mState.mRecording = recording;
        String fileName = recording ? null : "REC_" + stamp() + ".mp4";
        if (!recording) {
            mState.mInternalUsed = Math.min(mState.mInternalTotal, mState.mInternalUsed + 50);
        }
        mEventListener.recordingChanged(recording, fileName);
        notifyPhone(11, json("{\"activate\":" + recording + "}"));
    }

    /** Turns the camera's Wi-Fi (Direct group) on or off and notifies WIFI_STATUS (17). */
    public void setWifiEnabled(boolean enabled) throws JSONException {
        if (mState.mWifiEnabled == enabled) {
            return;
        }
        mState.mWifiEnabled = enabled;
        if (!enabled && mState.mRtspActive) {
            mState.mRtspActive = false;
            mEventListener.rtspChanged(false, mState.mRtspName);
        }
        mEventListener.wifiChanged(enabled, mState.mWifiSsid);
        notifyPhone(17, wifiStatus());
    }

    /** Inserts or removes the SD card and notifies SDCARD_MOUNT (100). */
    public void setSdCardMounted(boolean mounted) throws JSONException {
        mState.mSdCardMounted = mounted;
        notifyPhone(100, new JSONObject().put("mounted", mounted));
    }

    /** The camera's SOS button: notifies SOS (102). */
    public void pressSos() throws JSONException {
        notifyPhone(102, new JSONObject().put("mac", mId).put("lat", mState.mLatitude).put("lon", mState.mLongitude));
    }

    /** Restarts: the link drops, recording, Wi-Fi and RTSP stop, and it advertises again. */
    public void reboot() {
        boolean wasOn = mIsOn;
        switchOff();
        mState.mRecording = false;
        mState.mWifiEnabled = false;
        mState.mRtspActive = false;
        mEventListener.rebooted();
        if (wasOn) {
            switchOn();
        }
    }

    //endregion

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
