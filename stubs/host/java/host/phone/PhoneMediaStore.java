/*
 * Stand-in for the phone's MediaStore provider (authority "media") under Robolectric, which has
 * none: register it in a test with Robolectric.setupContentProvider(PhoneMediaStore.class, "media").
 * It keeps the phone's gallery in an in-memory SQLite table of files under the emulated external
 * storage: insert (DISPLAY_NAME, MIME_TYPE, RELATIVE_PATH) creates the file and its row (_data,
 * title, bucket_display_name, media_type), openFile opens the file, query/delete work on the rows
 * of content://media/external/{images,video}/media[/id] (delete also removes the file), and the
 * "scan_file" call returns the uri of a file it holds. Like the phone's media scanner it indexes
 * what it holds (on scan_file and before each query): the file's size, a photo's decoded
 * width and height, a video's width, height and duration (the camera stand-in's video form:
 * lines width=, height=, duration=), and tells the phone's media player each video's length, as
 * the phone's media framework would play any video it has. A delete request
 * (MediaStore.createDeleteRequest) gives the confirmation the system would show
 * (ACTION_CONFIRM_DELETE); deleteRequested(intent) is the user's yes. It makes no thumbnails
 * (thumbnail tables are empty, loadThumbnail finds none).
 */
package host.phone;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PhoneMediaStore extends ContentProvider {
    public static final String ACTION_CONFIRM_DELETE = "host.phone.action.CONFIRM_DELETE";
    private static final int TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The gallery lives only as long as this provider instance: nothing is persisted, unlike
        // the real provider's database.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, relative_path TEXT, bucket_display_name TEXT,"
                + " datetaken INTEGER, date_added INTEGER, width INTEGER, height INTEGER, latitude REAL,"
                + " longitude REAL, _size INTEGER, duration INTEGER)");
        return true;
    }

    /** The user allowed the delete request the confirmation intent carries: its items are deleted. */
    public int deleteRequested(Intent confirm) {
        int deleted = 0;
        ClipData uris = confirm.getClipData();
        for (int i = 0; uris != null && i < uris.getItemCount(); i++) {
            deleted += delete(uris.getItemAt(i).getUri(), null, null);
        }
        return deleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int mediaType = mediaTypeOf(uri);
        // Only DISPLAY_NAME, MIME_TYPE and RELATIVE_PATH are read; other values given (IS_PENDING,
        // DATE_TAKEN and the like) are dropped, while the real provider stores them.
        String displayName = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath == null) {
            relativePath = (mediaType == TYPE_VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/";
        }
        if (!relativePath.endsWith("/")) relativePath += "/";

        File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
        File file = new File(dir, displayName);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // An existing file of that name is reused and gets a second row, where the real
            // provider picks a new unique name.
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }

        String[] folders = relativePath.split("/");
        int dot = displayName.lastIndexOf('.');
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", displayName);
        row.put("title", dot > 0 ? displayName.substring(0, dot) : displayName);
        row.put("mime_type", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        row.put("media_type", mediaType);
        row.put("relative_path", relativePath);
        row.put("bucket_display_name", folders[folders.length - 1]);
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("datetaken", System.currentTimeMillis());
        row.put("width", 0);
        row.put("height", 0);
        row.put("_size", 0);
        row.put("duration", 0);
        long id = mDb.insert("files", null, row);
        return id == -1 ? null : ContentUris.withAppendedId(collectionOf(mediaType), id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isThumbnails(uri)) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        index();
        StringBuilder where = new StringBuilder();
        String[] args = scope(uri, where, selection, selectionArgs);
        return mDb.query("files", projection, where.toString(), args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        String[] args = scope(uri, where, selection, selectionArgs);
        // Rows change but files never move, unlike the real provider, which renames the file when
        // DISPLAY_NAME or RELATIVE_PATH is updated; width, height, size and duration are rewritten
        // by the next index().
        return mDb.update("files", values, where.toString(), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        String[] args = scope(uri, where, selection, selectionArgs);
        try (Cursor cursor = mDb.query("files", new String[]{"_data"}, where.toString(), args, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return mDb.delete("files", where.toString(), args);
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 4) return null;
        try (Cursor cursor = mDb.query("files", new String[]{"mime_type"}, "_id = ?",
                new String[]{segments.get(3)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** It makes no thumbnails: a thumbnail request (loadThumbnail) finds none, as for a file without one. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (opts != null && opts.containsKey(ContentResolver.EXTRA_SIZE)) {
            throw new FileNotFoundException("no thumbnail for " + uri);
        }
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("scan_file".equals(method)) {
            Bundle out = new Bundle();
            String path = arg != null ? arg : extras != null ? extras.getString(Intent.EXTRA_TEXT) : null;
            if (path != null) {
                index();
                try (Cursor cursor = mDb.query("files", new String[]{"_id", "media_type"}, "_data = ?",
                        new String[]{new File(path).getAbsolutePath()}, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(collectionOf(cursor.getInt(1)), cursor.getLong(0)));
                    }
                }
            }
            return out;
        }
        if (MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
            // the system's "allow deleting these?" screen; the user's yes is deleteRequested()
            Intent confirm = new Intent(ACTION_CONFIRM_DELETE);
            confirm.setClipData(extras.getParcelable("clip_data"));
            Bundle out = new Bundle();
            out.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
            return out;
        }
        return super.call(method, arg, extras);
    }

    /** Records what the phone's media scanner reads from each file (see the header). */
    private void index() {
        try (Cursor cursor = mDb.query("files", new String[]{"_id", "_data", "media_type"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(1));
                ContentValues values = new ContentValues();
                values.put("_size", file.length());
                if (cursor.getInt(2) == TYPE_IMAGE && file.isFile()) {
                    // only a file that is there: Robolectric's decoder creates a missing one
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    values.put("width", Math.max(bounds.outWidth, 0));
                    values.put("height", Math.max(bounds.outHeight, 0));
                } else if (cursor.getInt(2) == TYPE_VIDEO) {
                    Properties video = new Properties();
                    try (FileInputStream in = new FileInputStream(file)) {
                        video.load(in);
                    } catch (IOException | IllegalArgumentException e) {
                        // not readable as a video: nothing more to record
                    }
                    int duration = Integer.parseInt(video.getProperty("duration", "0"));
                    values.put("width", Integer.parseInt(video.getProperty("width", "0")));
                    values.put("height", Integer.parseInt(video.getProperty("height", "0")));
                    values.put("duration", duration);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
                }
                mDb.update("files", values, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
            }
        }
    }

    private File fileOf(long id) {
        try (Cursor cursor = mDb.query("files", new String[]{"_data"}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    /** Limits a statement to the uri's media type (and row), then the caller's selection. */
    private String[] scope(Uri uri, StringBuilder where, String selection, String[] selectionArgs) {
        int mediaType = mediaTypeOf(uri);
        List<String> segments = uri.getPathSegments();
        String id = segments.size() >= 4 ? segments.get(3) : segments.size() == 3 && "file".equals(segments.get(1)) ? segments.get(2) : null;
        int extra = (mediaType != 0 ? 1 : 0) + (id != null ? 1 : 0);
        String[] args = new String[extra + (selectionArgs != null ? selectionArgs.length : 0)];
        int i = 0;
        where.append("1");
        if (mediaType != 0) {
            where.append(" AND media_type = ?");
            args[i++] = String.valueOf(mediaType);
        }
        if (id != null) {
            where.append(" AND _id = ?");
            args[i++] = id;
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, i, selectionArgs.length);
        }
        return args;
    }

    private static boolean isThumbnails(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && "thumbnails".equals(segments.get(2));
    }

    private static int mediaTypeOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && "images".equals(segments.get(1))) return TYPE_IMAGE;
        if (segments.size() >= 2 && "video".equals(segments.get(1))) return TYPE_VIDEO;
        return 0;
    }

    private static Uri collectionOf(int mediaType) {
        return mediaType == TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mediaType == TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
    }
}
