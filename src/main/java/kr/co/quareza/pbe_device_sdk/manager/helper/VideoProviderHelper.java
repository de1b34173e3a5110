/*
 * Reads video entries from the Android media store for one bucket name, returning file paths,
 * ProviderItem records or thumbnail paths, and asks the store to build thumbnails that are
 * missing. The constructor calls init first, which sets the projections and sort orders that most
 * queries here share. Lookups by display name give video ids, which then feed a second query on
 * the thumbnails table. makeThumbnailInMediaStore uses hasThumbNail to pick ids with no thumbnail
 * file and requests one for each. The root-based getVideoPath also adds recordings found on disk
 * that the store has not indexed yet.
 */
package kr.co.quareza.pbe_device_sdk.manager.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.Thumbnails;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.helper.item.ProviderItem;

public class VideoProviderHelper {

	private ContentResolver mResolver;

	private String[] mVideoProjection;
	private String[] mThumbnailProjection;

	private String mSortOrder;
	private String mThumbnailSortOrder;

	public VideoProviderHelper(ContentResolver resolver) {
		mResolver = resolver;
		init();
	}

	/**
	 * Rebuilds the shared query settings: videos are sorted by title descending and thumbnails by
	 * video id descending, so the first row a lookup reads depends on these orders.
	 */
	public void init() {
		mVideoProjection = new String[] {
			Media._ID,
			Media.DATA,
			Media.TITLE,
			Media.MIME_TYPE,
			Media.DURATION,
			Media.DATE_TAKEN,
			Media.WIDTH,
			Media.HEIGHT,
			Media.SIZE
		};
		mThumbnailProjection = new String[] {
			Thumbnails.VIDEO_ID,
			Thumbnails.DATA
		};
		mSortOrder = Media.TITLE + " DESC";
		mThumbnailSortOrder = Thumbnails.VIDEO_ID + " DESC";
	}

	/**
	 * Collects the store ids of videos in bucket division whose display name equals any entry of
	 * name. The selection is "bucket=? and (name=? or name=? ...)", with args[0] the bucket and
	 * args[i+1] set from name[i], so two names give three args. An empty array returns an empty
	 * list and runs no query.
	 */
	private ArrayList<Long> getThumbIds(String division, String[] name) {
		ArrayList<Long> thumbs = new ArrayList<>();
		String query;
		if(name.length > 0) {
			String[] args = new String[name.length + 1];
			args[0] = String.valueOf(division);
			args[1] = String.valueOf(name[0]);
			query = Media.BUCKET_DISPLAY_NAME + "=? and (" + Media.DISPLAY_NAME + " = ?";
			for(int i = 1 ; i < name.length ; i++) {
				query += " or " + Media.DISPLAY_NAME + " = ?";
				args[i + 1] = String.valueOf(name[i]);
			}
			query += ")";
			Cursor mCursor = mResolver.query(Media.EXTERNAL_CONTENT_URI, mVideoProjection,
					query, args, mSortOrder);
			if(mCursor != null && mCursor.moveToFirst()) {
				do {
					thumbs.add(mCursor.getLong(mCursor.getColumnIndex(Media._ID)));
				} while(mCursor.moveToNext());
			}
			if(mCursor != null) mCursor.close();
		}
		return thumbs;
	}

	/**
	 * Returns the id of the first video whose display name equals filename, in descending title
	 * order, or null when nothing matches or the cursor is null.
	 */
	private Long getThumbId(String filename) {
		String query;
		query = Media.DISPLAY_NAME + " = ?";
		Cursor mCursor = mResolver.query(Media.EXTERNAL_CONTENT_URI, mVideoProjection,
				query, new String[] {String.valueOf(filename)}, mSortOrder);
		Long thumb = null;
		if(mCursor != null && mCursor.moveToFirst()) {
			thumb = mCursor.getLong(mCursor.getColumnIndex(Media._ID));
		}
		if(mCursor != null) mCursor.close();
		return thumb;
	}

