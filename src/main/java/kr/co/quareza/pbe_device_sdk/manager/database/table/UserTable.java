package kr.co.quareza.pbe_device_sdk.manager.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.database.item.UserItem;
import kr.co.quareza.pbe_device_sdk.manager.helper.Util;

/**
 * Class used to create user table
 */
public class UserTable extends BaseTable {
    /**
     * KEY_ACCESS_TOKEN : key string of token in table
     * KEY_MAC          : key string of mac in table
     */
    private static final String TABLE_NAME = "user_table";
    private static final String KEY_ACCESS_TOKEN = "token";
    private static final String KEY_MAC = "ssid";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_CREATED_AT = "created_at";

    public UserTable(SQLiteOpenHelper db) {
        super(db);
    }

    /**
     * insert user information
     *
     * @param item user info object
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    private long insert(UserItem item) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_MAC, item.getSSID());
        values.put(KEY_ACCESS_TOKEN, item.getToken());

        // CONFLICT_IGNORE returns -1 when the same ssid and token pair already exists, because of
        // the unique constraint.
        return db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * update user information
     *
     * @param item user info object
     * @return rows affected
     */
    private long update(UserItem item) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_ACCESS_TOKEN, item.getToken());
        // Written here in Java's local time, while the column default uses SQLite localtime; the
        // same format keeps text ordering valid.
        values.put(KEY_UPDATED_AT, Util.makeDate("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));

        // Updates every row with this ssid, replacing the token and touching updated_at.
        return db.update(TABLE_NAME, values, KEY_MAC + " = ?", new String[]{item.getSSID()});
    }

    /**
     * Update if there is same mac address otherwise insert
     *
     * @param item user info object
     */
    public void insertOrUpdate(UserItem item) {
        // Checks first and then writes, with no transaction around the two steps.
        if (!hasMac(item.getSSID()))
            insert(item);
        else
            update(item);
    }

    /**
     * update connect time
     *
     * @param mac mac address
     */
    public void updateAt(String mac) {
        // Does nothing when the ssid has no row or is null.
        if (hasMac(mac)) {
            SQLiteDatabase db = mInstance.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_UPDATED_AT, Util.makeDate("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));

            db.update(TABLE_NAME, values, KEY_MAC + " = ?", new String[]{mac});
        }
    }

    /**
     * Get all user information of database
     *
     * @return an ArrayList of user information
     */
    public ArrayList<UserItem> getItems() {
        ArrayList<UserItem> userItems = new ArrayList<>();
        int id;
        String mac;
        String accessToken;
        String updated_at;

        SQLiteDatabase db = mInstance.getReadableDatabase();
        // The column order here must match the getInt and getString indexes below.
        Cursor cursor = db.rawQuery("select _id, " + KEY_MAC + ", " + KEY_ACCESS_TOKEN + ", " + KEY_UPDATED_AT + " from " + TABLE_NAME, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    mac = cursor.getString(1);
                    accessToken = cursor.getString(2);
                    updated_at = cursor.getString(3);
                    userItems.add(new UserItem(id, mac, accessToken, updated_at));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return userItems;
    }

    /**
     * get host mac list
     *
     * @return mac list of host
     */
    public ArrayList<String> getHostMacSSIDList() {
        ArrayList<String> hostList = new ArrayList<>();
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor cursor = db.rawQuery("select " + KEY_MAC + " from " + TABLE_NAME + ";", null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        hostList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        return hostList;
    }

    /**
     * get host mac list (desc latest connect)
     *
     * @return mac list of host
     */
    public ArrayList<String> getHostMacListByLatestConnect() {
        ArrayList<String> hostList = new ArrayList<>();
        SQLiteDatabase db = mInstance.getReadableDatabase();
        // The order is by text, which is correct only because every timestamp uses the fixed
        // yyyy-MM-dd HH:mm:ss format.
        Cursor cursor = db.rawQuery("select " + KEY_MAC + " from " + TABLE_NAME + " order by updated_at desc;", null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        hostList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        return hostList;
    }

    /**
     * check if it is paired mac
     *
     * @param ssid ssid of host to check
     * @return true if it is paired, false if it isn't
     */
    public boolean isPairedMac(String ssid) {
        return hasMac(ssid);
    }

    /**
     * get access token by specific mac address
     *
     * @param ssid ssid
     * @return access token
     */
    public String getAccessToken(String ssid) {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        // With several rows for one ssid, only the first row's token is returned; null means none
        // was found.
        Cursor cursor = db.rawQuery("select " + KEY_ACCESS_TOKEN + " from " + TABLE_NAME + " where " + KEY_MAC + " = ?;", new String[]{ssid});

        String accessToken = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                accessToken = cursor.getString(0);
            cursor.close();
        }

        return accessToken;
    }

    /**
     * check if has same mac
     *
     * @param ssid ssid
     */
    private boolean hasMac(String ssid) {
        boolean hasMac = false;

        // A null ssid counts as not paired, so insertOrUpdate takes the insert path.
        if (ssid != null) {
            SQLiteDatabase db = mInstance.getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + KEY_MAC + " = ?", new String[]{ssid});

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // count(*) always yields one row, so a value of zero means there is no match.
                    if (cursor.getLong(0) != 0)
                        hasMac = true;
                }
                cursor.close();
            }
        }

        return hasMac;
    }

    /**
     * delete specific user information
     *
     * @param id
     */
    public void deleteToken(int id) {
        // The int id is concatenated directly into the SQL text, without a bound parameter.
        mInstance.getWritableDatabase().execSQL("delete from " + TABLE_NAME + " where _id = " + id + ";");
    }

    /**
     * delete specific host information
     *
     * @param mac mac address
     */
    public void deleteHost(String mac) {
        mInstance.getWritableDatabase().execSQL("delete from " + TABLE_NAME + " where " + KEY_MAC + " = ?;", new String[]{mac});
    }

    /**
     * clear all user information
     */
    public void clear() {
        mInstance.getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME + ";");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        /**
         * user table create
         */
        db.execSQL("create table " + TABLE_NAME + " ( " +
                "_id integer primary key autoincrement, " +
                KEY_ACCESS_TOKEN + " text, " +
                KEY_MAC + " text, " +
                KEY_UPDATED_AT + " datetime default (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')), " +
                KEY_CREATED_AT + " datetime default (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')), " +
                "unique(" + KEY_MAC + ", " + KEY_ACCESS_TOKEN + "));");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // table drop
        db.execSQL("drop table if exists " + TABLE_NAME + ";");
        // table delete create again
        onCreate(db);
    }
}
