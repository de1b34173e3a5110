/*
 * Records the firmware code and version last checked, with an activate flag that starts at 1
 * through the column default and a time stamp written as local text. insertOrUpdate is the main
 * entry: it finds a row with the same code through hasSameCode and refreshes it, or clears the
 * table and inserts, so a new code replaces what was stored. makeDeactivate clears the flag for a
 * code. After that, getLatestVersion, which only reads rows with activate = 1, no longer returns
 * it, and isActivateNewFirmware reports the flag.
 */
package com.quareza.e1000.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quareza.e1000.item.FirmwareCheckItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FirmwareCheckTable extends NormalBaseTable
{
    private static final String TABLE_NAME = "firmware_check";

    private static final String KEY_CODE = "code";
    private static final String KEY_VERSION = "version";
    private static final String KEY_ACTIVATE = "activate";
    private static final String KEY_UPDATED_AT = "updated_at";

    /**
     * Formats updated_at as fixed-width yyyy-MM-dd HH:mm:ss text in the device's default time
     * zone. The fixed width lets text ordering on that column follow time order.
     */
    private SimpleDateFormat mDateFormat;

    public FirmwareCheckTable(SQLiteOpenHelper database)
    {
        super(database);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Returns 1 when SQLite accepted the row and 0 when db.insert reported -1; activate is left to
     * its default of 1.
     */
    public int insert(int code, String version)
    {
        int successful = 0;
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, code);
        values.put(KEY_VERSION, version);
        values.put(KEY_UPDATED_AT, mDateFormat.format(Calendar.getInstance().getTime()));
        if(db.insert(TABLE_NAME, null, values) != -1)
        {
            successful = 1;
        }
        return successful;
    }

    public void update(int rowId, int code, String version)
    {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, code);
        values.put(KEY_VERSION, version);
        values.put(KEY_UPDATED_AT, mDateFormat.format(Calendar.getInstance().getTime()));
        db.update(TABLE_NAME, values, "_id = ?", new String[] { String.valueOf(rowId) });
    }

    /**
     * With code 12 stored on row 4, a call with 12 rewrites row 4 and its time stamp. A call with
     * 13 deletes every row and inserts a fresh one, so the flag is back at 1.
     */
    public void insertOrUpdate(int code, String version)
    {
        int rowId = hasSameCode(code);
        if(rowId == -1)
        {
            clear();
            insert(code, version);
        }
        else
        {
            update(rowId, code, version);
        }
    }

    /**
     * Sets the activate flag of the row holding currentCode to 0.
     */
    public void makeDeactivate(int currentCode)
    {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVATE, 0);
        db.update(TABLE_NAME, values, KEY_CODE + " = ?", new String[] { String.valueOf(currentCode)});
    }

    /**
     * Orders by updated_at ascending and reads the first row, so with several rows the
     * earliest-stamped row decides. An empty table gives false.
     */
    public boolean isActivateNewFirmware()
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        boolean ret = false;
        Cursor cursor = db.rawQuery("select activate from " + TABLE_NAME + " order by " + KEY_UPDATED_AT + " limit 1", null);
        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                if(cursor.getInt(0) == 1)
                {
                    ret = true;
                }
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns the _id of a row whose code matches, or -1 when none does. Because code is an int,
     * placing it straight into the SQL text keeps the query well formed.
     */
    private int hasSameCode(int code)
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        int rowId = -1;
        Cursor cursor = db.rawQuery("select _id from " + TABLE_NAME + " where " + KEY_CODE +" = " + code + " limit 1;", null);
        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                rowId = cursor.getInt(0);
            }
            cursor.close();
        }
        return rowId;
    }

    /**
     * Returns null when no row is active; when several are, whichever row SQLite returns first is
     * used.
     */
    public FirmwareCheckItem getLatestVersion()
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        FirmwareCheckItem item = null;
        Cursor cursor = db.rawQuery("select _id, " + KEY_CODE + ", " + KEY_VERSION + ", " + KEY_UPDATED_AT + " from " + TABLE_NAME + " where activate = 1 limit 1;", null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            item = new FirmwareCheckItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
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
        sb.append(KEY_CODE).append(" integer, ");
        sb.append(KEY_VERSION).append(" text, ");
        sb.append(KEY_ACTIVATE).append(" integer default 1, ");
        sb.append(KEY_UPDATED_AT).append(" datetime default CURRENT_TIMESTAMP");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("drop table if exists " + TABLE_NAME + ";");
        onCreate(db);
    }
}