	/**
	 * Builds the same bucket and display-name selection as getThumbIds but returns each match's
	 * DATA file path; an empty name array gives an empty list.
	 */
	public ArrayList<String> getVideoPath(String division, String[] name) {
		ArrayList<String> list = new ArrayList<>();
		String query;
		if(name.length > 0) {
			String[] args = new String[name.length + 1];
			args[0] = String.valueOf(division);
			args[1] = String.valueOf(name[0]);
			query = Media.BUCKET_DISPLAY_NAME + "=? and (" + Media.DISPLAY_NAME + " = ?";
			for(int i = 1 ; i < name.length ; i++) {
				query += " or " + Media.DISPLAY_NAME + " = ?";
				args[i + 1] = String.valueOf(name[i]);
			}
			query += ")";
			Cursor mCursor = mResolver.query(Media.EXTERNAL_CONTENT_URI, mVideoProjection,
					query, args, mSortOrder);
			if(mCursor != null && mCursor.moveToFirst()) {
				do {
					String path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
					list.add(path);
				} while(mCursor.moveToNext());
			}
			if(mCursor != null) mCursor.close();
		}
		return list;
	}

	/**
	 * Lists bucket entries whose path contains root and whose title has the REC_ pattern, with an
	 * optional "(n)" suffix. Each kept title gets the extension taken from its mime subtype, so
	 * REC_12345678_7 with video/mp4 becomes REC_12345678_7.mp4. If nothing matches, an empty list
	 * is returned.
	 */
	public ArrayList<ProviderItem> getVideoPath(String division, String root) {
		ArrayList<ProviderItem> list = new ArrayList<>();
		final ArrayList<String> names = new ArrayList<>();
		Cursor mCursor = mResolver.query(Media.EXTERNAL_CONTENT_URI, mVideoProjection,
				Media.BUCKET_DISPLAY_NAME + " = ?", new String[] {division}, mSortOrder);
		if(mCursor != null && mCursor.moveToFirst()) {
			String dirPath = null;
			do {
				String path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
				if(path.contains(root)) {
					long id = mCursor.getLong(mCursor.getColumnIndex(Media._ID));
					String mime_type = mCursor.getString(mCursor.getColumnIndex(Media.MIME_TYPE));
					// Drops the type prefix from the mime type, so video/mp4 leaves mp4.
					mime_type = mime_type.replaceAll("[a-zA-Z]+/", "");
					String title = mCursor.getString(mCursor.getColumnIndex(Media.TITLE));
					if(title.matches("REC_[0-9]{8}_[0-9]+(\\([0-9]+\\))?")) {
						title += "." + mime_type;
						names.add(title);
						// The directory comes from the first kept entry by deleting its file name
						// from the path. All later disk files are searched in that one directory.
						if(dirPath == null) {
							dirPath = path.replace(title, "");
						}
						long date = mCursor.getLong(mCursor.getColumnIndex(Media.DATE_TAKEN));
						long duration = mCursor.getLong(mCursor.getColumnIndex(Media.DURATION));
						int width = mCursor.getInt(mCursor.getColumnIndex(Media.WIDTH));
						int height = mCursor.getInt(mCursor.getColumnIndex(Media.HEIGHT));
						long size = mCursor.getLong(mCursor.getColumnIndex(Media.SIZE));
						list.add(new ProviderItem(id, title, path, width, height, date, duration, size));
					}
				}
			} while(mCursor.moveToNext());
			mCursor.close();
			// Add recordings present in the directory but not yet indexed by the media store,
			// inserted before the first entry whose name sorts lower
			if(dirPath != null) {
				File dir = new File(dirPath);
				String[] files = dir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// Accepts only .mp4 recordings whose names were not already added from the
						// store, so no file is listed twice.
						if(filename.matches("REC_[0-9]{8}_[0-9]+(\\([0-9]+\\))?\\.mp4") && !names.contains(filename)) {
							return true;
						}
						return false;
					}
				});
				if(files != null) {
					int listSize = list.size();
					for(String file : files) {
						// Finds the first list entry whose Util.makeStringToCorrectLong value is
						// lower than the file's; p stays -1 when none is lower, and the file then
						// goes at the end.
						int p = -1;
						for(int i = 0 ; i < listSize ; i++) {
							if(Util.makeStringToCorrectLong(list.get(i).mTitle) < Util.makeStringToCorrectLong(file)) {
								p = i;
								break;
							}
						}
						String path = dirPath + "/" + file;
						long duration = 0;
						// The duration is read from the file's own metadata. Any failure, such as
						// a missing key making parseLong throw, leaves it at 0. The retriever is
						// released in finally on both paths.
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						try {
							retriever.setDataSource(path);
							duration = Long.parseLong(retriever.extractMetadata(
									MediaMetadataRetriever.METADATA_KEY_DURATION));
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								retriever.release();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A file missing from the store gets id -1, width, height and date 0, its
						// size from the file, and its duration stays 0 if the metadata read fails.
						// Inserting at p keeps the list in descending order, and listSize is
						// refreshed so later files can land after this one.
						list.add(p == -1 ? listSize : p, new ProviderItem(-1, file, path, 0, 0, 0, duration, new File(path).length()));
						listSize = list.size();
					}
				}
			}
		} else if(mCursor != null) {
			mCursor.close();
		}
		return list;
	}

	/**
	 * Finds a single video in the bucket by title. The .jpeg, .jpg and .mp4 endings are removed
	 * from name because store titles have no extension. Only the first row is checked: if its path
	 * does not contain root, null is returned. The returned title gets the mime subtype back as
	 * its extension.
	 */
	public ProviderItem getProviderItem(String division, String root, String name) {
		ProviderItem item = null;
		String query = Media.BUCKET_DISPLAY_NAME + "=? and " +
					Media.TITLE + " = ?";
		String[] args = new String[] {String.valueOf(division), name.replaceAll("(.jpeg|.jpg|.mp4)", "")};
		Cursor mCursor = mResolver.query(Media.EXTERNAL_CONTENT_URI, mVideoProjection,
				query, args, mSortOrder);
		if(mCursor != null && mCursor.moveToFirst()) {
			String path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
			if(path.contains(root)) {
				long id = mCursor.getLong(mCursor.getColumnIndex(Media._ID));
				String mime_type = mCursor.getString(mCursor.getColumnIndex(Media.MIME_TYPE));
				mime_type = mime_type.replaceAll("[a-zA-Z]+/", "");
				String title = mCursor.getString(mCursor.getColumnIndex(Media.TITLE)) + "." + mime_type;
				long date = mCursor.getLong(mCursor.getColumnIndex(Media.DATE_TAKEN));
				long duration = mCursor.getLong(mCursor.getColumnIndex(Media.DURATION));
				int width = mCursor.getInt(mCursor.getColumnIndex(Media.WIDTH));
				int height = mCursor.getInt(mCursor.getColumnIndex(Media.HEIGHT));
				long size = mCursor.getLong(mCursor.getColumnIndex(Media.SIZE));
				item = new ProviderItem(id, title, path, width, height, date, duration, size);
			}
		}
		if(mCursor != null) mCursor.close();
		return item;
	}

	/**
	 * Gives thumbnail file paths for the named videos. The video ids are written straight into an
	 * OR selection with no bind args, and rows come back in descending video id order, not in the
	 * order of name. Videos with no thumbnail row add nothing.
	 */
	public ArrayList<String> getThumbNailPaths(String division, String[] name) {
		ArrayList<String> thumbnails = new ArrayList<>();
		ArrayList<Long> thumbs = getThumbIds(division, name);
		int size = thumbs.size();
		if(size > 0) {
			String query = Thumbnails.VIDEO_ID + " = \"" + thumbs.get(0) + "\"";
			for(int i = 1 ; i < size ; i++) {
				query += " or " +  Thumbnails.VIDEO_ID + " = \"" + thumbs.get(i) + "\"";
			}
			Cursor mCursor = mResolver.query(Thumbnails.EXTERNAL_CONTENT_URI,
					mThumbnailProjection, query, null, mThumbnailSortOrder);
			if(mCursor != null && mCursor.moveToFirst()) {
				do {
					thumbnails.add(mCursor.getString(mCursor.getColumnIndex(Thumbnails.DATA)));
				} while(mCursor.moveToNext());
				mCursor.close();
			}
		}
		return thumbnails;
	}

	/**
	 * Resolves filename to a video id through getThumbId, then returns the DATA path of the first
	 * thumbnail row for that id, or null.
	 */
	public String getThumbNailPath(String filename) {
		String thumbnail = null;
		Long thumb = getThumbId(filename);
		if(thumb != null) {
			String query = Thumbnails.VIDEO_ID + " = " + thumb;
			Cursor mCursor = mResolver.query(Thumbnails.EXTERNAL_CONTENT_URI,
					mThumbnailProjection, query, null, mThumbnailSortOrder);
			if(mCursor != null && mCursor.moveToFirst()) {
				thumbnail = mCursor.getString(mCursor.getColumnIndex(Thumbnails.DATA));
				mCursor.close();
			}
		}
		return thumbnail;
	}

	/**
	 * Looks up the video id by exact DATA path, then returns that id's thumbnail path, or null
	 * when the path is not indexed.
	 */
	public String getThumbnail(String path) {
		String thumbnail = null;
		Cursor cursor = mResolver.query(Media.EXTERNAL_CONTENT_URI, new String[] {Media._ID},
				Media.DATA + "=?", new String[] {path}, null);
		if(cursor != null && cursor.moveToFirst()) {
			long id = cursor.getLong(cursor.getColumnIndex(Media._ID));
			// Makes the media store create the thumbnail if it does not exist yet
			Thumbnails.getThumbnail(mResolver, id, Thumbnails.MINI_KIND, null);
			thumbnail = getThumbNailPathById(id);
			cursor.close();
		}
		return thumbnail;
	}

	/**
	 * Returns the content Uri of the video row itself, matched by exact DATA path; id 42, for
	 * example, gives the external video Uri with /42 appended. It returns null when the path is
	 * not found.
	 */
	public Uri getThumbnailUri(String path) {
		Uri uri = null;
		Cursor cursor = mResolver.query(Media.EXTERNAL_CONTENT_URI, new String[] {Media._ID},
				Media.DATA + "=?", new String[] {path}, null);
		if(cursor != null && cursor.moveToFirst()) {
			long id = cursor.getLong(cursor.getColumnIndex(Media._ID));
			uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
			cursor.close();
		}
		return uri;
	}

	/**
	 * Returns the file path of the first thumbnail row for video id, or null when the store has
	 * none.
	 */
	public String getThumbNailPathById(long id) {
		String thumbnail = null;
		String query = Thumbnails.VIDEO_ID + " = " + id;
		Cursor mCursor = mResolver.query(Thumbnails.EXTERNAL_CONTENT_URI,
				mThumbnailProjection, query, null, mThumbnailSortOrder);
		if(mCursor != null && mCursor.moveToFirst()) {
			thumbnail = mCursor.getString(mCursor.getColumnIndex(Thumbnails.DATA));
			mCursor.close();
		}
		return thumbnail;
	}

	/**
	 * Returns the ids of matching videos that still need a thumbnail. It starts from all matched
	 * ids and removes each one whose thumbnail row points to a file that exists. Ids with no
	 * thumbnail row, or whose file is gone, stay in the list.
	 */
	private ArrayList<Long> hasThumbNail(String division, String[] name) {
		ArrayList<Long> thumbs = getThumbIds(division, name);
		int size = thumbs.size();
		if(size > 0) {
			String query = Thumbnails.VIDEO_ID + " = \"" + thumbs.get(0) + "\"";
			for(int i = 1 ; i < size ; i++) {
				query += " or " +  Thumbnails.VIDEO_ID + " = \"" + thumbs.get(i) + "\"";
			}
			Cursor mCursor = mResolver.query(Thumbnails.EXTERNAL_CONTENT_URI,
					mThumbnailProjection, query, null, null);
			if(mCursor != null && mCursor.moveToFirst()) {
				do {
					File file = new File(mCursor.getString(mCursor.getColumnIndex(Thumbnails.DATA)));
					if(file.exists()) {
						// Boxing with Long.valueOf makes remove drop the matching id value rather
						// than treat the number as a list index.
						thumbs.remove(Long.valueOf(mCursor.getLong(mCursor.getColumnIndex(Thumbnails.VIDEO_ID))));
					}
				} while(mCursor.moveToNext());
				mCursor.close();
			}
		}
		return thumbs;
	}

	/**
	 * Requests a full-screen thumbnail for each id that lacks one; the returned bitmaps are
	 * discarded, so the calls run only for their effect on the store.
	 */
	public void makeThumbnailInMediaStore(String division, String[] name) {
		ArrayList<Long> thumbs = hasThumbNail(division, name);
		for(long thumb : thumbs) {
			getThumbnailBitmap(thumb);
		}
	}

	private Bitmap getThumbnailBitmap(long index) {
		return Thumbnails.getThumbnail(mResolver, index, Thumbnails.FULL_SCREEN_KIND, null);
	}
}
