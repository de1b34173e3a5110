/*
 * Renders a list of MainItem command rows, each laid out with either one button or three, chosen
 * from the item's view type. Taps reach the Listener as the row position plus a button index: -1
 * for the single-button layout and 0 to 2 for the three-button one. The caller then looks the row
 * up with getItem. changeRecordStatus rewrites the record row's label in place and rebinds just
 * that row. IDS lists the identifiers that items carry in mId.
 */
package com.quareza.e1000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.item.MainItem;

import java.util.ArrayList;

public class MainRecyclerAdapter extends RecyclerView.Adapter {


    private Context mContext;
    private ArrayList<MainItem> mItems = new ArrayList<>();
    private Listener mListener;

    public MainRecyclerAdapter(Context context, Listener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Moves rather than copies: items are appended to any rows already present, then the caller's
     * list is emptied. Calling twice adds to the rows from the first call. No notify call is made
     * here, so the view only picks the rows up on a later bind or notify.
     */
    public void setItems(ArrayList<MainItem> items) {
        if (items != null) {
            mItems.addAll(items);
            items.clear();
        }
    }

    /**
     * Finds the first item whose mId is ID_RECORD and overwrites its first title resource with the
     * stop or start label. Only that row is rebound. The title array is changed in place, so
     * anything else holding that array sees the new label too.
     */
    public void changeRecordStatus(boolean record) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).mId == IDS.ID_RECORD) {
                mItems.get(i).mTitle[0] = record ? R.string.record_stop : R.string.record_start;
                notifyItemChanged(i);
                break;
            }
        }
    }

    public MainItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own mViewType becomes the RecyclerView view type, and onCreateViewHolder maps
        // it back to a layout.
        return mItems.get(position).mViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the single-button and three-button types produce a holder; any other view type
        // returns null, so items must use one of these two types.
        if (viewType == MainItem.VIEW_TYPE_SINGLE_BTN)
            return new HolderSingle(LayoutInflater.from(mContext).inflate(R.layout.holder_single, parent, false), mListener);
        else if (viewType == MainItem.VIEW_TYPE_THREE_BTN)
            return new HolderThree(LayoutInflater.from(mContext).inflate(R.layout.holder_three, parent, false), mListener);
        else
            return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A single-button row reads only mTitle[0]; a three-button row reads mTitle[0] to
        // mTitle[2], so its array needs at least three entries.
        if (holder instanceof HolderSingle) {
            ((HolderSingle) holder).setData(mItems.get(position).mTitle[0]);
        } else if (holder instanceof HolderThree) {
            ((HolderThree) holder).setData(mItems.get(position).mTitle);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public enum IDS {
        ID_INIT_TIME,
        ID_RECORD,
        ID_TAKE_PHOTO,
        ID_RECORD_QUALITY,
        ID_SET_RECORD_QUALITY,
        ID_PHOTO_QUALITY,
        ID_SET_PHOTO_QUALITY,
        ID_DEVICE_STATUS,
        ID_BLE_SET,
        ID_BLE_GET_STATUS,
        ID_BLE_SET_STATUS,
        ID_FORMAT_INTERNAL,
        ID_FORMAT_EXTERNAL,
        ID_GET_LANGUAGE,
        ID_SET_LANGUAGE,
        ID_GET_RECORD_DURATION,
        ID_SET_RECORD_DURATION_1,
        ID_SET_RECORD_DURATION_3,
        ID_SET_RECORD_DURATION_5,
        ID_SET_RECORD_DURATION_10,
        ID_GET_BRIGHTNESS,
        ID_SET_BRIGHTNESS,
        ID_GET_SENSOR_RES,
        ID_SET_SENSOR_RES,
        ID_GET_SOFTWARE
    }

    public interface Listener {
        /**
         * buttonIdx is -1 for a single-button row, and 0, 1 or 2 for the first, second or third
         * button of a three-button row.
         */
        void clickedItem(int position, int buttonIdx);
    }

    private static class HolderSingle extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitleBtn;
        private Listener mListener;

        public HolderSingle(View itemView, Listener listener) {
            super(itemView);
            this.mListener = listener;
            mTitleBtn = itemView.findViewById(R.id.btn);
            mTitleBtn.setOnClickListener(this);
        }

        public void setData(int resId) {
            mTitleBtn.setText(resId);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn:
                    mListener.clickedItem(getLayoutPosition(), -1);
                    break;
            }
        }
    }

    private static class HolderThree extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mFirstBtn, mSecondBtn, mThirdBtn;
        private Listener mListener;

        public HolderThree(View itemView, Listener listener) {
            super(itemView);
            this.mListener = listener;
            mFirstBtn = itemView.findViewById(R.id.first_btn);
            mSecondBtn = itemView.findViewById(R.id.second_btn);
            mThirdBtn = itemView.findViewById(R.id.third_btn);
            mFirstBtn.setOnClickListener(this);
            mSecondBtn.setOnClickListener(this);
            mThirdBtn.setOnClickListener(this);
        }

        /**
         * Needs at least three string resource IDs; entries past index 2 are ignored.
         */
        public void setData(int[] args) {
            mFirstBtn.setText(args[0]);
            mSecondBtn.setText(args[1]);
            mThirdBtn.setText(args[2]);
        }

        @Override
        public void onClick(View v) {
            // Each button reports its own fixed index, so the caller tells buttons apart by
            // buttonIdx, not by view.
            switch (v.getId()) {
                case R.id.first_btn:
                    mListener.clickedItem(getLayoutPosition(), 0);
                    break;
                case R.id.second_btn:
                    mListener.clickedItem(getLayoutPosition(), 1);
                    break;
                case R.id.third_btn:
                    mListener.clickedItem(getLayoutPosition(), 2);
                    break;
            }
        }
    }
}
