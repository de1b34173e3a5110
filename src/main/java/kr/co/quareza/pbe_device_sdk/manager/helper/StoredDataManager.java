/*
 * Stores and reads int, boolean, String and long values in one private SharedPreferences file
 * through a lazily created shared instance. Each setter opens an editor, writes one key and
 * applies it asynchronously. The getters pick the typed read from a TYPE value and fall back to
 * fixed defaults.
 */
package kr.co.quareza.pbe_device_sdk.manager.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class StoredDataManager {

    /**
     * Selects which typed SharedPreferences getter getData uses. Reading a key stored under a
     * different type makes SharedPreferences throw ClassCastException.
     */
    public enum TYPE {
        TYPE_INT,
        TYPE_BOOLEAN,
        TYPE_STRING,
        TYPE_LONG
    }

    /**
     * Created on the first getInstance call and reused afterwards. The instance holds no state of
     * its own, since every call reopens the preferences file from the given context.
     */
    private static StoredDataManager mInstance = null;

    private final static String SHARED_PREF = "store_data_manager";
    /**
     * Preference key shared with callers for the download folder URI string.
     */
    public final static String KEY_DOWNLOAD_FOLDER_URI = "key_uri_download_folder";

    public static StoredDataManager getInstance() {
        if(mInstance == null) {
            mInstance = new StoredDataManager();
        }
        return mInstance;
    }

    private SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).edit();
    }

    public void setData(Context context, String key, boolean b_value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, b_value);
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // read right after this call already sees the value.
        editor.apply();
    }

    public void setData(Context context, String key, int i_value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, i_value);
        editor.apply();
    }

    public void setData(Context context, String key, String str_value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, str_value);
        editor.apply();
    }

    public void setData(Context context, String key, long l_value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, l_value);
        editor.apply();
    }

    public void removeKey(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);
        editor.apply();
    }

    public boolean hasKey(Context context, String key) {
        boolean result = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if(sharedPreferences.contains(key))
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Missing keys yield null for strings, false for booleans, -1 for ints and 0 for longs. A null
     * context returns the same defaults without reading; for strings that is null from the final
     * return.
     */
    public Object getData(Context context, String key, TYPE type) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
            switch (type) {
                case TYPE_STRING:
                    return sharedPreferences.getString(key, null);
                case TYPE_BOOLEAN:
                    return sharedPreferences.getBoolean(key, false);
                case TYPE_INT:
                    return sharedPreferences.getInt(key, -1);
                case TYPE_LONG:
                    return sharedPreferences.getLong(key, 0);
            }
        } else {
            switch (type) {
                case TYPE_BOOLEAN:
                    return false;
                case TYPE_INT:
                    return -1;
                case TYPE_LONG:
                    return 0L;
            }
        }
        return null;
    }

    /**
     * The int default doubles as the boolean default, true only when it equals 1. TYPE_LONG has no
     * case here and returns null, and a null context throws.
     */
    public Object getData(Context context, String key, TYPE type, int defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        switch (type) {
            case TYPE_STRING:
                return sharedPreferences.getString(key, null);
            case TYPE_BOOLEAN:
                return sharedPreferences.getBoolean(key, defaultValue == 1);
            case TYPE_INT:
                return sharedPreferences.getInt(key, defaultValue);
        }
        return null;
    }
}
