/*
 * A single callback, completedWarmingUp, which takes no arguments.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.wifi;

public interface WIFIListener {
    void completedWarmingUp();
}
