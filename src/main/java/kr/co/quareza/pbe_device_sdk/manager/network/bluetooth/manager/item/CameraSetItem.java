/*
 * Holds camera settings in two-slot arrays that follow the same current and pending scheme as the
 * base set item, without extending it. The constructor fills both slots with the same value, so
 * calling appliedTemp before any setTemp call changes nothing. Callers stage changes with the
 * setTemp methods, call appliedTemp to make them current, and read either slot as key and value
 * strings.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class CameraSetItem {

    /**
     * Each array has exactly two entries: index 0 is what the getters return, and index 1 is the
     * staged value.
     */
    private final int[] mWidth;
    private final int[] mHeight;
    private final int[] mFPS;
    private final boolean[] mOverwrite;
    private final boolean[] mOSD;
    private final boolean[] mEIS;
    private final boolean[] mSkipMeteringFrames;
    private final int[] mFlip;
    private final boolean[] mFlat;
    private final boolean[] mNight;
    private final boolean[] mQPlus;

    /**
     * The forceFlat argument becomes the flat setting read by getFlat.
     */
    public CameraSetItem(int width, int height, int fps, boolean overwrite, boolean osd, boolean eis, boolean skipMeteringFrames,
                   int flip, boolean forceFlat, boolean night, boolean qPlus) {
        mWidth = new int[2];
        mWidth[1] = width;
        mWidth[0] = width;

        mHeight = new int[2];
        mHeight[1] = height;
        mHeight[0] = height;

        mFPS = new int[2];
        mFPS[1] = fps;
        mFPS[0] = fps;

        mOverwrite = new boolean[2];
        mOverwrite[1] = overwrite;
        mOverwrite[0] = overwrite;

        mOSD = new boolean[2];
        mOSD[1] = osd;
        mOSD[0] = osd;

        mEIS = new boolean[2];
        mEIS[1] = eis;
        mEIS[0] = eis;

        mSkipMeteringFrames = new boolean[2];
        mSkipMeteringFrames[1] = skipMeteringFrames;
        mSkipMeteringFrames[0] = skipMeteringFrames;

        mFlip = new int[2];
        mFlip[1] = flip;
        mFlip[0] = flip;

        mFlat = new boolean[2];
        mFlat[1] = forceFlat;
        mFlat[0] = forceFlat;

        mNight = new boolean[2];
        mNight[1] = night;
        mNight[0] = night;

        mQPlus = new boolean[2];
        mQPlus[1] = qPlus;
        mQPlus[0] = qPlus;
    }

    /**
     * Writes the current size directly, bypassing the pending slot, so a later appliedTemp
     * overwrites it with whatever slot 1 holds.
     */
    public void setResolution(int w, int h) {
        mWidth[0] = w;
        mHeight[0] = h;
    }

    /**
     * Stages a size, which takes effect only after appliedTemp.
     */
    public void setTempResolution(int w, int h) {
        mWidth[1] = w;
        mHeight[1] = h;
    }

    public int getWidth() {
        return mWidth[0];
    }

    public int getHeight() {
        return mHeight[0];
    }

    public int getFPS() {
        return mFPS[0];
    }

    /**
     * Like the other plain setters, this changes only the current value and leaves any staged FPS
     * in slot 1 untouched.
     */
    public void setFPS(int fps) {
        mFPS[0] = fps;
    }

    public void setTempFPS(int fps) {
        mFPS[1] = fps;
    }

    public boolean getSkipMeteringFrames() {
        return mSkipMeteringFrames[0];
    }

    public void setTempSkipMeteringFrames(boolean skipMeteringFrames) {
        mSkipMeteringFrames[1] = skipMeteringFrames;
    }

    public void setSkipMeteringFrames(boolean skipMeteringFrames) {
        mSkipMeteringFrames[0] = skipMeteringFrames;
    }

    public boolean enabledOverwrite() {
        return mOverwrite[0];
    }

    public void setTempOverwrite(boolean overwrite) {
        mOverwrite[1] = overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        mOverwrite[0] = overwrite;
    }

    public boolean getEIS() {
        return mEIS[0];
    }

    public void setTempEIS(boolean eis) {
        mEIS[1] = eis;
    }

    public void setEIS(boolean eis) {
        mEIS[0] = eis;
    }

    public boolean getOSD() {
        return mOSD[0];
    }

    public void setTempOSD(boolean osd) {
        mOSD[1] = osd;
    }

    public void setOSD(boolean osd) {
        mOSD[0] = osd;
    }

    /**
     * The flip value is stored and returned as given, with no range check.
     */
    public int getFlip() {
        return mFlip[0];
    }

    public void setTempFlip(int flip) {
        mFlip[1] = flip;
    }

    public void setFlip(int flip) {
        mFlip[0] = flip;
    }

    public void setTempFlat(boolean flat) {
        mFlat[1] = flat;
    }

    public boolean getFlat() {
        return mFlat[0];
    }

    public void setFlat(boolean flat) {
        mFlat[0] = flat;
    }

    public boolean getNight() {
        return mNight[0];
    }

    public void setTempNight(boolean night) {
        mNight[1] = night;
    }

    public void setNight(boolean night) {
        mNight[0] = night;
    }

    public void setTempQPlus(boolean qPlus) {
        mQPlus[1] = qPlus;
    }

    public void setQPlus(boolean qPlus) {
        mQPlus[0] = qPlus;
    }

    public boolean getQPlus() {
        return mQPlus[0];
    }

    /**
     * Copies every pending value over the current one, all eleven settings at once; there is no
     * way to apply only some of them.
     */
    public void appliedTemp() {
        mWidth[0] = mWidth[1];
        mHeight[0] = mHeight[1];
        mFPS[0] = mFPS[1];
        mSkipMeteringFrames[0] = mSkipMeteringFrames[1];
        mOverwrite[0] = mOverwrite[1];
        mOSD[0] = mOSD[1];
        mEIS[0] = mEIS[1];
        mFlip[0] = mFlip[1];
        mFlat[0] = mFlat[1];
        mNight[0] = mNight[1];
        mQPlus[0] = mQPlus[1];
    }

    /**
     * Pass 0 for the current values or 1 for the pending ones; any other index throws
     * ArrayIndexOutOfBoundsException. Each row holds a key and its value as text, with booleans as
     * "true" or "false", so a width of 1280 gives {"width", "1280"}.
     */
    public String[][] getValuesAsKeyAndValue(int index) {
        return new String[][]{
                {"width", String.valueOf(mWidth[index])},
                {"height", String.valueOf(mHeight[index])},
                {"fps", String.valueOf(mFPS[index])},
                {"skipMeteringFrames", String.valueOf(mSkipMeteringFrames[index])},
                {"overwrite", String.valueOf(mOverwrite[index])},
                {"osd", String.valueOf(mOSD[index])},
                {"eis", String.valueOf(mEIS[index])},
                {"flip", String.valueOf(mFlip[index])},
                {"flat", String.valueOf(mFlat[index])},
                {"night", String.valueOf(mNight[index])},
                {"qPlus", String.valueOf(mQPlus[index])}
        };
    }
}
