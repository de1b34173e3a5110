/*
 * Keeps one SQLite helper for the database "normal" and owns five table objects, which it hands
 * out through getters. On top of the helper's own version, each table has its own schema number
 * stored in the default SharedPreferences. The constructor compares each stored number with the
 * expected one. When they differ, it saves the new number and runs that table's onUpgrade on a
 * writable database. The helper's onCreate, onUpgrade and clearAllTable each pass the call on to
 * all five tables.
 */
package com.quareza.e1000.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.quareza.e1000.database.table.EmergencyCallTable;
import com.quareza.e1000.database.table.FirmwareCheckTable;
import com.quareza.e1000.database.table.FirmwareTable;
import com.quareza.e1000.database.table.VersionTable;
import com.quareza.e1000.database.table.VideoMapTable;

public class NormalDB extends SQLiteOpenHelper {
    /**
     * Insert result codes made public for other classes; none are returned in this file.
     */
    public static final int INSERT_FAIL = 0;
    public static final int INSERT_SUCCESS = 1;
    public static final int INSERT_UPDATE = 2;
    public static final int INSERT_ALREADY = 3;

    private static final String DATABASE_NAME = "normal";
    private static final int DATABASE_VERSION = 1;

    private static NormalDB mInstance;

    /**
     * The helper is created on the first call; later calls ignore their context and return that
     * same instance.
     */
    public static NormalDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NormalDB(context);
        }
        return mInstance;
    }

    private final VersionTable mVersionTable;
    private final FirmwareTable mFirmwareTable;
    private final FirmwareCheckTable mFirmwareCheckTable;
    private final EmergencyCallTable mEmergencyCallTable;
    private final VideoMapTable mVideoMapTable;

    private NormalDB(Context context) {
        // The helper version stays at 1; per-table schema changes go through the preference
        // numbers below instead.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Each table gets this helper so it can open the database itself.
        mVersionTable = new VersionTable(this);
        mFirmwareTable = new FirmwareTable(this);
        mFirmwareCheckTable = new FirmwareCheckTable(this);
        mEmergencyCallTable = new EmergencyCallTable(this);
        mVideoMapTable = new VideoMapTable(this);
        // rebuild each table whose stored schema version differs from the current one
        if(getTableVersion(context, "versionTableVersion") != 1) {
            // The new number is stored before onUpgrade runs. With apply, the write reaches disk
            // asynchronously.
            setTableVersion(context, "versionTableVersion", 1);
            // On a fresh install the first getWritableDatabase creates the file through onCreate.
            // Every stored number then reads -1, so each table's onUpgrade also runs once right
            // afterwards.
            mVersionTable.onUpgrade(this.getWritableDatabase(), 0, 0);
        }
        // The firmware table expects 2, so a stored 1 or -1 triggers its rebuild and a stored 2
        // skips it.
        if(getTableVersion(context, "firmwareTableVersion") != 2) {
            setTableVersion(context, "firmwareTableVersion", 2);
            mFirmwareTable.onUpgrade(this.getWritableDatabase(), 0, 0);
        }
        if(getTableVersion(context, "emergencyCallVersion") != 1) {
            setTableVersion(context, "emergencyCallVersion", 1);
            mEmergencyCallTable.onUpgrade(this.getWritableDatabase(), 0, 0);
        }
        // The video map table also expects 2; the remaining tables expect 1.
        if(getTableVersion(context, "videoMapTableVersion") != 2) {
            setTableVersion(context, "videoMapTableVersion", 2);
            mVideoMapTable.onUpgrade(this.getWritableDatabase(), 0, 0);
        }
        if(getTableVersion(context, "firmwareCheckVersion") != 1) {
            setTableVersion(context, "firmwareCheckVersion", 1);
            mFirmwareCheckTable.onUpgrade(this.getWritableDatabase(), 0, 0);
        }
    }

    public VersionTable getVersionTable() {
        return mVersionTable;
    }

    public FirmwareTable getFirmwareTable() {
        return mFirmwareTable;
    }

    public FirmwareCheckTable getFirmwareCheckTable() {
        return mFirmwareCheckTable;
    }

    public EmergencyCallTable getEmergencyCallTable() {
        return mEmergencyCallTable;
    }

    private int getTableVersion(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key returns -1, which never matches any expected number, so a new key always
        // leads to an upgrade.
        return pref.getInt(key, -1);
    }

    private void setTableVersion(Context context, String key, int data) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, data);
        // apply returns before the write reaches disk.
        editor.apply();
    }

    public VideoMapTable getVideoMapTable() {
        return mVideoMapTable;
    }

    public void clearAllTable() {
        // Empties all five tables in turn; the stored schema numbers are left unchanged.
        mVersionTable.clear();
        mFirmwareTable.clear();
        mFirmwareCheckTable.clear();
        mEmergencyCallTable.clear();
        mVideoMapTable.clear();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file is first opened, and builds every table in the same order as
        // the constructor.
        mVersionTable.onCreate(db);
        mFirmwareTable.onCreate(db);
        mFirmwareCheckTable.onCreate(db);
        mEmergencyCallTable.onCreate(db);
        mVideoMapTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A helper version change calls every table's onUpgrade first and then every table's
        // onCreate.
        mVersionTable.onUpgrade(db, oldVersion, newVersion);
        mFirmwareTable.onUpgrade(db, oldVersion, newVersion);
        mFirmwareCheckTable.onUpgrade(db, oldVersion, newVersion);
        mEmergencyCallTable.onUpgrade(db, oldVersion, newVersion);
        mVideoMapTable.onUpgrade(db, oldVersion, newVersion);

        mVersionTable.onCreate(db);
        mFirmwareTable.onCreate(db);
        mFirmwareCheckTable.onCreate(db);
        mEmergencyCallTable.onCreate(db);
        mVideoMapTable.onCreate(db);
    }
}
