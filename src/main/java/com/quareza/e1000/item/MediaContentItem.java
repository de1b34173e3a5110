/*
 * Holds one photo or video entry for a media list. The entry is either a file already stored on
 * the phone, carrying a media id, a content Uri thumbnail and the saved-local flag, or a file on
 * the connected device, carrying a remote file id and a thumbnail path. Constructors that take an
 * id and a parent chain to the three-argument constructor first, then fill their own subset of
 * fields. A MediaListItem parent keeps its check counts from this item's isSavedLocal,
 * mIsDownloading and isChecked values. The Parcel constructor and writeToParcel must read and
 * write fields in the same order.
 */
package com.quareza.e1000.item;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.LocationItem;

/**
 * 미디어 콘텐츠
 */
public class MediaContentItem implements Parcelable {

	// Static Field

	public static final int VIEW_TYPE_VIDEO = 1;
	/**
	 * isVideo tests only for VIEW_TYPE_VIDEO, so any other value, including VIEW_TYPE_PHOTO,
	 * counts as not a video.
	 */
	public static final int VIEW_TYPE_PHOTO = 2;

	// Member Field

	private int mId = -1;
	/**
	 * This link is only stored and returned through its getter and setter. It is not written to
	 * the parcel, so a copy rebuilt from a Parcel has it null.
	 */
	private MediaContentItem mSameRemoteItem;

	/**
	 * Stays -1 unless a constructor that also sets mIsSavedLocal to true supplies it.
	 */
	private long mMediaId = -1;

	/**
	 * Stays -1 unless a constructor that takes remoteFileId supplies it.
	 */
	private long mRemoteFileId = -1;
	/**
	 * Starts true, and setLocationList sets it true again. Only reading a 0 byte from a Parcel
	 * makes it false.
	 */
	private boolean mHasLocation = true;

	public int mViewType;
	public int mWidth;
	public int mHeight;

	private String mFilePath;
	private String mFileName;

	private String mThumbnailPath;
	private Uri mThumbnailUri;

	public String mDate;
	public long mDateTime;
	public long mDuration = -1;
	public long mSize;

	private boolean mIsSavedLocal;
	private boolean mIsChecked;

	/**
	 * Not parcelled, so a rebuilt copy starts with an empty list.
	 */
	public ArrayList<LocationItem> mLocationList = new ArrayList<>();

	/**
	 * Also reached by the parent's check-count methods, which read this item's saved-local and
	 * downloading state.
	 */
	private MediaListItem mParentItem;

	public boolean mIsDownloading;
	public int mDownloadProgress;

	/**
	 * Leaves mId at -1 and the parent null, so a MediaListItem.remove(id) search can only match
	 * this item with id -1.
	 */
	public MediaContentItem(int viewType, long remoteFileId, String fileName, String thumbnailPath, String date, long dateTime) {
		mViewType = viewType;
		mRemoteFileId = remoteFileId;
		mFileName = fileName;
		mThumbnailPath = thumbnailPath;
		mDate = date;
		mDateTime = dateTime;
	}

	/**
	 * Base for the chained constructors. It sets only the identity, the parent link and the view
	 * type, and every other field keeps its default.
	 */
	public MediaContentItem(int id, MediaListItem parentItem, int viewType) {
		mId = id;
		mParentItem = parentItem;
		mViewType = viewType;
	}

	public MediaContentItem(int id, MediaListItem parentItem, int viewType, long remoteFileId, String fileName, String thumbnailPath, String date, long dateTime) {
		this(id, parentItem, viewType);

		mRemoteFileId = remoteFileId;
		mFileName = fileName;
		mThumbnailPath = thumbnailPath;
		mDate = date;
		mDateTime = dateTime;
	}

