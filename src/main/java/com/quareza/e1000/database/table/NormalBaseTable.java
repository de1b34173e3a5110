/*
 * Gives each table class the shared SQLiteOpenHelper in mInstance, plus empty onCreate and
 * onUpgrade hooks for subclasses to override.
 */
package com.quareza.e1000.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class NormalBaseTable
{
    protected SQLiteOpenHelper mInstance;

    public NormalBaseTable(SQLiteOpenHelper database)
    {
        mInstance = database;
    }

    public void onCreate(SQLiteDatabase db) {}
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
