/*
 * Holds a photo size and delay in the base class's current and pending slots, and copy gives an
 * independent duplicate.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class PhotoSetItem extends BaseSetItem implements Cloneable {

    /**
     * Delay starts at 0 in both slots until it is set.
     */
    public PhotoSetItem(int width, int height) {
        super();
        mWidth[1] = width;
        mWidth[0] = width;
        mHeight[1] = height;
        mHeight[0] = height;
    }

    /**
     * Cloneable is declared on this class, so the base clone can succeed; the checked exception is
     * still wrapped as a RuntimeException.
     */
    public PhotoSetItem copy() {
        try {
            return (PhotoSetItem) clone();
        }catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    protected Object clone() throws CloneNotSupportedException{
        return super.clone();
    }

    public String[][] getValuesAsKeyAndValue(int index) {
        return new String[][]{
                {"w", String.valueOf(mWidth[index])},
                {"h", String.valueOf(mHeight[index])},
                {"delay", String.valueOf(mDelay[index])}
        };
    }
}
