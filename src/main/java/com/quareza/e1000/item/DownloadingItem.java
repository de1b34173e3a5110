/*
 * Tracks the file currently being downloaded by remote id, parent date and filename. init or the
 * setters fill it, and clear resets it so one instance can be reused.
 */
package com.quareza.e1000.item;

public class DownloadingItem {
    private static final String TAG = "DownloadingItem";

    private long mRemoteFileId;
    private String mParentDate;
    private String mFilename;

    /**
     * The argument order differs from DownloadItem.init, which takes the filename before the
     * directory.
     */
    public void init(final long remoteFileId, final String parentData, final String filename) {
        mRemoteFileId = remoteFileId;
        mParentDate = parentData;
        mFilename = filename;
    }

    /**
     * Matches names with at least one character before a trailing .mp4 or .MP4. For example,
     * clip.mp4 is a video, but .mp4 and clip.Mp4 are not.
     */
    public boolean isVideo() {
        return mFilename.matches(".+\\.(mp4|MP4)");
    }

    /**
     * Returns false while no filename is set, even if the argument is also null.
     */
    public boolean isEqualsFilename(final String filename) {
        return mFilename != null && mFilename.equals(filename);

    }

    public void setRemoteFileId(final long remoteFileId) {
        mRemoteFileId = remoteFileId;
    }

    public long getRemoteFileId() {
        return mRemoteFileId;
    }

    public void setParentData(final String parentData) {
        mParentDate = parentData;
    }

    public String getParentDate() {
        return mParentDate;
    }

    public void setFilename(final String filename) {
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

    public void clear() {
        mParentDate = null;
        mFilename = null;
        // -1 marks that no remote file is set, while a fresh instance starts at 0.
        mRemoteFileId = -1;
    }
}
