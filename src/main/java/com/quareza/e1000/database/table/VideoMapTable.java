/*
 * Tracks, for each recorded video name, whether it has map data and the latitude and longitude to
 * show it at. insert adds a name only once through doInsert, and hasMap answers for a batch of
 * file names in one query. getHasMapVideoList builds map cluster items for every row whose has_map
 * flag is 1.
 */
package com.quareza.e1000.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quareza.e1000.item.MapClusterItem;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoMapTable extends NormalBaseTable
{
    private static final String TABLE_NAME = "video_map";

    private static final String KEY_VIDEO_NAME = "video_name";
    private static final String KEY_HAS_MAP = "has_map";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_CREATED_AT = "created_at";

    public VideoMapTable(SQLiteOpenHelper database)
    {
        super(database);
    }

    /**
     * Stores hasMap as 1 or 0 because the column is an integer; hasMap and getHasMapVideoList
     * compare it against 1.
     */
    private void doInsert(String videoName, boolean hasMap, double latitude, double longitude)
    {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VIDEO_NAME, videoName);
        values.put(KEY_HAS_MAP, (hasMap) ? 1 : 0);
        values.put(KEY_LATITUDE, latitude);
        values.put(KEY_LONGITUDE, longitude);
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Counts rows with this name first and writes only when the count is 0. A second call for the
     * same video therefore keeps the first location and flag.
     */
    public void insert(String videoName, boolean hasMap, double latitude, double longitude)
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + KEY_VIDEO_NAME + " = ?;",
                new String[]{ String.valueOf(videoName) });
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if(cursor.getInt(0) == 0)
            {
                doInsert(videoName, hasMap, latitude, longitude);
            }
        }
        cursor.close();
    }

    /**
     * Returns flags aligned with files by index; names absent from the table stay false. A null
     * array returns a single false, an empty array an empty one.
     */
    public boolean[] hasMap(String[] files)
    {
        if(files == null)
        {
            return new boolean[]{false};
        }
        if(files.length == 0)
        {
            return new boolean[0];
        }
        // names are quoted inline, so single quotes are doubled to keep them literal
        String fileList = String.valueOf(files[0]).replace("'", "''");
        // Maps each name to its index in files. For duplicate names the later index overwrites the
        // earlier one, so only the last copy's slot is set.
        HashMap<String, Integer> mapArray = new HashMap<String, Integer>();
        mapArray.put(files[0], 0);
        boolean hasMapList[] = new boolean[files.length];
        if(files.length > 1)
        {
            for(int i = 1; i < files.length; i++)
            {
                mapArray.put(files[i], i);
                // For files {a.mp4, it's.mp4} this builds a.mp4','it''s.mp4, which the query wraps
                // as in ('a.mp4','it''s.mp4').
                fileList += "','" + String.valueOf(files[i]).replace("'", "''");
            }
        }
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor cursor = db.rawQuery("select " + KEY_VIDEO_NAME + ", " + KEY_HAS_MAP + " from " + TABLE_NAME + " where " +
                KEY_VIDEO_NAME + " in ('" + fileList + "')", null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do
            {
                // Names come back as stored, so a row matches only a key with the exact same
                // string. Its flag is true only for has_map 1.
                if(mapArray.containsKey(cursor.getString(0)))
                {
                    hasMapList[mapArray.get(cursor.getString(0))] = (cursor.getInt(1) == 1);
                }
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return hasMapList;
    }

    public ArrayList<MapClusterItem> getHasMapVideoList()
    {
        ArrayList<MapClusterItem> list = new ArrayList<MapClusterItem>();
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor cursor = db.rawQuery("select " + KEY_VIDEO_NAME + ", " + KEY_LATITUDE + ", " + KEY_LONGITUDE +
                " from " + TABLE_NAME + " where " + KEY_HAS_MAP + " = 1;", null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do
            {
                // Each row becomes one item built with the value 1 and its stored coordinates. No
                // matching rows gives an empty list rather than null.
                list.add(new MapClusterItem(cursor.getString(0), 1, cursor.getDouble(1), cursor.getDouble(2)));
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void clear()
    {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME + ";");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(TABLE_NAME).append(" ( ");
        sb.append("_id integer primary key autoincrement, ");
        sb.append(KEY_VIDEO_NAME).append(" text, ");
        sb.append(KEY_HAS_MAP).append(" integer, ");
        // The double type gives these columns SQLite's REAL affinity, so getDouble reads back the
        // stored coordinates.
        sb.append(KEY_LATITUDE).append(" double, ");
        sb.append(KEY_LONGITUDE).append(" double, ");
        sb.append(KEY_CREATED_AT).append(" datetime default CURRENT_TIMESTAMP");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A version change drops every video's map record.
        db.execSQL("drop table if exists " + TABLE_NAME + ";");
        onCreate(db);
    }
}
