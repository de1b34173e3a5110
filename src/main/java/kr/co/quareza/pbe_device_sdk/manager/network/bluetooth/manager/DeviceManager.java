/*
 * Caches the latest known state of one connected device, built from JSON replies or set directly
 * by callers. Each init method reads a "result" object from a reply, builds the matching item and
 * replaces the cached field. The getters return whatever was cached last, or null, false or -1
 * before anything arrives. Any exception raised while a reply is being read is caught and printed,
 * which leaves the earlier value in place and does not reach the caller.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager;

import android.util.Log;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.CameraSetItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.DeviceSoftwareItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.DeviceStatusItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.PhotoSetItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.RecordETCSetItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.RecordSetItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.SpecItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.VolumeItem;

import org.json.JSONObject;

public class DeviceManager {

    private static final String TAG = "DeviceManager";

    /**
     * mCameraSetItem and mRecordETCSettings have no setters; they change only through
     * initCameraSettings and initRecordETCSettings.
     */
    private CameraSetItem mCameraSetItem;
    private RecordSetItem mRecordSettings;
    private RecordETCSetItem mRecordETCSettings;
    private PhotoSetItem mPhotoSettings;
    private DeviceSoftwareItem mSoftwareStatus;
    private SpecItem mSpecState;
    private VolumeItem mVolumeStatus;
    private DeviceStatusItem mDeviceStatus;
    private boolean mIsRecording;
    private boolean mIsRTSPStreaming;
    private String mLanguage;

    public DeviceManager() {
    }

    public void setRecordStatus(boolean isRecording) {
        mIsRecording = isRecording;
    }

    public void setRecordSettings(RecordSetItem recordSettings) {
        mRecordSettings = recordSettings;
    }

    public void setPhotoSettings(PhotoSetItem photoSetting) {
        mPhotoSettings = photoSetting;
    }

    public void setRTSPStatus(boolean isRTSPStreaming) {
        mIsRTSPStreaming = isRTSPStreaming;
    }

    public void setSoftwareState(DeviceSoftwareItem softwareStatus) {
        mSoftwareStatus = softwareStatus;
    }

    public void setSpec(SpecItem specState) {
        mSpecState = specState;
    }

    public void setVolumeStatus(VolumeItem volumeStatus) {
        mVolumeStatus = volumeStatus;
    }

    public void setDeviceStatus(DeviceStatusItem deviceStatus) {
        mDeviceStatus = deviceStatus;
    }

    public CameraSetItem getCameraSettings() {
        return mCameraSetItem;
    }

    public RecordSetItem getRecordSettings() {
        return mRecordSettings;
    }

    public RecordETCSetItem getRecordETCSettings() {
        return mRecordETCSettings;
    }

    public PhotoSetItem getPhotoSettings() {
        return mPhotoSettings;
    }

    public DeviceSoftwareItem getSoftwareState() {
        return mSoftwareStatus;
    }

    public SpecItem getSpec() {
        return mSpecState;
    }

    public VolumeItem getVolumeStatus() {
        return mVolumeStatus;
    }

    public DeviceStatusItem getDeviceStatus() {
        return mDeviceStatus;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean isRTSPStreaming() {
        return mIsRTSPStreaming;
    }

    /**
     * Falls back to -1 while no software status is cached, instead of failing on the null field.
     */
    public int getFirmwareVersion() {
        return mSoftwareStatus != null ? mSoftwareStatus.getFirmwareVersion() : -1;
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Builds both the device status and the volume item from one reply. All values are first read
     * into locals and the two items are assigned only at the end. A missing key, for example no
     * "volume" object, therefore throws before anything is replaced, and both cached values stay
     * as they were.
     */
    public void initDeviceStatus(JSONObject data) {

        try {
            JSONObject resultData = data.getJSONObject("result");

            JSONObject storageObj = resultData.getJSONObject("storage");

            JSONObject batteryObj = resultData.getJSONObject("battery");

            JSONObject volumeObj = resultData.getJSONObject("volume");

            int temper = resultData.getInt("temper");

            JSONObject internalStorageObj = storageObj.getJSONObject("internal");
            int internalStorageUsed = internalStorageObj.getInt("used");
            int internalStorageTotal = internalStorageObj.getInt("total");

            // External storage is optional; without an "external" object, both values stay -1.
            int externalStorageUsed = -1;
            int externalStorageTotal = -1;
            if (storageObj.has("external")) {
                JSONObject externalStorageObj = storageObj.getJSONObject("external");
                externalStorageUsed = externalStorageObj.getInt("used");
                externalStorageTotal = externalStorageObj.getInt("total");
            }

            int volumeLevel = volumeObj.getInt("level");
            int volumeMin = volumeObj.getInt("min");
            int volumeMax = volumeObj.getInt("max");

            int batteryLevel = batteryObj.getInt("level");
            boolean batteryCharging = batteryObj.getBoolean("charging");

            // Creates a fresh item instead of updating the old one, so any earlier
            // DeviceStatusItem handed out by getDeviceStatus is not touched by this code.
            mDeviceStatus = new DeviceStatusItem();
            mDeviceStatus.setBatteryState(batteryLevel, batteryCharging, temper);
            // Each array is ordered {used, total}. Example: internal used 10 and total 64 with no
            // external object gives {10, 64} and {-1, -1}.
            mDeviceStatus.setStorageState(new int[] {internalStorageUsed, internalStorageTotal},
                new int[] {externalStorageUsed, externalStorageTotal});

            mVolumeStatus = new VolumeItem(volumeLevel, volumeMin, volumeMax);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads all five strings before constructing. The constructor takes version first and name
     * third, so the read order does not match the argument order.
     */
    public void initSoftwareInfo(JSONObject data) {
        try {
            JSONObject dataObj = data.getJSONObject("result");
            String deviceName = dataObj.getString("name");
            String model = dataObj.getString("model");
            String serialNo = dataObj.getString("serialNo");
            String releaseDate = dataObj.getString("releaseDate");
            String version = dataObj.getString("version");

            mSoftwareStatus = new DeviceSoftwareItem(version, releaseDate, deviceName, model, serialNo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initSpec(JSONObject data) {
        // TODO JSON parsing
    }

    /**
     * Every key is required, and one missing or mistyped key skips the whole update. The
     * constructor expects width, height and fps before the flags, with flip placed between
     * skipMeteringFrames and flat, which differs from the order read here.
     */
    public void initCameraSettings(JSONObject data) {

        try {
            JSONObject resultData = data.getJSONObject("result");

            int fps = resultData.getInt("fps");
            int width = resultData.getInt("width");
            int height = resultData.getInt("height");
            int flip = resultData.getInt("flip");
            boolean skipMeteringFrames = resultData.getBoolean("skipMeteringFrames");
            boolean overwrite = resultData.getBoolean("overwrite");
            boolean osd = resultData.getBoolean("osd");
            boolean eis = resultData.getBoolean("eis");
            boolean flat = resultData.getBoolean("flat");
            boolean night = resultData.getBoolean("night");
            boolean qPlus = resultData.getBoolean("qPlus");

            mCameraSetItem = new CameraSetItem(width, height, fps, overwrite, osd, eis,
                skipMeteringFrames, flip, flat, night, qPlus);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the raw reply before parsing. Values are passed to RecordSetItem as width, height,
     * bitValue, bitMode, fps, iFrameInterval, codec, so keep that order when adding fields.
     */
    public void initRecordSettings(JSONObject data) {
        Log.e(TAG, "init recording settings - " + data);

        try {
            JSONObject resultData = data.getJSONObject("result");

            int codec = resultData.getInt("codec");
            int fps = resultData.getInt("fps");
            int iFrameInterval = resultData.getInt("iFrameInterval");
            int width = resultData.getInt("width");
            int height = resultData.getInt("height");
            int bitValue = resultData.getInt("bitValue");
            int bitMode = resultData.getInt("bitMode");

            mRecordSettings = new RecordSetItem(width, height, bitValue, bitMode, fps, iFrameInterval, codec);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initRecordETCSettings(JSONObject data) {
        try {
            JSONObject resultData = data.getJSONObject("result");

            // duration and delay are read with getLong, so values beyond int range are kept. All
            // four flags are required.
            long duration = resultData.getLong("duration");
            long delay = resultData.getLong("delay");
            boolean notifySound = resultData.getBoolean("notifySound");
            boolean booted = resultData.getBoolean("booted");
            boolean video = resultData.getBoolean("video");
            boolean audio = resultData.getBoolean("audio");

            mRecordETCSettings = new RecordETCSetItem(duration, delay, notifySound, booted, video, audio);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The size sits one level deeper, under result.resolution, with short keys w and h. If either
     * level is missing, the photo settings stay unchanged.
     */
    public void initPhotoSettings(JSONObject data) {

        try {
            JSONObject resolutionData = data.getJSONObject("result")
                .getJSONObject("resolution");
            int w = resolutionData.getInt("w");
            int h = resolutionData.getInt("h");

            mPhotoSettings = new PhotoSetItem(w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the language string as sent. A failed read leaves the previous language, which is
     * null until the first successful read.
     */
    public void initLanguage(JSONObject data) {
        try {
            JSONObject languageData = data.getJSONObject("result");
            mLanguage = languageData.getString("language");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "activate" flag into the same field that setRecordStatus writes, so isRecording
     * reflects whichever update came last.
     */
    public void initRecordState(JSONObject data) {

        try {
            JSONObject recordStateData = data.getJSONObject("result");
            mIsRecording = recordStateData.getBoolean("activate");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
