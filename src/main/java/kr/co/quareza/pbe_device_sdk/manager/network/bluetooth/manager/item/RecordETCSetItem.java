/*
 * Holds the recording options other than the encoder settings: clip duration, delay, start sound,
 * record on boot, and which tracks to record. Each option sits in a two-slot array, slot 0 current
 * and slot 1 pending, and the constructor fills both slots with the same value. The setTemp
 * methods stage a value, appliedTemp commits all six, and the plain setters change the current
 * value directly. The video and audio flags together decide the track type reported to callers.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class RecordETCSetItem{

    /**
     * These are the return values of getRecordTrackType, which gives -1 when neither track is on.
     */
    public static final int RECORD_TRACK_TYPE_VIDEO_AND_AUDIO = 0;
    public static final int RECORD_TRACK_TYPE_VIDEO_ONLY = 1;
    public static final int RECORD_TRACK_TYPE_AUDIO_ONLY = 2;

    private final long[] mRecDuration;
    private final long[] mDelay;
    private final boolean[] mEnabledRecStartSound;
    private final boolean[] mEnabledRecOnBoot;
    private final boolean[] mEnabledVideoForRec;
    private final boolean[] mEnabledAudioForRec;

    public RecordETCSetItem(long recDuration, long delay, boolean recStartSound, boolean recOnBoot, boolean enabledVideo, boolean enabledAudio) {
        mRecDuration = new long[2];
        mRecDuration[1] = recDuration;
        mRecDuration[0] = recDuration;

        mDelay = new long[2];
        mDelay[1] = delay;
        mDelay[0] = delay;

        mEnabledRecStartSound = new boolean[2];
        mEnabledRecStartSound[1] = recStartSound;
        mEnabledRecStartSound[0] = recStartSound;

        mEnabledRecOnBoot = new boolean[2];
        mEnabledRecOnBoot[1] = recOnBoot;
        mEnabledRecOnBoot[0] = recOnBoot;

        mEnabledVideoForRec = new boolean[2];
        mEnabledVideoForRec[1] = enabledVideo;
        mEnabledVideoForRec[0] = enabledVideo;

        mEnabledAudioForRec = new boolean[2];
        mEnabledAudioForRec[1] = enabledAudio;
        mEnabledAudioForRec[0] = enabledAudio;
    }

    public void setTempRecordDuration(long recDuration) {
        mRecDuration[1] = recDuration;
    }

    public void setRecordDuration(long recDuration) {
        mRecDuration[0] = recDuration;
    }

    public long getRecordDuration() {
        return mRecDuration[0];
    }

    public void setTempDelay(long delay) {
        mDelay[1] = delay;
    }

    public void setDelay(long delay) {
        mDelay[0] = delay;
    }

    public long getDelay() {
        return mDelay[0];
    }

    public void setTempEnabledRecordStartSound(boolean enabled) {
        mEnabledRecStartSound[1] = enabled;
    }

    public void setEnabledRecordStartSound(boolean enabled) {
        mEnabledRecStartSound[0] = enabled;
    }

    public boolean enabledRecordStartSound() {
        return mEnabledRecStartSound[0];
    }

    public void setTempEnabledRecordOnBoot(boolean enabled) {
        mEnabledRecOnBoot[1] = enabled;
    }

    public void setEnabledRecordOnBoot(boolean enabled) {
        mEnabledRecOnBoot[0] = enabled;
    }

    public boolean enabledRecordOnBoot() {
        return mEnabledRecOnBoot[0];
    }

    /**
     * Stages both track flags in one call, while setTempAudio and setTempVideo each stage one flag
     * alone.
     */
    public void setTempRecordTrack(boolean enabledVideo, boolean enabledAudio) {
        mEnabledVideoForRec[1] = enabledVideo;
        mEnabledAudioForRec[1] = enabledAudio;
    }

    public void setRecordTrack(boolean enabledVideo, boolean enabledAudio) {
        mEnabledVideoForRec[0] = enabledVideo;
        mEnabledAudioForRec[0] = enabledAudio;
    }

    /**
     * Only the audio flag has its own getter; the video flag is read through getRecordTrackType or
     * getValuesAsKeyAndValue.
     */
    public boolean isEnabledAudio() {
        return mEnabledAudioForRec[0];
    }

    public void setTempAudio(boolean enabled) {
        mEnabledAudioForRec[1] = enabled;
    }

    public void setTempVideo(boolean enabled) {
        mEnabledVideoForRec[1] = enabled;
    }

    /**
     * Reads only the current slot. Video on with audio off gives 1, audio alone gives 2, both give
     * 0, and neither gives -1, so staged flags count only after appliedTemp.
     */
    public int getRecordTrackType() {
        if(mEnabledVideoForRec[0] && mEnabledAudioForRec[0])
            return RECORD_TRACK_TYPE_VIDEO_AND_AUDIO;

        if(mEnabledVideoForRec[0])
            return RECORD_TRACK_TYPE_VIDEO_ONLY;

        if(mEnabledAudioForRec[0])
            return RECORD_TRACK_TYPE_AUDIO_ONLY;

        return -1;
    }

    /**
     * Commits all six pending values at once, overwriting anything set straight into slot 0 since
     * the last staging.
     */
    public void appliedTemp() {
        mRecDuration[0] = mRecDuration[1];
        mDelay[0] = mDelay[1];
        mEnabledRecStartSound[0] = mEnabledRecStartSound[1];
        mEnabledRecOnBoot[0] = mEnabledRecOnBoot[1];
        mEnabledVideoForRec[0] = mEnabledVideoForRec[1];
        mEnabledAudioForRec[0] = mEnabledAudioForRec[1];
    }

    /**
     * Index 0 lists the current values and 1 the pending ones. The keys differ from the field
     * names, such as notifySound for the start sound and booted for record on boot.
     */
    public String[][] getValuesAsKeyAndValue(int index) {
        return new String[][]{
                {"duration", String.valueOf(mRecDuration[index])},
                {"delay", String.valueOf(mDelay[index])},
                {"notifySound", String.valueOf(mEnabledRecStartSound[index])},
                {"booted", String.valueOf(mEnabledRecOnBoot[index])},
                {"video", String.valueOf(mEnabledVideoForRec[index])},
                {"audio", String.valueOf(mEnabledAudioForRec[index])}
        };
    }
}
