/*
 * Contract for registering a callback asked to take battery and storage levels, and for stopping
 * that checking.
 */
package com.quareza.e1000.listener;

public interface BatteryAndStorageListener {

    interface  BatteryAndStorageCheckerListener{
        void takeBatteryAndStorageLevel();
    }

    void setBatteryAndStorageListener(final BatteryAndStorageCheckerListener listener);

    void stopBatteryAndStorage ();
}
