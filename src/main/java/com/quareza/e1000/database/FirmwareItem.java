/*
 * Holds one firmware file's name, size, type and MD5 string. The MD5 can only be set in the
 * constructor and is read through getMD5.
 */
package com.quareza.e1000.database;

public class FirmwareItem {
    public String mFilename;
    public long mFileSize;
    public int mType;

    private String mMD5;

    public FirmwareItem(String filename, long fileSize, String md5, int type) {
        mFilename = filename;
        mFileSize = fileSize;
        mMD5 = md5;
        mType = type;
    }

    public String getMD5() {
        return mMD5;
    }
}
