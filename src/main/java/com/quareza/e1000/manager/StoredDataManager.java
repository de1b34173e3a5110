/*
 * Persists app settings in a single private SharedPreferences file through a lazily created
 * singleton. Each setData overload writes one typed value with apply, and getData picks the typed
 * getter from the runtime type of its default value. The KEY_ constants name the known entries,
 * though any key string is accepted.
 */
package com.quareza.e1000.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class StoredDataManager {

    public static final String KEY_GPS_ENABLED = "enabled_gps";
    public static final String KEY_GPS_INTERVAL = "gps_interval";
    public static final String KEY_NOTIFY_ENABLED = "enabled_notify";
    public static final String KEY_LATEST_FIRMWARE_VERSION = "firmware_version_latest";
    public static final String KEY_IS_FIRST_LAUNCHED = "is_first_launched";
    public static final String KEY_CHECKED_FOTA_WIFI_ONLY = "checked_wifi_only";
    public static final String KEY_SELECTED_LANGUAGE = "selected_language";
    public static final String KEY_FIRMWARE_VERSION = "firmware_version";
    public static final String KEY_AUTO_RECORD = "auto_record";


    private static final String NAME = "store_data_manager";

    private static StoredDataManager mInstance;

    public static StoredDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new StoredDataManager();
        }

        return mInstance;
    }

    
    /**
     * A new editor is made per call, so each write is applied on its own.
     */
    private SharedPreferences.Editor getEditor(final Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
    }

    public void setData(final Context context, final String key, final boolean value) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after sees the new value.
        editor.apply();
    }

    public void setData(final Context context, final String key, final int value) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.apply();
    }

    public void setData(final Context context, final String key, final String value) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.apply();
    }
    
    public void setData(final Context context, final String key, final long value) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, value);
        editor.apply();
    }

    public void removeKey(final Context context, final String key) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);
        editor.apply();
    }

    /**
     * True even when the stored value is of a different type than a later getter expects.
     */
    public boolean hasKey(final Context context, final String key){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    public boolean isFirstLaunch(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // An absent key counts as a first launch, and this stays true until false is stored under
        // KEY_IS_FIRST_LAUNCHED.
        return prefs.getBoolean(KEY_IS_FIRST_LAUNCHED, true);
    }

    /**
     * The default's class selects the getter, so a default of 5 reads with getInt and returns a
     * boxed Integer; a null default or an unhandled type such as Float returns null, and a stored
     * value of another type makes SharedPreferences throw ClassCastException.
     */
    public Object getData(final Context context, final String key, final Object defaultValue) {
        if (context != null) {
            final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

            if (defaultValue instanceof Integer) {
                return prefs.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                return prefs.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof String) {
                return prefs.getString(key, (String) defaultValue);
            } else if (defaultValue instanceof Long) {
                return prefs.getLong(key, (Long) defaultValue);
            }
            return null;
        } else {
            // Without a context, the default is returned as the result; a null or unhandled
            // default still gives null.
            if (defaultValue instanceof Integer) {
                final int value = (Integer) defaultValue;
                return value;
            } else if (defaultValue instanceof Boolean) {
                final boolean value = (Boolean) defaultValue;
                return value;
            } else if (defaultValue instanceof String) {
                return defaultValue;
            } else if (defaultValue instanceof Long) {
                final long value = (Long) defaultValue;
                return value;
            }
            return null;
        }
    }
}
