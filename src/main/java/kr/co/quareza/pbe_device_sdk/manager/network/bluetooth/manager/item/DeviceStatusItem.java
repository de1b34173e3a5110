/*
 * Holds one snapshot of device state: CPU load and temperature, battery level, charge state and
 * temperature, RAM use, and storage as used and max pairs. Each setter replaces one group of
 * values, and the storage readers derive free space and a percentage from those pairs.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class DeviceStatusItem {

    public static final int STORAGE_TYPE_INTERNAL = 0;
    public static final int STORAGE_TYPE_EXTERNAL = 1;

    public static final int STORAGE_USED = 0;
    public static final int STORAGE_MAX = 1;

    public float mCpuUseRate;
    public float mTemperatureCpu;
    public int mBatteryLevel;
    public boolean mIsBatteryCharging;
    public float mTemperatureBattery;

    public float mRamUseRate;

    // { used, max }
    public int[] mInternalStorage;
    /**
     * Both storage arrays stay null until setStorageState runs, and the readers check for that.
     */
    public int[] mExternalStorage;

    public DeviceStatusItem() {

    }

    public void setCpuState(float cpuUseRate, float temperatureCpu) {
        mCpuUseRate = cpuUseRate;
        mTemperatureCpu = temperatureCpu;
    }

    public void setBatteryState(int level, boolean isCharging, float temperature) {
        mBatteryLevel = level;
        mIsBatteryCharging = isCharging;
        mTemperatureBattery = temperature;
    }

    public void setRamState(float ramUseRate) {
        mRamUseRate = ramUseRate;
    }

    /**
     * Copies both arrays so later changes by the caller do not show here; passing null for either
     * throws NullPointerException.
     */
    public void setStorageState(int[] internal, int[] external) {
        mInternalStorage = internal.clone();
        mExternalStorage = external.clone();
    }

    /**
     * A -1 in either slot means there is no external storage, as does a null array.
     */
    public boolean hasExternalStorage() {
        return mExternalStorage != null && mExternalStorage[DeviceStatusItem.STORAGE_USED] != -1 && mExternalStorage[DeviceStatusItem.STORAGE_MAX] != -1;
    }

    /**
     * Free space is max minus used, so used 30 and max 100 give 70. The method returns -1 when the
     * requested storage has no data.
     */
    public int getAvailableStorage(boolean internal) {
        if(internal && mInternalStorage != null)
            return mInternalStorage[DeviceStatusItem.STORAGE_MAX] - mInternalStorage[DeviceStatusItem.STORAGE_USED];

        if(!internal && mExternalStorage != null)
            return mExternalStorage[DeviceStatusItem.STORAGE_MAX] - mExternalStorage[DeviceStatusItem.STORAGE_USED];

        return -1; // no storage info
    }

    /**
     * Gives the percent free for internal storage only: used 30 of 120 gives 100 - 25 = 75. It
     * returns 0 when internal is false or there is no internal data.
     */
    public int getAvailableStorageLevel(boolean internal) {
        final int BASE_PERCENT = 100;
        int levelPercent = 0;

        if(internal && mInternalStorage != null)
            levelPercent = BASE_PERCENT - (int)( (float)mInternalStorage[DeviceStatusItem.STORAGE_USED] / (float) mInternalStorage[DeviceStatusItem.STORAGE_MAX] * BASE_PERCENT );

        return levelPercent;
    }
}
