package kr.co.quareza.pbe_device_sdk.manager.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import kr.co.quareza.pbe_device_sdk.manager.database.table.UserTable;

/**
 * Manages SQLite Database
 */
public class DB extends SQLiteOpenHelper {
    private static DB mInstance = null;
    private static final String DATABASE_NAME = "normal";
    private static final int DATABASE_VERSION = 1;

    private final UserTable mUserTable;

    /**
     * get DB object (singleton)
     */
    public static DB getInstance(Context context) {
        // Not synchronized; two threads calling at once can each build a DB.
        if (mInstance == null)
            mInstance = new DB(context);
        return mInstance;
    }

    public DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mUserTable = new UserTable(this);

        // Runs in the constructor, so the first getInstance call may open the writable database.
        over_table_update_check(context);
    }

    /**
     * UserTable Getter
     */
    public UserTable getUserTable() {
        return mUserTable;
    }

    /**
     * check table version and update
     *
     * @param context
     */
    private void over_table_update_check(Context context) {
        // The key is read from default shared preferences; -1 means it was never set.
        int userTable_Version = getTableVersion(context, "UTV");

        // Any stored value other than 2, including the missing -1, drops and recreates the user
        // table, losing all saved tokens.
        if (userTable_Version != 2) {
            // The version is saved with apply() before the rebuild runs, so a failing rebuild is
            // not retried on the next start.
            setTableVersion(context, "UTV", 2);
            // The version numbers passed are ignored, since UserTable.onUpgrade always drops and
            // recreates the table.
            mUserTable.onUpgrade(this.getWritableDatabase(), 0, 0);
        }
    }

    /**
     * get Table Version from SharePreference
     *
     * @param context    App Context
     * @param table_name table name
     * @return table version
     */
    private int getTableVersion(Context context, String table_name) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(table_name, -1);
    }

    /**
     * set Table Version to SharPreference
     *
     * @param context    App Context
     * @param table_name table name
     * @param value      version
     */
    private void setTableVersion(Context context, String table_name, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(table_name, value);
        editor.apply();
    }

    /**
     * clear all data of SQLite tables
     */
    public void clear() {
        mUserTable.clear();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mUserTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mUserTable.onUpgrade(db, oldVersion, newVersion);
    }
}
