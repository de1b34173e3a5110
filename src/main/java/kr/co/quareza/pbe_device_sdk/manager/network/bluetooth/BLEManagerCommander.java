/*
 * Builds binary command frames for a device reached over Bluetooth, tracks one pending reply
 * callback per command and action, and routes replies back to callers. Each request method turns
 * its arguments into a JSON payload that carries the host MAC and access token, wraps it in an
 * 8-byte header through makeCommand, stores the callback under makeCallbackKey, and hands the
 * frame to request(), which does nothing until a subclass overrides it. Replies enter through
 * responseCommand: if a callback entry exists for the key, doWithResponse first updates the shared
 * DeviceManager, then the callback is removed and run on the main thread. The two pairing builders
 * only return a frame and leave sending to their caller.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.ConstantHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.DeviceManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.CameraSetItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.RecordETCSetItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.RecordSetItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be extended: the base versions of request(), getMacAddress() and getAccessToken() do
 * nothing or return null, so frames are never written and the auth fields stay out of every
 * payload until a subclass overrides them. The constructor is protected, so instances come from
 * subclasses or from code in the same package.
 */
public class BLEManagerCommander {

    private static final String TAG = "BLEManagerCommander";

    /**
     * Keyed by makeCallbackKey(command, action), so only one callback can wait per command and
     * action pair. Sending the same request again before the reply replaces the earlier callback,
     * and only the newest one is called. The map is written on the calling thread and read and
     * cleared on the main thread, so it is synchronized.
     */
    private final Map<String, CommandCallback> mCallbackStore = Collections.synchronizedMap(new HashMap<>());

    /**
     * The header is one byte each for type, command, characteristic and action, then a 4-byte
     * big-endian payload length, so a frame is always its payload length plus 8.
     */
    private static final int COMMAND_HEADER_SIZE = 8; // type + command + characteristic + action + length = 8 byte
    public static final int RESET_TYPE_DEVICE = 10;
    public static final int RESET_TYPE_FACTORY = 11;

    /**
     * Bound to the main looper, so every CommandCallback runs on the main thread, whichever thread
     * delivered the reply to responseCommand.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * One DeviceManager per commander instance; doWithResponse writes device state into it before
     * the matching callback runs.
     */
    protected final DeviceManager mDeviceManager = new DeviceManager();

    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    //region [PLATFORM] ---------------[OVERRIDE]- - - - - - -
    /**
     * 구축된 Command 를 실제로 전송하기 위해서 사용 된다.
     * 하위 클래스에서 이 함수를 재정의 하여 실제 Write 하는 처리를 진행하게 된다.
     *
     * @param requestData Command로 구축한 Byte[]
     */
    protected void request(byte[] requestData) {}

    /**
     * Host 의 MAC_ADDRESS 주소를 전달해야 한다.
     *
     * @return macAddr
     */
    public String getMacAddress() { return null; }

    /**
     * Host 의 Auth Access Token 을 전달하여야 한다.
     *
     * @return accessToken
     */
    public String getAccessToken() { return null; }

    //endregion [PLATFORM] ---------------[OVERRIDE]- - - - - - -
    protected BLEManagerCommander(Context context) {
    }
    //region [PAIRING] ---------------[]- - - - - - -

    /**
     * 인증을 위한 MAC_ADDRESS + hostToken 을 담은 Command 를 구축한다.
     *
     * - CommandKey 값은 CHECK_VALIDATE_TOKEN 의 Reverse Command 를 사용한다.
     *
     * @return Command
     */
    public byte[] requestAuth(String hostToken) throws Exception {
        // Only logs the command byte that will be used; the frame itself is built below.
        Log.e(TAG, "request auth / " + ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.CHECK_VALIDATE_TOKEN));

        // Only the token is checked. A null MAC from getMacAddress() is not rejected;
        // JSONObject.put with a null value removes the key, so the "mac" field is simply absent.
        if (hostToken == null) {
            throw new Exception("host token is empty!");
        }

        // MAKE AUTH DATA
        final byte[] msgData = makeJSONToByte(makeJSONObject(new String[][]{
                {"mac", getMacAddress()},
                {"validateToken", hostToken},
        }));
        // Sized for the 8-byte header plus the JSON bytes; for a 40-byte payload the frame is 48
        // bytes.
        final byte[] result = new byte[msgData.length + COMMAND_HEADER_SIZE];

