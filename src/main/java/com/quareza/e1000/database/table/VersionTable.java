/*
 * Holds a single version code and name with the time it was written. insert deletes all rows
 * before adding one, so the three getters, each reading the first row with limit 1, see the latest
 * values. Each getter returns its empty marker when nothing is stored.
 */
package com.quareza.e1000.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VersionTable extends NormalBaseTable
{
    private static final String TABLE_NAME = "version";

    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_UPDATED_AT = "updated_at";

    public VersionTable(SQLiteOpenHelper database)
    {
        super(database);
    }

    /**
     * Returns 1 when the row was added and 0 when db.insert returned -1; updated_at is left to its
     * default.
     */
    public int insert(int versionCode, String versionName)
    {
        int successful = 0;
        SQLiteDatabase db = mInstance.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME + ";");

        ContentValues values = new ContentValues();
        values.put(KEY_VERSION_CODE, versionCode);
        values.put(KEY_VERSION_NAME, versionName);
        if(db.insert(TABLE_NAME, null, values) != -1)
        {
            successful = 1;
        }
        return successful;
    }

    /**
     * Returns -1 when the table is empty, so callers can tell that no version has been stored.
     */
    public int getVersionCode()
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        int versionCode = -1;
        Cursor cursor = db.rawQuery("select " + KEY_VERSION_CODE + " from " + TABLE_NAME + " limit 1;", null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            versionCode = cursor.getInt(0);
        }
        cursor.close();
        return versionCode;
    }

    /**
     * Returns null when no row exists.
     */
    public String getVersionName()
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        String versionName = null;
        Cursor cursor = db.rawQuery("select " + KEY_VERSION_NAME + " from " + TABLE_NAME + " limit 1;", null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            versionName = cursor.getString(0);
        }
        cursor.close();
        return versionName;
    }

    /**
     * SQLite's CURRENT_TIMESTAMP stores updated_at in UTC. datetime(..., 'localtime') shifts it to
     * the device's zone as yyyy-MM-dd HH:MM:SS text. Returns null when the table is empty.
     */
    public String getLatestUpdate()
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        String latestUpdate = null;
        Cursor cursor = db.rawQuery("select datetime(" + KEY_UPDATED_AT + ", 'localtime') from " + TABLE_NAME + " limit 1;", null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            latestUpdate = cursor.getString(0);
        }
        cursor.close();
        return latestUpdate;
    }

    /**
     * Empties the table; getVersionCode then returns -1 and the other getters return null.
     */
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
        sb.append(KEY_VERSION_CODE).append(" integer, ");
        sb.append(KEY_VERSION_NAME).append(" text, ");
        sb.append(KEY_UPDATED_AT).append(" datetime default CURRENT_TIMESTAMP");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change discards the stored version row.
        db.execSQL("drop table if exists " + TABLE_NAME + ";");
        onCreate(db);
    }
}
