/*
 * Stores emergency contacts as name and phone rows in the emergency table, reaching the database
 * through the helper held by the base class. Writes go through insertOrUpdate, which looks up a
 * row by phone and then calls update on its _id or the private insert, while delete and update act
 * on the _id they are given. hasPhoneNumber lets a caller check that a phone is not already held
 * by another row before saving, and getItems, getCnt and clear read or empty the whole table.
 */
package com.quareza.e1000.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quareza.e1000.item.EmergencyCallItem;

import java.util.ArrayList;

public class EmergencyCallTable extends NormalBaseTable
{
    private static final String TABLE_NAME = "emergency";

    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_CREATE_AT = "create_at";

    public EmergencyCallTable(SQLiteOpenHelper database)
    {
        super(database);
    }

    /**
     * Phone is the match key. With row (1, Ann, 555), a call with name Bob and phone 555 turns row
     * 1 into (Bob, 555) and adds no row. When two rows share a phone, the first one the query
     * returns is updated. A null cursor skips both writes.
     */
    public void insertOrUpdate(String name, String phone)
    {
        Cursor cursor = mInstance.getReadableDatabase().rawQuery("select _id from " + TABLE_NAME + " where " +
                KEY_PHONE + " = ?;", new String[]{ phone });
        if(cursor != null)
        {
            if(cursor.getCount() != 0)
            {
                cursor.moveToFirst();
                update(cursor.getInt(0), name, phone);
            }
            else
            {
                insert(name, phone);
            }
            cursor.close();
        }
    }

    public void delete(int rowId)
    {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        db.delete(TABLE_NAME, "_id = ?", new String[] { String.valueOf(rowId) });
    }

    private void insert(String name, String phone)
    {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_PHONE, phone);
        db.insert(TABLE_NAME, null, values);
    }

    public void update(int rowId, String name, String phone)
    {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_PHONE, phone);
        db.update(TABLE_NAME, values, "_id = ?", new String[] { String.valueOf(rowId) });
    }

    /**
     * True when some row other than rowId holds the same phone. Editing row 3 while keeping its
     * own number returns false, while picking a number already on row 5 returns true.
     */
    public boolean hasPhoneNumber(int rowId, String phone)
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        boolean ret = false;
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + KEY_PHONE +" = ? and _id != ?",
                new String[]{ phone, String.valueOf(rowId) });
        if(cursor != null)
        {
            if(cursor.getCount() != 0)
            {
                ret = true;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Reads the single count(*) value; a null cursor leaves the result at 0.
     */
    public int getCnt()
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + ";", null);
        int cnt = 0;
        if(cursor != null)
        {
            if(cursor.getCount() != 0)
            {
                cursor.moveToFirst();
                cnt = cursor.getInt(0);
                cursor.close();
            }
        }
        return cnt;
    }

    /**
     * Returns null, not an empty list, when the table has no rows, so callers must check before
     * iterating. Otherwise items follow the order the query returns them in.
     */
    public ArrayList<EmergencyCallItem> getItems()
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        ArrayList<EmergencyCallItem> items = null;
        Cursor cursor = db.rawQuery("select _id, " + KEY_NAME + ", " + KEY_PHONE + " from " + TABLE_NAME, null);
        if(cursor != null)
        {
            if(cursor.getCount() != 0)
            {
                cursor.moveToFirst();
                items = new ArrayList<EmergencyCallItem>();
                do
                {
                    items.add(new EmergencyCallItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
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
        // Phone is declared text, so a number keeps its leading zeros.
        sb.append(KEY_PHONE).append(" text, ");
        // No write here sets create_at, so SQLite fills it with the UTC time of insertion.
        sb.append(KEY_CREATE_AT).append(" datetime default CURRENT_TIMESTAMP");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops the table, so stored contacts are lost and the table is rebuilt
        // empty.
        db.execSQL("drop table if exists " + TABLE_NAME + ";");
        onCreate(db);
    }
}
