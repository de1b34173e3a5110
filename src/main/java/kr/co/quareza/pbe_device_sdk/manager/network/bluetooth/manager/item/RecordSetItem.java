/*
 * Holds video encoder settings: size and delay from the base class, plus bitrate, bitrate mode,
 * frame rate, I-frame interval and codec, each with a current and a pending slot. The constructor
 * fills both slots alike, the setTemp methods stage values, appliedTemp commits them, and copy
 * yields an item whose arrays are all separate.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class RecordSetItem extends BaseSetItem implements Cloneable {

    private static final String TAG = "RecordSetItem";

    /**
     * These fields are not final because clone has to replace them with fresh copies.
     */
    private int[] mBitrateMode;
    private int[] mBitrate;
    private int[] mFPS;
    private int[] mIFrameInterval;
    private int[] mCodec;

    public RecordSetItem(int width, int height, int bitrate, int bitrateMode, int fps, int iFrameInterval, int codec) {
        super();

        mBitrateMode = new int[2];
        mBitrate = new int[2];
        mFPS = new int[2];
        mIFrameInterval = new int[2];
        mCodec = new int[2];

        // Delay is not a constructor argument, so it starts at 0 in both slots.
        setBase(width, height, bitrate, bitrateMode, fps, iFrameInterval, codec);
    }

    private void setBase(int width, int height, int bitrate, int bitrateMode, int fps, int iFrameInterval, int codec) {
        mWidth[1] = width;
        mWidth[0] = width;
        mHeight[1] = height;
        mHeight[0] = height;
        mBitrate[1] = bitrate;
        mBitrate[0] = bitrate;
        mBitrateMode[1] = bitrateMode;
        mBitrateMode[0] = bitrateMode;
        mFPS[1] = fps;
        mFPS[0] = fps;
        mIFrameInterval[1] = iFrameInterval;
        mIFrameInterval[0] = iFrameInterval;
        mCodec[1] = codec;
        mCodec[0] = codec;
    }

    public RecordSetItem copy() {
        try {
            return (RecordSetItem) clone();
        }catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The copy gets its own arrays, so setting it leaves this item as it is.
     */
    protected Object clone() throws CloneNotSupportedException{
        // super.clone already gives the base size and delay arrays their own copies, so only the
        // arrays declared here still need copying.
        RecordSetItem item = (RecordSetItem) super.clone();
        item.mBitrateMode = mBitrateMode.clone();
        item.mBitrate = mBitrate.clone();
        item.mFPS = mFPS.clone();
        item.mIFrameInterval = mIFrameInterval.clone();
        item.mCodec = mCodec.clone();
        return item;
    }

    public int getBitrateMode() {
        return mBitrateMode[0];
    }

    public void setBitrate(int bitrate) {
        mBitrate[0] = bitrate;
    }

    public void setTempBitrate(int bitrate) {
        mBitrate[1] = bitrate;
    }

    public int getBitrate() {
        return mBitrate[0];
    }

    public void setFPS(int fps) {
        mFPS[0] = fps;
    }

    public void setTempFPS(int fps) {
        mFPS[1] = fps;
    }

    public int getFPS() {
        return mFPS[0];
    }

    /**
     * The base call commits width, height and delay first. Bitrate mode, codec and I-frame
     * interval have no setters, so they change only through this step.
     */
    public void appliedTemp() {
        super.appliedTemp();

        mBitrateMode[0] = mBitrateMode[1];
        mBitrate[0] = mBitrate[1];
        mFPS[0] = mFPS[1];
        mCodec[0] = mCodec[1];
        mIFrameInterval[0] = mIFrameInterval[1];
    }

    /**
     * Index 0 gives the current values and 1 the pending ones. Bitrate appears as bitValue and its
     * mode as bitMode, and delay is not listed.
     */
    public String[][] getValuesAsKeyAndValue(int index) {
        return new String[][]{
                {"width", String.valueOf(mWidth[index])},
                {"height", String.valueOf(mHeight[index])},
                {"bitValue", String.valueOf(mBitrate[index])},
                {"bitMode", String.valueOf(mBitrateMode[index])},
                {"fps", String.valueOf(mFPS[index])},
                {"iFrameInterval", String.valueOf(mIFrameInterval[index])},
                {"codec", String.valueOf(mCodec[index])}
        };
    }
}
