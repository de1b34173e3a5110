/*
 * Queries the external MediaStore image table through one ContentResolver and returns file paths,
 * row ids or ProviderItem records. Rows can be filtered by bucket display name, display name,
 * title, a substring of the file path, or a nonzero latitude. Thumbnail lookups run in two steps:
 * an image query yields _ID values, which then select rows of the thumbnails table by IMAGE_ID.
 * The constructor calls init() once, which fills the projections and sort orders that every query
 * method shares. Each cursor is closed after its rows are read, and a null cursor yields an empty
 * list or null.
 */
package kr.co.quareza.pbe_device_sdk.manager.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.helper.item.ProviderItem;

public class PhotoProviderHelper {

    /**
     * Image columns fetched by the queries that use this projection. Rows are read by column name
     * through getColumnIndex, so the order here is free, but a column dropped from this list would
     * make its lookup return -1.
     */
    private String[] mImageProjection;
    /**
     * IMAGE_ID ties a thumbnail row back to the image row's _ID, and DATA is the thumbnail file's
     * path.
     */
    private String[] mThumbnailProjection;
    private String mSortOrder;
    private String mThumbnailSortOrder;

    /**
     * Caller-supplied resolver. It is used for every query and for each thumbnail generation call.
     */
    private ContentResolver mResolver;

    public PhotoProviderHelper(ContentResolver resolver) {
        mResolver = resolver;

        init();
    }

    /**
     * Must run before any query, since the query methods pass these fields straight to the
     * resolver. The constructor guarantees this order.
     */
    private void init() {
        mImageProjection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.SIZE
        };

        mThumbnailProjection = new String[]{
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.ImageColumns.DATA
        };

