/*
 * Records a file to download by its remote id and filename, with an optional parent date string
 * that the third constructor argument calls dir. The two-argument constructor leaves the parent
 * date null. The three-argument constructor and init set all three fields, so init can refill a
 * reused instance.
 */
package com.quareza.e1000.item;

public class DownloadItem {

    private long mRemoteFileId;
    private String mFilename;
    private String mParentDate;

    /**
     * Leaves the id at 0 and both strings null until init or the setter is called.
     */
    public DownloadItem() {
    }

    public DownloadItem(final long remoteFileId, final String filename) {
        this.mRemoteFileId = remoteFileId;
        this.mFilename = filename;
    }

    public DownloadItem(final long remoteFileId, final String filename, final String dir) {
        init(remoteFileId, filename, dir);
    }

    public void init(final long remoteFileId, final String filename, final String dir) {
        this.mRemoteFileId = remoteFileId;
        this.mFilename = filename;
        this.mParentDate = dir;
    }

    public void setParentDate(final String date) {
        mParentDate = date;
    }

    public String getParentDate() {
        return mParentDate;
    }

    public long getRemoteFileId() {
        return mRemoteFileId;
    }

    public String getFilename() {
        return mFilename;
    }
}
