/*
 * Holds one snapshot of device status (CPU load and temperature, scaled battery percentage and
 * charging flag, RAM use, storage figures and radio switches), filled in by separate setters and
 * read through the public fields or getAvailableStorage.
 */
package com.quareza.e1000.item;

public class StatusItem {

    public static final int STORAGE_USED = 0;
    public static final int STORAGE_MAX = 1;

    public static final float BATTERY_MIN_LEVEL = 5.f;
    public static final float BATTERY_MAX_LEVEL = 96.f;

    public float mCpuUseRate;
    public float mTemperatureCpu;
    public float mTemperatureBattery;
    public int mBatteryLevel;
    public float mRamUseRate;
    public int[] mInternalStorage;
    public int[] mExternalStorage;

    public boolean mEnableWifi;
    public boolean mEnableBT;
    public boolean mEnableGPS;
    public boolean mIsBatteryCharging;

    public void setCpuState(final float cpuUseRate, final float temperature){
        mCpuUseRate = cpuUseRate;
        mTemperatureCpu = temperature;
    }

    public void setBatteryState(final int batteryLevelValue, final boolean isBatteryCharging){
        // Maps the raw level from the 5–96 window onto 0–100: raw 50 gives (50 − 5) × (100 / 91) ≈
        // 49.45, which rounds to 49; raw 96 gives exactly 100; raw 100 gives about 104 and is
        // clamped below.
        mBatteryLevel = Math.round((batteryLevelValue - BATTERY_MIN_LEVEL ) * (100/(BATTERY_MAX_LEVEL - BATTERY_MIN_LEVEL)));
        if(mBatteryLevel > 100){
            mBatteryLevel = 100;
        }
        mIsBatteryCharging = isBatteryCharging;
        // Battery temperature is reset to 0 on every battery update.
        mTemperatureBattery = 0;
    }

    public void setRamState(final float ramUseRate){
        mRamUseRate = ramUseRate;
    }

    public void setStorageState(final int[] internalStorage, final int[] externalStorage){
        // Each array is indexed by STORAGE_USED (0) and STORAGE_MAX (1); cloning keeps later
        // changes to the caller's arrays out of this item, and a null argument throws here.
        mInternalStorage = internalStorage.clone();
        mExternalStorage = externalStorage.clone();
    }

    public void setEnabledState(final boolean isBTEnabled, final boolean isWifiEnabled, final boolean isGPSEnabled){
        mEnableBT = isBTEnabled;
        mEnableWifi = isWifiEnabled;
        mEnableGPS = isGPSEnabled;
    }

    /**
     * Returns max minus used for the chosen storage, so {30, 128} gives 98; -1 means that storage
     * array was never set.
     */
    public int getAvailableStorage(final boolean isInternal){
        int storage = -1;
        if(isInternal){
            if(mInternalStorage != null){
                storage = mInternalStorage[STORAGE_MAX] - mInternalStorage[STORAGE_USED];
            }
        }

        if(!isInternal){
            if(mExternalStorage != null){
                storage = mExternalStorage[STORAGE_MAX] - mExternalStorage[STORAGE_USED];
            }
        }

        return storage;
    }
}
