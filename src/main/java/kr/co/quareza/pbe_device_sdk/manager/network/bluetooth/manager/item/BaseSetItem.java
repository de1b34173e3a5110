/*
 * Keeps each setting twice, slot 0 for the value in force and slot 1 for a pending value. The
 * setTemp methods write slot 1, the plain setters and getters use slot 0, and appliedTemp copies
 * slot 1 over slot 0. Subclasses add their own two-slot arrays and must copy them in clone too, or
 * copies would share them.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public abstract class BaseSetItem {

    protected int[] mWidth;
    protected int[] mHeight;
    protected long[] mDelay;

    protected BaseSetItem() {
        mWidth = new int[2];
        mHeight = new int[2];
        mDelay = new long[2];
    }

    public int getWidth() {
        return mWidth[0];
    }

    public int getHeight() {
        return mHeight[0];
    }

    public void setDelay(long delay) {
        mDelay[0] = delay;
    }

    public long getDelay() {
        return mDelay[0];
    }

    public void setResolution(int w, int h) {
        mWidth[0] = w;
        mHeight[0] = h;
    }

    public void setTempResolution(int w, int h) {
        mWidth[1] = w;
        mHeight[1] = h;
    }

    public void setTempDelay(long delay) {
        mDelay[1] = delay;
    }

    public void appliedTemp() {
        mWidth[0] = mWidth[1];
        mHeight[0] = mHeight[1];
        mDelay[0] = mDelay[1];
    }

    /**
     * Gives the copy its own size and delay arrays, so setting it leaves this item as it is.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        BaseSetItem item = (BaseSetItem) super.clone();
        item.mWidth = mWidth.clone();
        item.mHeight = mHeight.clone();
        item.mDelay = mDelay.clone();
        return item;
    }

    /**
     * Formats the current size as width, an x, then height, so 1920 and 1080 give "1920x1080";
     * pending values are not shown.
     */
    public String getResolution() {
        StringBuilder builder = new StringBuilder();
        builder.append(mWidth[0]);
        builder.append("x");
        builder.append(mHeight[0]);
        return builder.toString();
    }
}
