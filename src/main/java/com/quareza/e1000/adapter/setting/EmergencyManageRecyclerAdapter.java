/*
 * Lists saved emergency contacts, each shown with a name and a phone number in settings-style
 * rows. Every row uses the same holder layout. setItems replaces the whole contents at once. The
 * last row hides its divider, which isEndItem decides. Tapping a row's settings icon sends the row
 * position to the listener, and getItem maps that position back to the contact.
 */
package com.quareza.e1000.adapter.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;
import com.quareza.e1000.item.EmergencyCallItem;

import java.util.ArrayList;

/**
 * Groups every contact in one block: the first row is its start and the last row is its end.
 */
public class EmergencyManageRecyclerAdapter extends SettingBaseRecyclerAdapter {
    private Context mContext;
    private ArrayList<EmergencyCallItem> mItems;
    private ItemClickedListener mListener;

    public EmergencyManageRecyclerAdapter(Context context, ItemClickedListener listener) {
        mItems = new ArrayList<>();
        mContext = context;
        mListener = listener;
    }

    /**
     * Copies the given entries and then empties the caller's list, so the caller must not expect
     * that list to hold the items after this call. A null list leaves the adapter empty.
     */
    public void setItems(ArrayList<EmergencyCallItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
            items.clear();
        }
        notifyDataSetChanged();
    }

    public EmergencyCallItem getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    protected boolean isEndItem(int position) {
        // With 3 items, position 2 gives 3 == 2 + 1, so only the last row counts as the end.
        return (mItems.size() == position + 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the same emergency-call layout.
        return new HolderButton(LayoutInflater.from(mContext).
                inflate(R.layout.holder_emergency_call, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HolderButton) {
            EmergencyCallItem item = mItems.get(position);

            HolderButton holderButton = (HolderButton) holder;
            // The end flag hides the divider under the last row.
            holderButton.setData(item.mName, item.mPhoneNumber,
                    isEndItem(position));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    protected boolean isStartItem(int position) {
        // Only position 0 opens the group, since all rows form one block.
        return position == 0;
    }

    private static class HolderButton extends BaseButtonHolder implements View.OnClickListener {
        private TextView mNameTv, mPhoneNumTv;
        private FrameLayout mDivider1;
        private ItemClickedListener mListener;

        public HolderButton(View view, ItemClickedListener listener) {
            super(view);
            mListener = listener;

            mNameTv = view.findViewById(R.id.name);
            mPhoneNumTv = view.findViewById(R.id.number);
            ImageView setIv = view.findViewById(R.id.set);
            setIv.setOnClickListener(this);
            mDivider1 = view.findViewById(R.id.divider_1);
        }

        public void setData(String name, String phoneNum, boolean isEnd) {
            mNameTv.setText(name);
            mPhoneNumTv.setText(phoneNum);
            // GONE removes the divider's space as well, so the last row does not leave a gap at
            // the bottom of the list.
            mDivider1.setVisibility(isEnd ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.set) {
                // With no listener, taps on the icon are ignored.
                if (mListener != null) {
                    // The position comes from the current layout, so it can be passed straight to
                    // getItem.
                    mListener.clickedItem(getLayoutPosition());
                }
            }
        }
    }

    public interface ItemClickedListener {
        void clickedItem(int pos);
    }
}