	/**
	 * Every constructor that takes a mediaId and a thumbnail Uri also marks the item as saved
	 * locally. A parent's setCheckLocal and addCheckLocalCnt count only items marked this way.
	 */
	public MediaContentItem(int id, long mediaId, MediaListItem parentItem, int viewType, String filePath, String fileName, Uri thumbnailUri, String date, long dateTime, long size, int width, int height) {
		this(id, parentItem, viewType);

		mMediaId = mediaId;
		mIsSavedLocal = true;

		mFilePath = filePath;
		mFileName = fileName;
		mThumbnailUri = thumbnailUri;
		mDate = date;
		mDateTime = dateTime;
		mSize = size;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Sets mDuration but no date, so mDate stays null and mDateTime stays 0.
	 */
	public MediaContentItem(int viewType, String fileName, String filePath, Uri thumbnailUri, long duration, int width, int height) {
		mViewType = viewType;
		mFileName = fileName;
		mFilePath = filePath;
		mThumbnailUri = thumbnailUri;
		mDuration = duration;
		mWidth = width;
		mHeight = height;
	}

	public MediaContentItem(int viewType, String filePath, String fileName, String thumbnailPath, String date, long dateTime, int width, int height) {
		mViewType = viewType;
		mFilePath = filePath;
		mFileName = fileName;
		mThumbnailPath = thumbnailPath;
		mDate = date;
		mDateTime = dateTime;
		mWidth = width;
		mHeight = height;
	}

	public MediaContentItem(long mediaId, int viewType, String filePath, String fileName, Uri thumbnailUri, String date, long dateTime, long size, int width, int height) {
		mMediaId = mediaId;
		mViewType = viewType;
		mIsSavedLocal = true;

		mFilePath = filePath;
		mFileName = fileName;
		mThumbnailUri = thumbnailUri;
		mDate = date;
		mDateTime = dateTime;
		mSize = size;
		mWidth = width;
		mHeight = height;
	}

	public MediaContentItem(long mediaId, int viewType, String filePath, String fileName, Uri thumbnailUri, String date, long dateTime, long duration, long size, int width, int height) {
		mMediaId = mediaId;
		mViewType = viewType;
		mIsSavedLocal = true;

		mFilePath = filePath;
		mFileName = fileName;
		mThumbnailUri = thumbnailUri;
		mDate = date;
		mDateTime = dateTime;
		mDuration = duration;
		mSize = size;
		mWidth = width;
		mHeight = height;
	}

	public MediaContentItem(int id, MediaListItem parentItem, int viewType, String filePath, long remoteFileId, String fileName, String thumbnailPath, String date, long dateTime, int width, int height) {
		this(id, parentItem, viewType);

		mFilePath = filePath;
		mRemoteFileId = remoteFileId;
		mFileName = fileName;
		mThumbnailPath = thumbnailPath;
		mDate = date;
		mDateTime = dateTime;
		mWidth = width;
		mHeight = height;
	}

	public MediaContentItem(int viewType, String fileName, String filePath, String thumbnailPath, int width, int height) {
		mViewType = viewType;
		mFileName = fileName;
		mFilePath = filePath;
		mThumbnailPath = thumbnailPath;
		mWidth = width;
		mHeight = height;
	}

	public MediaContentItem(int id, MediaListItem parentItem, int viewType, String filePath, long remoteFileId, String fileName, String thumbnailPath, String date, long dateTime, long duration, int width, int height) {
		this(id, parentItem, viewType);

		mFilePath = filePath;
		mRemoteFileId = remoteFileId;
		mFileName = fileName;
		mThumbnailPath = thumbnailPath;
		mDate = date;
		mDateTime = dateTime;
		mDuration = duration;
		mWidth = width;
		mHeight = height;
	}

	public MediaContentItem(int id, long mediaId, MediaListItem parentItem, int viewType, String filePath, String fileName, Uri thumbnailUri, String date, long dateTime, long duration, long size, int width, int height) {
		this(id, parentItem, viewType);

		mMediaId = mediaId;
		mIsSavedLocal = true;

		mFilePath = filePath;
		mFileName = fileName;
		mThumbnailUri = thumbnailUri;
		mDate = date;
		mDateTime = dateTime;
		mDuration = duration;
		mSize = size;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Takes the path and name from the File, so file must not be null. mDateTime is not set and
	 * stays 0.
	 */
	public MediaContentItem(int id, MediaListItem parentItem, int viewType, File file, String thumbnailPath, String date, int width, int height) {
		this(id, parentItem, viewType);

		mThumbnailPath = thumbnailPath;

		mFilePath = file.getAbsolutePath();
		mFileName = file.getName();
		mDate = date;

		mWidth = width;
		mHeight = height;
	}

	/**
	 * Replaces only the display fields. The id, date, size, duration and flags keep their current
	 * values.
	 */
	public void set(String fileName, String filePath, Uri thumbnailUri, int width, int height) {
		mFileName = fileName;
		mFilePath = filePath;
		mThumbnailUri = thumbnailUri;
		mWidth = width;
		mHeight = height;
	}

	// Parcelable

	protected MediaContentItem(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them. Adding, removing or
		// reordering a field on one side without the other shifts every later read.
		mId = in.readInt();
		mMediaId = in.readLong();
		mRemoteFileId = in.readLong();
		mViewType = in.readInt();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mFilePath = in.readString();
		mFileName = in.readString();
		mThumbnailPath = in.readString();
		mThumbnailUri = in.readParcelable(Uri.class.getClassLoader());
		mDate = in.readString();
		mDateTime = in.readLong();
		// Booleans travel as single bytes, and any nonzero byte reads back as true.
		mIsSavedLocal = (in.readByte() == 0) ? false : true;
		mHasLocation = (in.readByte() == 0) ? false : true;
		mIsChecked = (in.readByte() == 0) ? false : true;
		mIsDownloading = (in.readByte() == 0) ? false : true;
		mDownloadProgress = in.readInt();
		mDuration = in.readLong();
		mSize = in.readLong();
		// The parent's parcel code carries only its date, time, check flag and count. The rebuilt
		// parent therefore has an empty item list and is a separate object from the original.
		mParentItem = in.readParcelable(MediaListItem.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeLong(mMediaId);
		dest.writeLong(mRemoteFileId);
		dest.writeInt(mViewType);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mFilePath);
		dest.writeString(mFileName);
		dest.writeString(mThumbnailPath);
		dest.writeParcelable(mThumbnailUri, flags);
		dest.writeString(mDate);
		dest.writeLong(mDateTime);
		dest.writeByte((byte) (mIsSavedLocal ? 1 : 0));
		dest.writeByte((byte) (mHasLocation ? 1 : 0));
		dest.writeByte((byte) (mIsChecked ? 1 : 0));
		dest.writeByte((byte) (mIsDownloading ? 1 : 0));
		dest.writeInt(mDownloadProgress);
		dest.writeLong(mDuration);
		dest.writeLong(mSize);
		// Each item writes its own copy of the parent. Items that shared one parent come back with
		// distinct parent objects.
		dest.writeParcelable(mParentItem, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MediaContentItem> CREATOR = new Creator<MediaContentItem>() {
		@Override
		public MediaContentItem createFromParcel(Parcel in) {
			return new MediaContentItem(in);
		}

		@Override
		public MediaContentItem[] newArray(int size) {
			return new MediaContentItem[size];
		}
	};

	// Getter / Setter

	public int getId() {
		return mId;
	}

	public long getMediaId() {
		return mMediaId;
	}

	public long getRemoteFileId() {
		return mRemoteFileId;
	}

	public void setIsDownloading(boolean isDownloading) {
		mIsDownloading = isDownloading;
	}

	public void setDownloadProgress(int downloadProgress) {
		mDownloadProgress = downloadProgress;
	}

	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * Appends to the existing list rather than replacing it, so calling this twice duplicates the
	 * entries. It sets mHasLocation true even when the given list is empty, and a null list throws
	 * from addAll.
	 */
	public void setLocationList(ArrayList<LocationItem> locationList) {
		mLocationList.addAll(locationList);
		mHasLocation = true;
	}

	public boolean isSavedLocal() {
		return mIsSavedLocal;
	}

	public void setSavedLocal(boolean isSavedLocal) {
		mIsSavedLocal = isSavedLocal;
	}

	public boolean hasLocation() {
		return mHasLocation;
	}

	public void setIsChecked(boolean isChecked) {
		mIsChecked = isChecked;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setParentItem(MediaListItem parentItem) {
		mParentItem = parentItem;
	}

	public void setId(int id) {
		mId = id;
	}

	public MediaContentItem getSameRemoteItem() {
		return mSameRemoteItem;
	}

	public void setSameRemoteItem(MediaContentItem item) {
		mSameRemoteItem = item;
	}

	public MediaListItem getParentItem() {
		return mParentItem;
	}

	public String getThumbnailPath() {
		return mThumbnailPath;
	}

	public Uri getThumbnailUri() {
		return mThumbnailUri;
	}

	public void setThumbnailUri(Uri thumbnailUri) {
		mThumbnailUri = thumbnailUri;
	}

	public String getFilename() {
		return mFileName;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public boolean isVideo() {
		return (mViewType == VIEW_TYPE_VIDEO);
	}
}
