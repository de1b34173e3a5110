/*
 * Holds the data for one settings row. That data is a type, an int title, an optional
 * SettingBaseRecyclerAdapter.ID and, depending on the constructor, a String value, a position, a
 * description or a checked state. Fields a constructor does not take keep Java defaults: null, 0
 * or false.
 */
package com.quareza.e1000.item;

import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;

public class SettingItem {

    /**
     * Null when either of the first two constructors is used, so getId can return null.
     */
    private SettingBaseRecyclerAdapter.ID mId;

    public int mType;
    public int mTitle;
    public String mValue;
    public int mPosition;
    public int mDescription;
    public boolean mIsChecked;
    /**
     * Starts true and no constructor changes it. Callers must clear it directly to disable a row.
     */
    public boolean mEnabled = true;

    public SettingItem(int type, int title) {
        mType = type;
        mTitle = title;
    }

    public SettingItem(int type, int title, String value) {
        mType = type;
        mTitle = title;
        mValue = value;
    }

    public SettingItem(SettingBaseRecyclerAdapter.ID id, int type, int title) {
        this.mId = id;
        mType = type;
        mTitle = title;
    }

    public SettingItem(SettingBaseRecyclerAdapter.ID id, int type, int title, int position) {
        this.mId = id;
        mType = type;
        mTitle = title;
        mPosition = position;
    }

    public SettingItem(SettingBaseRecyclerAdapter.ID id, int type, int title, int description, int position) {
        this.mId = id;
        mType = type;
        mTitle = title;
        mDescription = description;
        mPosition = position;
    }

    /**
     * Sets the description and checked state but not the position, which stays 0.
     */
    public SettingItem(SettingBaseRecyclerAdapter.ID id, int type, int title, int description, boolean isChecked) {
        mId = id;
        mType = type;
        mTitle = title;
        mDescription = description;
        mIsChecked = isChecked;
    }

    public SettingItem(SettingBaseRecyclerAdapter.ID id, int type, int title, boolean isChecked) {
        this.mId = id;
        mType = type;
        mTitle = title;
        mIsChecked = isChecked;
    }

    /**
     * Unlike the String constructor without an id, this one also records the row ID.
     */
    public SettingItem(SettingBaseRecyclerAdapter.ID id, int type, int title, String value) {
        this.mId = id;
        mType = type;
        mTitle = title;
        mValue = value;
    }

    public SettingBaseRecyclerAdapter.ID getId() {
        return mId;
    }
}