        // Image rows come back in descending title order, so single-row lookups take the row whose
        // title sorts last.
        mSortOrder = MediaStore.Images.ImageColumns.TITLE + " DESC";
        mThumbnailSortOrder = MediaStore.Images.Thumbnails.IMAGE_ID + " DESC";
    }

    /**
     * Returns the _ID of every image in the bucket whose display name equals any of the given
     * names. An empty array returns an empty list without querying, and a null array throws on
     * length.
     */
    private ArrayList<Long> getThumbIds(String bucket, String[] displayNames) {
        ArrayList<Long> imageIds = new ArrayList<>();
        int count = displayNames.length;
        if(count > 0) {
            // One slot for the bucket plus one per name, so name i lands at index i + 1.
            String[] selectionArgs = new String[count + 1];
            selectionArgs[0] = String.valueOf(bucket);
            selectionArgs[1] = String.valueOf(displayNames[0]);
            // For bucket "Camera" and names {"a.jpg", "b.jpg"}, the loop ends with
            // "bucket_display_name=? and (_display_name = ? or _display_name = ?)" and args
            // {"Camera", "a.jpg", "b.jpg"}. The closing parenthesis is appended after the loop.
            String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=? and (" + MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?";
            for (int i = 1; i < count; i++) {
                selection = selection + " or " + MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?";
                selectionArgs[i + 1] = String.valueOf(displayNames[i]);
            }
            selection += ")";

            Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageProjection, selection, selectionArgs, mSortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        imageIds.add(id);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return imageIds;
    }

    /**
     * Looks up a display name in any bucket and returns the _ID of the first row in
     * descending-title order. Returns null when nothing matches or the cursor is null.
     */
    private Long getThumbId(String displayName) {
        Long imageId = null;

        String selection = MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?";

        Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageProjection, selection, new String[] { String.valueOf(displayName) }, mSortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            }
            cursor.close();
        }

        return imageId;
    }

    /**
     * Builds the same bucket-plus-names selection as getThumbIds, but collects each row's DATA
     * file path instead of its id. An empty name array gives an empty list.
     */
    public ArrayList<String> getImagePath(String bucket, String[] displayNames) {
        ArrayList<String> paths = new ArrayList<>();
        int count = displayNames.length;
        if(count > 0) {
            String[] selectionArgs = new String[count + 1];
            selectionArgs[0] = String.valueOf(bucket);
            selectionArgs[1] = String.valueOf(displayNames[0]);
            String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=? and (" + MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?";
            for (int i = 1; i < count; i++) {
                selection = selection + " or " + MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?";
                selectionArgs[i + 1] = String.valueOf(displayNames[i]);
            }
            selection += ")";

            Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageProjection, selection, selectionArgs, mSortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        paths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return paths;
    }

    /**
     * Lists bucket images whose DATA path contains type and whose title has the camera-style shape
     * checked below, packing each into a ProviderItem.
     */
    public ArrayList<ProviderItem> getImagePath(String bucket, String type) {
        ArrayList<ProviderItem> items = new ArrayList<>();

        String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";

        Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageProjection, selection, new String[] { bucket }, mSortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String dataPath = cursor.getString(idx);

                    // Plain substring test on the full path. An empty type matches every row.
                    if(dataPath.contains(type)) {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)).replaceAll("[a-zA-Z]+/", "");
                        String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                        // Only titles such as "IMG_12345678_9" pass: the prefix, eight digits, an
                        // underscore, then one or more digits. The ".jpg" suffix is added to the
                        // title regardless of the actual MIME type.
                        if(fileName.matches("IMG_" + "[0-9]{8}_[0-9]+")) {
                            fileName = fileName + "." + "jpg";
                            long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                            int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                            int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                            double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                            double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));

                            items.add(new ProviderItem(id, fileName, dataPath, width, height, dateTaken, size, latitude, longitude));
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return items;
    }

    /**
     * Like the type-filtered getImagePath, but it keeps only rows whose stored latitude is not 0.0
     * and applies no title pattern.
     */
    public ArrayList<ProviderItem> getLocationImagePath(String bucket, String type) {
        ArrayList<ProviderItem> items = new ArrayList<>();

        String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?";
        // The latitude test runs inside the database query, so rows without a location never reach
        // the loop.
        selection += " and " + MediaStore.Images.ImageColumns.LATITUDE + " != 0.0";

        Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageProjection, selection, new String[] { String.valueOf(bucket) }, mSortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String dataPath = cursor.getString(idx);

                    if(dataPath.contains(type)) {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)).replaceAll("[a-zA-Z]+/", "");
                        // Every name gets ".jpg" appended, whatever the file's real format.
                        String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)) + "." + "jpg";
                        long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                        int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                        int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                        double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                        double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));

                        items.add(new ProviderItem(id, fileName, dataPath, width, height, dateTaken, size, latitude, longitude));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return items;
    }

    /**
     * Finds one image by bucket and title and returns it as a ProviderItem. Returns null when no
     * row matches, or when the first row's path does not contain type.
     */
    public ProviderItem getProviderItem(String bucket, String type, String fileName) {
        ProviderItem item = null;

        String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?";
        selection += " and " + MediaStore.Images.ImageColumns.TITLE + "=?";
        // The title column holds the name without an extension, so the extension is stripped
        // before matching. For example, "IMG_1.jpg" is matched as "IMG_1".
        String[] selectionArgs = new String[] { String.valueOf(bucket), fileName.replaceAll("(.jpeg|.jpg|.mp4)", "") };

        Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageProjection, selection, selectionArgs, mSortOrder);
        if (cursor != null) {
            // Only the first row in descending-title order is examined. Later rows with the same
            // title are never checked against type.
            if (cursor.moveToFirst()) {
                String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                if(dataPath.contains(type)) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)).replaceAll("[a-zA-Z]+/", "");
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)) + "." + "jpg";
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                    double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));

                    item = new ProviderItem(id, name, dataPath, width, height, dateTaken, size, latitude, longitude);
                }
            }
            cursor.close();
        }

        return item;
    }

    /**
     * Resolves image ids for the given bucket and names, then returns the file paths of their
     * thumbnail rows in descending IMAGE_ID order. Images without a thumbnail row simply
     * contribute nothing, so the result can be shorter than the name list.
     */
    public ArrayList<String> getThumbNailPaths(String bucket, String[] displayNames) {
        ArrayList<String> paths = new ArrayList<>();

        ArrayList<Long> imageIds = getThumbIds(bucket, displayNames);

        int count = imageIds.size();
        if(count > 0) {
            // Each id becomes one OR clause, for example IMAGE_ID = "12" or IMAGE_ID = "15". No
            // selection arguments are passed.
            String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = \"" + imageIds.get(0) + "\"";
            for (int i = 1; i < count; i++) {
                selection = selection + " or " + MediaStore.Images.Thumbnails.IMAGE_ID + " = \"" + imageIds.get(i) + "\"";
            }

            Cursor cursor = mResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, mThumbnailProjection, selection, null, mThumbnailSortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        paths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return paths;
    }

    /**
     * Finds the first image with this display name, then returns its first thumbnail path. Returns
     * null if either lookup finds nothing.
     */
    public String getThumbNailPath(String displayName) {
        String path = null;
        Long imageId = getThumbId(displayName);
        if(imageId != null) {
            String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = " + imageId;

            Cursor cursor = mResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, mThumbnailProjection, selection, null, mThumbnailSortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Returns the path of the first thumbnail row for this image id, or null when the thumbnails
     * table has no row for it.
     */
    public String getThumbNailPathById(long imageId) {
        String path = null;
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = " + imageId;

        Cursor cursor = mResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, mThumbnailProjection, selection, null, mThumbnailSortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }


    /**
     * Starts from the ids of the named images and removes each id whose thumbnail file exists on
     * disk. The ids left are images with no thumbnail row, or whose thumbnail file is missing.
     */
    private ArrayList<Long> hasThumbNail(String bucket, String[] displayNames) {
        ArrayList<Long> imageIds = getThumbIds(bucket, displayNames);

        int count = imageIds.size();
        if(count > 0) {
            String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = \"" + imageIds.get(0) + "\"";
            for (int i = 1; i < count; i++) {
                selection = selection + " or " + MediaStore.Images.Thumbnails.IMAGE_ID + " = \"" + imageIds.get(i) + "\"";
            }

            Cursor cursor = mResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, mThumbnailProjection, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        File file = new File(path);
                        if(file.exists()) {
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                            // id is a primitive long, which cannot narrow to the int index
                            // overload. It is therefore boxed and removes the matching Long value
                            // from the list.
                            imageIds.remove(id);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return imageIds;

    }

    /**
     * Finds the image row whose DATA equals path and returns its thumbnail file path. Returns null
     * when the path is not in MediaStore or no thumbnail row exists.
     */
    public String getThumbnail(String path) {
        String thumbnailPath = null;
        Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // The returned bitmap is discarded. The call is made for its effect on
                // MediaStore's thumbnail records, which the following getThumbNailPathById query
                // reads.
                MediaStore.Images.Thumbnails.getThumbnail(mResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                thumbnailPath = getThumbNailPathById(id);
            }
            cursor.close();
        }
        return thumbnailPath;
    }

    /**
     * Triggers the same thumbnail generation as getThumbnail. It returns the content URI of the
     * image row itself, such as the external images URI with "/42" appended, not a thumbnail URI.
     */
    public Uri getThumbnailUri(String path) {
        Uri uri = null;
        Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                MediaStore.Images.Thumbnails.getThumbnail(mResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
            cursor.close();
        }
        return uri;
    }

    /**
     * Requests a MINI_KIND thumbnail for each named image that hasThumbNail reports as lacking
     * one. The results are discarded, and the calls run synchronously on the caller's thread.
     */
    public void makeThumbnailInMediaStore(final String bucket, final String[] displayNames) {
        ArrayList<Long> imageIds = hasThumbNail(bucket, displayNames);
        for(Long id : imageIds) {
            getThumbNail(id);
        }
    }

    private Bitmap getThumbNail(long id) {
        return MediaStore.Images.Thumbnails.getThumbnail(mResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }
}
