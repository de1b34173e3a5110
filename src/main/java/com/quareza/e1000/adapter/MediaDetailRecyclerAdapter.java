/*
 * Lists title and value pairs in a RecyclerView, with the title taken from a string resource and
 * the value shown as plain text. setItems swaps in the backing list and redraws every row.
 */
package com.quareza.e1000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.helper.MediaDetailItem;

import java.util.ArrayList;

public class MediaDetailRecyclerAdapter extends RecyclerView.Adapter {

    private final Context mContext;
    /**
     * Null until setItems runs, and getItemCount calls size on it, so setItems with a non-null
     * list must come before the adapter is first asked for its count.
     */
    private ArrayList<MediaDetailItem> mItems;

    public MediaDetailRecyclerAdapter(Context context) {
        this.mContext = context;
    }

    public void setItems(ArrayList<MediaDetailItem> items) {
        // Keeps the caller's list object itself, so later edits by the caller change what binds
        // next, but they only appear after another notify.
        this.mItems = items;

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DetailHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_media_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DetailHolder) {
            MediaDetailItem item = mItems.get(position);
            ((DetailHolder) holder).setData(item.mTitle, item.mValue);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private static class DetailHolder extends RecyclerView.ViewHolder {

        private TextView mTitleTv, mValueTv;

        public DetailHolder(View view) {
            super(view);
            mTitleTv = view.findViewById(R.id.title);
            mValueTv = view.findViewById(R.id.value);
        }

        /**
         * The title is a string resource ID and the value is plain text, set as given.
         */
        public void setData(int titleResId, String value) {
            mTitleTv.setText(titleResId);
            mValueTv.setText(value);
        }
    }
}
