/*
 * Keeps details of one firmware file: its name, size, MD5 text and whether it is a delta or full
 * image. insert empties the table before adding its row, so getInfo, which reads the first row,
 * sees the latest file recorded, and clear removes it.
 */
package com.quareza.e1000.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quareza.e1000.database.FirmwareItem;

public class FirmwareTable extends NormalBaseTable
{
    private static final String TABLE_NAME = "firmware";

    /**
     * These values are stored in the type column by insert and read back by getInfo.
     */
    public static final int FIRMWARE_TYPE_DELTA = 1;
    public static final int FIRMWARE_TYPE_FULL = 2;

    private static final String KEY_NAME = "name";
    private static final String KEY_SIZE = "size";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CREATE_AT = "create_at";

    public FirmwareTable(SQLiteOpenHelper database)
    {
        super(database);
    }

    /**
     * Returns 1 on success and 0 when db.insert returns -1. The delete has already run by then, so
     * a failed insert leaves the table empty.
     */
    public int insert(String name, long size, String md5, int type)
    {
        int successful = 0;
        SQLiteDatabase db = mInstance.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME + ";");

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_SIZE, size);
        values.put(KEY_MD5, md5);
        values.put(KEY_TYPE, type);
        if(db.insert(TABLE_NAME, null, values) != -1)
        {
            successful = 1;
        }
        return successful;
    }

    /**
     * Returns null when no file is recorded. The column order in the select matches the getString,
     * getLong and getInt indexes 0 to 3.
     */
    public FirmwareItem getInfo()
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        FirmwareItem item = null;
        Cursor cursor = db.rawQuery("select name, size, md5, type from " + TABLE_NAME + " limit 1;", null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            item = new FirmwareItem(cursor.getString(0), cursor.getLong(1), cursor.getString(2), cursor.getInt(3));
        }
        cursor.close();
        return item;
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
        sb.append(KEY_NAME).append(" text, ");
        sb.append(KEY_TYPE).append(" integer, ");
        sb.append(KEY_SIZE).append(" integer, ");
        sb.append(KEY_MD5).append(" text, ");
        sb.append(KEY_CREATE_AT).append(" datetime default CURRENT_TIMESTAMP");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A version change drops the stored record along with the table.
        db.execSQL("drop table if exists " + TABLE_NAME + ";");
        onCreate(db);
    }
}
