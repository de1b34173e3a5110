/*
 * Holds fixed device specs as text, plus a storage array. Only CPU, RAM and Android version are
 * set in the constructor, and the other fields stay null until their setters run.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class SpecItem {

    public static final int STORAGE_TYPE_INTERNAL = 0;
    public static final int STORAGE_TYPE_EXTERNAL = 1;

    public String mCpu;
    public String mRam;
    public String mAndroidVersion;
    public int[] mStorage;
    public String mVideoFormat;
    public String mPhotoFormat;
    public String mBatteryType;
    public String mBatteryAmt;

    public SpecItem(String cpu, String ram, String androidVersion) {
        mCpu = cpu;
        mRam = ram;
        mAndroidVersion = androidVersion;
    }

    /**
     * Keeps the given array itself rather than a copy.
     */
    public void setStorage(int[] storage) {
        mStorage = storage;
    }

    public void setFormatType(String video, String photo) {
        mVideoFormat = video;
        mPhotoFormat = photo;
    }

    public void setBattery(String type, String amt) {
        mBatteryType = type;
        mBatteryAmt = amt;
    }
}
