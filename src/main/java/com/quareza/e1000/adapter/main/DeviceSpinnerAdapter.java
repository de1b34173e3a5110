package com.quareza.e1000.adapter.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quareza.e1000.R;

/**
 * Content filter of the gallery: position 0 all, 1 photo, 2 video, the order
 * GalleryViewPagerAdapter.contentsMode reads.
 */
public class DeviceSpinnerAdapter extends BaseAdapter {
    private static final int[] ITEMS = {R.string.all, R.string.gallery_filter_photo, R.string.gallery_filter_video};

    private final Context mContext;

    public DeviceSpinnerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return ITEMS.length;
    }

    @Override
    public Object getItem(int position) {
        return mContext.getString(ITEMS[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return makeView(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return makeView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View makeView(int layoutId, int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(ITEMS[position]);
        return view;
    }
}