        // The same fixed type and characteristic bytes that makeCommand writes, so auth frames
        // share the normal header layout.
        result[0] = 12;
        result[1] = ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.CHECK_VALIDATE_TOKEN);
        result[2] = 1;
        // The action byte is written as a literal 0 here, not taken from ConstantHelper as in
        // makeCommand.
        result[3] = 0;

        // Fills bytes 4 to 7 with the payload length; this must come before the payload copy is
        // read by the receiver, and it never overlaps the copy, which starts at index 8.
        integerToByteArray(msgData.length, result);
        // Payload starts right after the header; no callback is registered and request() is not
        // called, so the caller decides how and when to write this frame.
        System.arraycopy(msgData, 0, result, COMMAND_HEADER_SIZE, msgData.length);

        return result;
    }

    /**
     * MAC_ADDRESS + password 를 담은 페어링 Command 를 구축한다.
     *
     * - CommandKey 값은 MAKE_PAIRED_BY_PASSWORD 의 Reverse Command 를 사용한다.
     */
    protected byte[] requestPairingByPassword(String macAddress, String password) {
        // Unlike requestAuth, neither argument is checked for null; a null mac or password is just
        // left out of the JSON by JSONObject.put.
        Log.e(TAG, "request pairing by password");

        // MAKE AUTH DATA
        final byte[] msgData = makeJSONToByte(makeJSONObject(new String[][]{
                {"mac", macAddress},
                {"password", password},
        }));
        // Same frame layout as requestAuth: 8 header bytes followed by the JSON payload.
        final byte[] result = new byte[msgData.length + COMMAND_HEADER_SIZE];

        result[0] = 12;
        result[1] = ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.MAKE_PAIRED_BY_PASSWORD);
        result[2] = 1;
        // Action byte 0, the same literal requestAuth uses.
        result[3] = 0;

        integerToByteArray(msgData.length, result);
        System.arraycopy(msgData, 0, result, COMMAND_HEADER_SIZE, msgData.length);

        return result;
    }



    //endregion [PAIRING] ---------------[]- - - - - - -

    //region [Request]------------------------

    // REBOOT
    public void requestReboot() {
        // The payload holds only the MAC and access token.
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.REBOOT), ConstantHelper.SET, data);
        // The key is computed just for the log; reboot registers no callback, so responseCommand
        // drops its reply unless another entry with the same key is still waiting.
        Log.e(TAG, "request reboot - " + makeCallbackKey(cmd[1], ConstantHelper.SET));
        // Delegates the write to the subclass; in the base class this call has no effect.
        request(cmd);
    }

    // Take a photo
    public void requestTakeAPhoto(final CommandCallback callback) {
        // Same frame and key as commandTakeAPhoto, so a pending callback from either method is
        // replaced by the newer call of either.
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.TAKE_A_PHOTO), ConstantHelper.SET, data);
        // The key uses cmd[1], the reverse command byte that was written into the frame, because
        // responseCommand rebuilds the key from the command byte of the reply.
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Check WIFI SETTING > STATUS
    public void commandGetWifiStatus(final CommandCallback callback) {
        // GET and SET for the same command use different action bytes, so their keys differ and a
        // status query and a status change can wait at the same time.
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_STATUS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    /**
     * Set WIFI STATUS
     *
     * @param enable   true: 켜기, false: 끄기
     * @param callback 응답 Callback
     */
    public void commandSetWifiStatus(boolean enable, final CommandCallback callback) {
        // Every argument is sent as a JSON string, so the payload holds "enable":"true" rather
        // than a JSON boolean.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"enable", String.valueOf(enable)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_STATUS), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    /**
     * Set WIFI STATUS
     *
     * @param enable true: 켜기, false: 끄기
     * @param delay  WIFI 가 On 된 후 설정된 시간만큼 ping 요청의 응답이 없을 경우 OFF 시간
     */
    public void commandSetWifiStatusAsDelay(boolean enable, int delay) {
        // Passes a null callback, so the three-argument overload registers nothing.
        commandSetWifiStatusAsDelay(enable, delay, null);
    }

    /**
     * Set WIFI STATUS
     *
     * @param enable   true: 켜기, false: 끄기
     * @param delay    WIFI 가 On 된 후 설정된 시간만큼 ping 요청의 응답이 없을 경우 OFF 시간
     * @param callback (Nullable) 응답 Callback
     */
    public void commandSetWifiStatusAsDelay(boolean enable, int delay, final CommandCallback callback) {
        // The delay is also sent as text; a delay of 30 is sent as "30".
        byte[] data = makeJSONByteWithAuth(new String[][]{{"enable", String.valueOf(enable)}, {"delay", String.valueOf(delay)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_STATUS_TIMEOUT), ConstantHelper.SET, data);
        // With a null callback no entry is stored, so a reply for this key reaches a callback only
        // if an earlier call with a callback still has its entry waiting.
        if (callback != null) mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Check DEVICE SETTING > Status.
    public void commandGetDeviceStatus(final CommandCallback callback) {
        // The reply to this GET makes doWithResponse call initDeviceStatus, but only when a
        // callback entry exists for this key.
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.DEVICE_STATUS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Check DEVICE SETTING > Software.
    public void commandGetDeviceSoftware(final CommandCallback callback) {
        // A successful reply is stored through initSoftwareInfo before the callback runs.
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.SOFTWARE_STATUS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Check DEVICE SETTING > Battery.
    public void commandGetBatteryStatus(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.BATTERY_STATUS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Get DEVICE SETTING > Language.
    public void commandGetLanguage(final CommandCallback callback) {
        // A successful GET reply is stored through initLanguage; the SET reply in
        // commandSetLanguage updates nothing in DeviceManager.
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.LANGUAGE), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    /**
     * Set DEVICE SETTING > Language.
     *
     * @param language (request)  string  설정할 언어상태
     */
    public void commandSetLanguage(String language, final CommandCallback callback) {
        // A null language is skipped by makeJSONByteWithAuth, leaving only the auth fields in the
        // payload.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"language", language},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.LANGUAGE), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Set DEVICE SETTING > FormatStorage.
    public void commandSetFormatStorage(int storage, final CommandCallback callback) {
        // The storage index is sent as its decimal text, so 1 becomes "1".
        byte[] data = makeJSONByteWithAuth(new String[][]{{"storage", String.valueOf(storage)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.FORMAT_STORAGE), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Set DEVICE SETTING > InitTime.
    public void commandInitTime(long date, String timezone, final CommandCallback callback) {
        // Both values go out as text; a null timezone is dropped from the payload while the date
        // is always present.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"date", String.valueOf(date)},{"timezone", timezone},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.INIT_TIME), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Take a photo
    public void commandTakeAPhoto(final CommandCallback callback) {
        // Duplicates requestTakeAPhoto byte for byte, including the callback key.
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.TAKE_A_PHOTO), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get RECORD STATE
    public void commandGetRecordState(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        // A successful GET reply updates DeviceManager through initRecordState; the SET reply from
        // commandSetRecordState does not.
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.RECORD_STATE), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set RECORD STATE
    public void commandSetRecordState(boolean activate, final CommandCallback callback) {
        // activate is sent as "true" or "false".
        byte[] data = makeJSONByteWithAuth(new String[][]{{"activate", String.valueOf(activate)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.RECORD_STATE), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get RTSP STATE
    public void commandGetRTSPState(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        // RTSP replies are not handled in doWithResponse, so they reach only the callback.
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.RTSP_STATE), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set RTSP STATE
    public void commandSetRTSPState(boolean activate, final CommandCallback callback) {
        byte[] data = makeJSONByteWithAuth(new String[][]{{"activate", String.valueOf(activate)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.RTSP_STATE), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get RECORD SETTING - RecordSetItem
    public void commandGetRecordSettings(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        // A successful reply to this GET is passed to initRecordSettings.
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.RECORD_SETTINGS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set RECORD SETTING - RecordSetItem
    public void commandSetRecordSettings(RecordSetItem recordSettings, final CommandCallback callback) {
        // Sends the values held at TEMPORARY_POSITION; pairs whose value is null are left out.
        // When the SET reply succeeds, doWithResponse calls appliedTemp on the stored record
        // settings.
        byte[] data = makeJSONByteWithAuth(recordSettings.getValuesAsKeyAndValue(ConstantHelper.TEMPORARY_POSITION));
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.RECORD_SETTINGS), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get CAMERA SETTING - CameraSetItem
    public void commandGetCameraSettings(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        // A successful reply to this GET is passed to initCameraSettings.
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.CAMERA_SETTINGS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set CAMERA SETTING - CameraSetItem
    public void commandSetCameraSettings(CameraSetItem cameraSettings, final CommandCallback callback) {
        // Sends the camera values at TEMPORARY_POSITION; a successful SET reply then calls
        // appliedTemp on DeviceManager's camera settings.
        byte[] data = makeJSONByteWithAuth(cameraSettings.getValuesAsKeyAndValue(ConstantHelper.TEMPORARY_POSITION));
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.CAMERA_SETTINGS), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get RECORD ETC SETTING - RecordETCSetItem
    public void commandGetRecordETCSettings(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        // A successful reply to this GET is passed to initRecordETCSettings.
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.RECORD_ETC_SETTINGS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set RECORD ETC SETTING - RecordETCSetItem
    public void commandSetRecordETCSettings(RecordETCSetItem recordETCSettings, final CommandCallback callback) {
        // Sends the record ETC values at TEMPORARY_POSITION; a successful SET reply calls
        // appliedTemp on the stored record ETC settings.
        byte[] data = makeJSONByteWithAuth(recordETCSettings.getValuesAsKeyAndValue(ConstantHelper.TEMPORARY_POSITION));
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.RECORD_ETC_SETTINGS), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get DANGER ALERT STATE
    public void commandGetDangerAlertState(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        // Danger alert replies go only to the callback; doWithResponse has no case for them.
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.DANGER_ALERT_STATE), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set DANGER ALERT STATE
    public void commandSetDangerAlertState(boolean enable, final CommandCallback callback) {
        byte[] data = makeJSONByteWithAuth(new String[][]{{"enable", String.valueOf(enable)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.DANGER_ALERT_STATE), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get DANGER ALERT SETTING
    public void commandGetDangerAlertSettings(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.DANGER_ALERT_SETTINGS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set DEVICE SETTING - Device Name
    public void commandSetDeviceName(String name, final CommandCallback callback) {
        // A null name is skipped, so the frame then carries only the auth fields.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"name", name},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.DEVICE_NAME), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Set DEVICE SETTING - Change Password
    public void commandSetPassword(String password, final CommandCallback callback) {
        // The new password travels in the same JSON payload as the MAC and access token.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"password", password},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.CHANGE_PASSWORD), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get DEVICE SETTING - Group
    public void commandGetGroupSettings(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.GROUP_SETTINGS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set DEVICE SETTING - Group
    public void commandSetGroupSettings(String channel, int mode, final CommandCallback callback) {
        // Two fields: channel as given (dropped if null) and mode as decimal text.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"channel", channel}, {"mode", String.valueOf(mode)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.GROUP_SETTINGS), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Get Audio Volume
    public void commandGetVolume(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.VOLUME_SETTINGS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // Set Audio Volume
    public void commandSetVolume(int volume, final CommandCallback callback) {
        // The volume is sent as its decimal text, for example 7 becomes "7".
        byte[] data = makeJSONByteWithAuth(new String[][]{{"volume", String.valueOf(volume)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.VOLUME_SETTINGS), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Set Reset Devices
    public void commandSetDeviceReset(int type, final CommandCallback callback) {
        // The reset type is sent as decimal text; for example 10 becomes "10".
        byte[] data = makeJSONByteWithAuth(new String[][]{{"type", String.valueOf(type)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.DEVICE_RESET), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // Set DEVICE SETTING - Firmware Update
    public void commandSetFirmwareUpdate(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.FIRMWARE_UPDATE), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // PERSIST_SETTINGS Get Value
    public void commandGetPersist(final String key, final CommandCallback callback) {
        // A GET that still carries a payload field; the key argument selects the stored value, and
        // a null key leaves only the auth fields.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"key", key},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.PERSIST_SETTINGS), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    // PERSIST_SETTINGS Set Value
    public void commandSetPersist(String key, String value, final CommandCallback callback) {
        // Either field is dropped from the payload when null, while the frame is still sent.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"key", key}, {"value", value}});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.PERSIST_SETTINGS), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    // go to sleep
    public void commandGoToSleep(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        // Sent with action SET and only the auth fields as payload.
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.GO_TO_SLEEP), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    /**
     * Reads the country code; its reply goes only to the callback.
     */
    public void commandGetWifiCountryCode(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_COUNTRY_CODE), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    public void commandSetWifiCountryCode(String countryCode, final CommandCallback callback) {
        // The code travels under the JSON name "code".
        byte[] data = makeJSONByteWithAuth(new String[][]{{"code", countryCode},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_COUNTRY_CODE), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    /**
     * Shares its command with the two connect methods below but uses GET, so it has its own key.
     */
    public void commandGetConnectedAPInfo(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_AP_INFO), ConstantHelper.GET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.GET), callback);
        request(cmd);
    }

    /**
     * Connects with a static address; this and commandSetConnectAPDHCPInfo both use WIFI_AP_INFO
     * with SET, so a pending callback from one is replaced by a call to the other.
     */
    public void commandSetConnectAPStaticInfo(String ssid, String password, String preferIpAddress, String gateWay, String dns, final CommandCallback callback) {
        // Any null argument, such as a missing dns, is dropped from the JSON, so the payload can
        // end up matching the DHCP form.
        byte[] data = makeJSONByteWithAuth(new String[][]{{"ssid", ssid}, {"password", password},{"preferIp", preferIpAddress}, {"gateway", gateWay},{"dns", dns},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_AP_INFO), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    /**
     * Sends only ssid and password under the same command and action as the static form.
     */
    public void commandSetConnectAPDHCPInfo(String ssid, String password, final CommandCallback callback) {
        byte[] data = makeJSONByteWithAuth(new String[][]{{"ssid", ssid}, {"password", password},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_AP_INFO), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    /**
     * Only the ssid to remove is sent besides the auth fields.
     */
    public void commandForgetAP(String ssid, final CommandCallback callback) {
        byte[] data = makeJSONByteWithAuth(new String[][]{{"ssid", ssid},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.WIFI_AP_FORGET), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    /**
     * Coordinates are sent through String.valueOf(double), so 37.5 becomes "37.5" and very small
     * values use exponent form, for example 0.0001 becomes "1.0E-4".
     */
    public void commandSetGPSData(double lat, double lon, final CommandCallback callback) {
        byte[] data = makeJSONByteWithAuth(new String[][]{{"lat", String.valueOf(lat)}, {"lon", String.valueOf(lon)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.GPS_UPDATED), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    /**
     * Carries no arguments besides the auth fields.
     */
    public void commandSetGroupExit(final CommandCallback callback) {
        byte[] data = makeJSONByteOnlyAuth();
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.GROUP_EXIT), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    /**
     * activate is sent as "true" or "false".
     */
    public void commandSetEventActivate(boolean activate, final CommandCallback callback) {
        byte[] data = makeJSONByteWithAuth(new String[][]{{"activate", String.valueOf(activate)},});
        byte[] cmd = makeCommand(ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.EVENT_ACTIVATE), ConstantHelper.SET, data);
        mCallbackStore.put(makeCallbackKey(cmd[1], ConstantHelper.SET), callback);
        request(cmd);
    }

    //endregion [Request]------------------------

    //region [RESPONSE]---------------------------------------------------
    private void doWithResponse(final boolean success, final BluetoothDevice device, final byte commandCode, final byte action,
                                final JSONObject response) {
        // Failed replies leave DeviceManager untouched; only the callback hears about them.
        if (success) {
            // The command byte from the reply is mapped back to a CommandCode to choose which part
            // of DeviceManager to update.
            final ConstantHelper.CommandCode cmdKey = ConstantHelper.getCommandKey(commandCode);
            switch (cmdKey) {
                // Device and software status are stored for any action byte, not only GET.
                case DEVICE_STATUS:
                    getDeviceManager().initDeviceStatus(response);
                    break;

                case SOFTWARE_STATUS:
                    getDeviceManager().initSoftwareInfo(response);
                    break;

                case RECORD_STATE:
                    // Only GET replies carry the state to store; SET replies for this command
                    // update nothing here.
                    if (action == ConstantHelper.GET) getDeviceManager().initRecordState(response);
                    break;

                case CAMERA_SETTINGS:
                    // A GET reply replaces the camera settings from the JSON; a SET reply has no
                    // settings to read, so the temporary values that were sent are taken as
                    // applied.
                    if (action == ConstantHelper.GET) getDeviceManager().initCameraSettings(response);
                    else if (action == ConstantHelper.SET) {
                        // 저장하여 적용이 되면, 임시 Value 를 사용 하여 설정 한다.
                        getDeviceManager().getCameraSettings().appliedTemp();
                    }
                    break;

                case PHOTO_SETTINGS:
                    // Same GET and SET handling as camera settings, applied to the photo settings.
                    if (action == ConstantHelper.GET) getDeviceManager().initPhotoSettings(response);
                    else if (action == ConstantHelper.SET) {
                        // 저장하여 적용이 되면, 임시 Value 를 사용 하여 설정 한다.
                        getDeviceManager().getPhotoSettings().appliedTemp();
                    }
                    break;

                case RECORD_SETTINGS:
                    // Pairs with commandSetRecordSettings, which sent the TEMPORARY_POSITION
                    // values that appliedTemp now takes as applied.
                    if (action == ConstantHelper.GET) getDeviceManager().initRecordSettings(response);
                    else if (action == ConstantHelper.SET) {
                        // 저장하여 적용이 되면, 임시 Value 를 사용 하여 설정 한다.
                        getDeviceManager().getRecordSettings().appliedTemp();
                    }
                    break;

                case RECORD_ETC_SETTINGS:
                    // Pairs with commandSetRecordETCSettings in the same way as record settings.
                    if (action == ConstantHelper.GET) getDeviceManager().initRecordETCSettings(response);
                    else if (action == ConstantHelper.SET) {
                        // 저장하여 적용이 되면, 임시 Value 를 사용 하여 설정 한다.
                        getDeviceManager().getRecordETCSettings().appliedTemp();
                    }
                    break;

                case LANGUAGE:
                    // Commands without a case here, such as WIFI_STATUS, change nothing in
                    // DeviceManager.
                    if (action == ConstantHelper.GET) getDeviceManager().initLanguage(response);
                    break;
            }
        }
    }

    /**
     * Command를 응답 받을 경우, 가장 먼저 수신하여 Callback 에 전송 하기 전에, 데이터를 처리 해 준다.
     * 이후 등록된 Callback 을 Main Thread 에서 호출 한다.
     *
     * @param success  응답 성공 여부
     * @param device   응답된 Device 정보
     * @param command  응답 Command
     * @param action   Characteristic 응답 Type
     * @param response 응답된 Data
     * @throws JSONException
     */
    protected void responseCommand(final boolean success, final BluetoothDevice device, final byte command, final byte action, final JSONObject response)
            throws JSONException {
        // Callback key 를 사용하여 등록된 Callback 에 응답을 전달한다.
        final String key = makeCallbackKey(command, action);
        // The key has the same "command-action" form as at registration, so a reply matches only
        // if both of its bytes equal those of the frame that was sent.
        Log.e(TAG, "response command - " + key);

        // Replies with no registered entry are ignored entirely, so DeviceManager is updated only
        // for requests that stored an entry, including entries whose callback is null.
        if (mCallbackStore.containsKey(key)) {
            // Runs on the thread that delivered the reply and before the post, so the callback on
            // the main thread already sees the updated DeviceManager.
            doWithResponse(success, device, command, action, response);
            // The entry stays in the map until this runnable runs, so a second reply with the same
            // key that arrives before then also passes the containsKey check and updates
            // DeviceManager again.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The callback is looked up when the post runs, not when the reply
                        // arrives. A request re-registered in between receives this reply.
                        // The entry is removed before the delivery, so a second reply with the
                        // same key is ignored, and a request the callback sends again keeps its
                        // own new entry.
                        CommandCallback callback = mCallbackStore.remove(key);
                        // Most request methods store the callback without a null check, so remove
                        // can return null; in that case nothing is called, though DeviceManager
                        // was still updated.
                        if (callback != null) callback.completedCommandResponse(success, response, device);
                    } catch (JSONException e) {
                        // A JSONException thrown by the callback is only printed.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //endregion [RESPONSE]---------------------------------------------------

    //region [COMMAND_SUPPORT]--------------------------------------------------

    private void integerToByteArray(final int length, final byte[] command) {
        // Big-endian: the most significant byte goes first. A length of 300 (0x0000012C) is
        // written as 0, 0, 1, 44.
        command[4] = (byte) (length >> 24);
        command[5] = (byte) (length >> 16);
        command[6] = (byte) (length >> 8);
        command[7] = (byte) length;
    }

    /**
     * 정상 적으로 Byte[]로 Command 를 구축해 준다.
     *
     * @param command 명령 코드 값 (ConstantHelper.CommandCode)
     * @param action  명령 동작 코드 값 (0: 조회, 1: 설정)
     * @param data    명령 데이터 값
     * @return Byte[] Command
     */
    private byte[] makeCommand(final byte command, final byte action, final byte[] data) {
        // Frame length is the payload plus the 8-byte header; an empty payload would still give an
        // 8-byte frame with length bytes all 0.
        byte[] result = new byte[data.length + COMMAND_HEADER_SIZE];

        // The same fixed type and characteristic bytes as the pairing frames; only the command and
        // action bytes vary between requests.
        result[0] = 12;
        result[1] = command;
        result[2] = 1;
        result[3] = action;

        // Writes the payload length into bytes 4 to 7 before the payload is copied in from index
        // 8.
        integerToByteArray(data.length, result);
        System.arraycopy(data, 0, result, COMMAND_HEADER_SIZE, data.length);

        return result;
    }

    /**
     * Builds the map key from the signed decimal values of both bytes. Command 5 with action 1
     * gives "5-1"; a command byte of 0x85 gives "-123-1".
     */
    private String makeCallbackKey(final byte command, final byte action) {
        // The dash keeps the two numbers apart, so the pair (1, 23) gives "1-23" and cannot
        // collide with (12, 3), which gives "12-3".
        return String.valueOf(command) + "-" + String.valueOf(action);
    }

    /**
     * Encodes with the platform default charset, which is UTF-8 on Android.
     */
    private byte[] makeJSONToByte(final JSONObject obj) {
        return obj.toString().getBytes();
    }

    /**
     * Used only by the pairing builders, so it adds no auth fields; each row is a {name, value}
     * pair.
     */
    private JSONObject makeJSONObject(final String[][] field) {
        final JSONObject result = new JSONObject();

        try
        {
            for(final String[] key : field) {
                // A null value removes the name from the JSON instead of adding it, and a repeated
                // name keeps the last value.
                result.put(key[0], key[1]);
            }
        }
        catch (JSONException e)
        {
            // On a JSONException the loop stops; the pairs put before it stay and the partial
            // object is returned.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Gives the payload used by every request that has no arguments: only the MAC and access
     * token.
     */
    private byte[] makeJSONByteOnlyAuth() {
        return makeJSONByteWithAuth(null);
    }

    /**
     * Every request payload comes from here, with the auth fields put first and the request fields
     * after them.
     */
    private byte[] makeJSONByteWithAuth(final String[][] values) {
        JSONObject result = new JSONObject();

        try {
            // With the base getMacAddress() and getAccessToken(), both return null and
            // JSONObject.put drops them, so the auth fields appear only when a subclass supplies
            // them.
            result.put("mac", getMacAddress());
            result.put("accessToken", getAccessToken());

            // A null array means the payload holds only the auth fields.
            if (values != null) {
                for (String[] item : values) {
                    // Null values are skipped instead of being put, and a field named "mac" or
                    // "accessToken" here would overwrite the auth value put above.
                    if (item[1] != null) result.put(item[0], item[1]);
                }
            }
        }
        catch (JSONException e)
        {
            // Only printed; the bytes of whatever was put before the failure are still returned.
            e.printStackTrace();
        }
        // Returns the bytes in the platform default charset, like makeJSONToByte.
        return result.toString().getBytes();
    }

    //endregion [COMMAND_SUPPORT]--------------------------------------------------

    public interface CommandCallback
    {
        /**
         * Called on the main thread by responseCommand after DeviceManager has been updated; a
         * JSONException thrown here is printed and not passed on.
         */
        void completedCommandResponse(final boolean success, final JSONObject response, final BluetoothDevice device) throws JSONException;
    }
}
