/*
 * Holds one media entry as plain fields. The first constructor makes a video record with a
 * duration, and the second makes an image record with latitude and longitude but no duration.
 */
package kr.co.quareza.pbe_device_sdk.manager.helper.item;

public class ProviderItem {

	private final long mId;

	public final static int TYPE_VIDEO	= 0;
	public final static int TYPE_IMAGE	= 1;

	/**
	 * Stays TYPE_VIDEO unless the image constructor sets TYPE_IMAGE; fields a constructor does not
	 * set keep zero.
	 */
	public int mType = TYPE_VIDEO;

	public String mTitle;
	public String mPath;

	public double mLatitude;
	public double mLongitude;

	public int mWidth;
	public int mHeight;

	public long mDate;
	public long mDuration;
	public long mSize;

	public ProviderItem(long id, String title, String path, int width, int height, long date, long duration, long size) {
		mId = id;
		mTitle = title;
		mPath = path;
		mWidth = width;
		mHeight = height;
		mDate = date;
		mDuration = duration;
		mSize = size;
	}

	public ProviderItem(long id, String title, String path, int width, int height, long date, long size,
			double latitude, double longitude) {
		mType = TYPE_IMAGE;
		mId = id;
		mTitle = title;
		mPath = path;
		mWidth = width;
		mHeight = height;
		mDate = date;
		mLatitude = latitude;
		mLongitude = longitude;
		mSize = size;
	}

	public long getId() {
		return mId;
	}
}
