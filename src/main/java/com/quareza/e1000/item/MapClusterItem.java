/*
 * Represents one photo or video as a point on a Google Map, so that the Maps utility clustering
 * library can group nearby items, and lets it travel between Android components as a Parcelable.
 * The library reads the position and title through the ClusterItem methods. Only the position is
 * final, and the name, path, thumbnail and media type can change after construction.
 */
package com.quareza.e1000.item;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapClusterItem implements ClusterItem, Parcelable {
    public static final int VIEW_TYPE_VIDEO = 1;
    public static final int VIEW_TYPE_PHOTO = 2;
    public static final Parcelable.Creator<MapClusterItem> CREATOR = new Parcelable.Creator<MapClusterItem>() {
        @Override
        public MapClusterItem createFromParcel(Parcel in) {
            return new MapClusterItem(in);
        }

        @Override
        public MapClusterItem[] newArray(int size) {
            return new MapClusterItem[size];
        }
    };
    public String mName;
    public String mFilePath;
    public Uri mThumbUri;
    public int mMediaType;

    /**
     * Built from the latitude and longitude once and never replaced, so an item cannot be moved.
     */
    private final LatLng mLatLng;

    public void setThumbUri(final Uri thumbUri) {
        mThumbUri = thumbUri;
    }

    public void setFilePath(final String filePath) {
        mFilePath = filePath;
    }

    public MapClusterItem(final String name, final int mediaType, final double lat, final double lon, final String filePath, final Uri thumbUri) {
        mName = name;
        mMediaType = mediaType;
        mLatLng = new LatLng(lat, lon);
        mFilePath = filePath;
        mThumbUri = thumbUri;
    }

    /**
     * Leaves the file path and thumbnail null. Use setFilePath and setThumbUri to add them later.
     */
    public MapClusterItem(final String name, final int mediaType, final double lat, final double lon) {
        mName = name;
        mMediaType = mediaType;
        mLatLng = new LatLng(lat, lon);
    }

    /**
     * Reads in exactly the order writeToParcel writes: name, path, thumbnail, media type, then
     * position. Changing one side alone corrupts the rebuilt item.
     */
    protected MapClusterItem(Parcel in) {
        mName = in.readString();
        mFilePath = in.readString();
        // readParcelable gives null back when null was written, so a missing thumbnail survives
        // the round trip.
        mThumbUri = in.readParcelable(Uri.class.getClassLoader());
        mMediaType = in.readInt();
        // LatLng is itself Parcelable, so the position is restored whole rather than as two
        // doubles.
        mLatLng = in.readParcelable(LatLng.class.getClassLoader());
    }

    @Override
    public LatLng getPosition() {
        return mLatLng;
    }

    @Override
    public String getTitle() {
        return mName;
    }

    @Override
    public String getSnippet() {
        // Returning null gives the marker no snippet text.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mName);
        parcel.writeString(mFilePath);
        parcel.writeParcelable(mThumbUri, i);
        parcel.writeInt(mMediaType);
        parcel.writeParcelable(mLatLng, i);
    }
}
