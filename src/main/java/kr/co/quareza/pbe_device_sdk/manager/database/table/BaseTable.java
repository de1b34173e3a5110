/*
 * Abstract base for table classes. It holds the open helper that subclasses use to get databases
 * and offers empty create and upgrade hooks to override.
 */
package kr.co.quareza.pbe_device_sdk.manager.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base class for creating tables
 */
public abstract class BaseTable {
    protected SQLiteOpenHelper mInstance;

    public BaseTable(SQLiteOpenHelper db) {
        mInstance = db;
    }

    public void onCreate(SQLiteDatabase db) {

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
