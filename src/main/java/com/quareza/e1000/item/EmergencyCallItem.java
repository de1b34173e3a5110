/*
 * Holds one emergency contact, with a fixed int id and an editable name and phone number, and lets
 * it travel between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must use the same fields in the same order: id, name, then number.
 */
package com.quareza.e1000.item;

import android.os.Parcel;
import android.os.Parcelable;

public class EmergencyCallItem implements Parcelable {

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<EmergencyCallItem> CREATOR = new Parcelable.Creator<EmergencyCallItem>() {
        @Override
        public EmergencyCallItem createFromParcel(Parcel in) {
            return new EmergencyCallItem(in);
        }

        @Override
        public EmergencyCallItem[] newArray(int size) {
            return new EmergencyCallItem[size];
        }
    };

    public String mName;
    public String mPhoneNumber;
    private final int mId;

    public EmergencyCallItem(final int id, final String name, final String phoneNumber) {
        mId = id;
        mName = name;
        mPhoneNumber = phoneNumber;
    }

    /**
     * Must read in the order writeToParcel writes, or the fields come back swapped.
     */
    protected EmergencyCallItem(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mPhoneNumber = in.readString();
    }

    public int getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
        parcel.writeString(mName);
        parcel.writeString(mPhoneNumber);
    }
}
