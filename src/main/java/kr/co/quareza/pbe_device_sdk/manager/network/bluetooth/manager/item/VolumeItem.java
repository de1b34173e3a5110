/*
 * Holds a volume level with its lower and upper bounds; setCurrent changes only the level and
 * leaves the bounds as built.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class VolumeItem {

    public int mLevel;
    public int mMin;
    public int mMax;

    public VolumeItem(int level, int min, int max) {
        mLevel = level;
        mMin = min;
        mMax = max;
    }

    public void setCurrent(int level) {
        mLevel = level;
    }
}
