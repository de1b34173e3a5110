/*
 * Keeps a list of BTItem rows keyed by MAC address. Each row shows a device type label and, when
 * it has a state, a progress bar while connecting or an icon once connected. Callers add or update
 * rows by MAC with addItem and changeItem, update by position with changedState, or move the
 * connecting mark from one device to another with checked. Each of these rebinds only the rows it
 * touched. clear keeps just the first row whose state is not STATE_NONE. The ItemClickListener
 * gets taps and is also asked, for every bind, whether a connection is in progress.
 */
package com.quareza.e1000.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.item.BTItem;

import java.util.ArrayList;

public class BTDeviceRecyclerAdapter extends RecyclerView.Adapter {

    private final Context mContext;
    private final ItemClickListener mListener;

    private final ArrayList<BTItem> mItems = new ArrayList<>();

    public BTDeviceRecyclerAdapter(Context context, ItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public BTItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Linear scan over the stored MAC strings; returns the index of the first match, or -1 when
     * none matches.
     */
    public int getCorrectDevicePosition(String macAddress) {
        for (int i = 0, size = mItems.size(); i < size; i++) {
            BTItem item = mItems.get(i);
            if (item.getDeviceMac().equals(macAddress)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Changes only the first row with this MAC; an unknown MAC leaves the list and the views
     * untouched.
     */
    public void changeItem(String macAddress, int state) {
        for (int i = 0, size = mItems.size(); i < size; i++) {
            BTItem item = mItems.get(i);
            if (item.getDeviceMac().equals(macAddress)) {
                item.setState(state);

                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Adds or updates by MAC. The break stops the loop early on a match, so i equals size only
     * when no row matched. For example, with size 3 and a match at index 1, i stays 1 and that row
     * is updated. With no match, i reaches 3 and a new item is appended at index 3 and reported as
     * inserted. An existing row keeps its original device object; only its type and state are
     * replaced.
     */
    public void addItem(BluetoothDevice device, String macAddress, int type, int state) {
        int i = 0, size = mItems.size();
        for (; i < size; i++) {
            BTItem item = mItems.get(i);
            if (item.getDeviceMac().equals(macAddress)) {
                item.setDeviceType(type);
                item.setState(state);

                notifyItemChanged(i);
                break;
            }
        }
        if (i == size) {
            mItems.add(new BTItem(device, macAddress, type, state));

            notifyItemInserted(mItems.size() - 1);
        }
    }

    /**
     * A negative position, such as the -1 from getCorrectDevicePosition, is ignored; a position at
     * or past the size throws from ArrayList.get.
     */
    public void changedState(int position, int state) {
        if (position > -1) {
            BTItem item = mItems.get(position);
            item.setState(state);

            notifyItemChanged(position);
        }
    }

    /**
     * Clears the previous device to STATE_NONE before marking the current one STATE_CONNECTING. If
     * both addresses are the same, the second step wins and the row ends up connecting. A null or
     * unlisted address skips its step.
     */
    public void checked(String previousAddress, String currentAddress) {
        int previousPosition = getPositionByAddress(previousAddress);
        if (previousPosition != -1) {
            BTItem previousItem = mItems.get(previousPosition);
            previousItem.setState(BTItem.STATE_NONE);

            notifyItemChanged(previousPosition);
        }

        int currentPosition = getPositionByAddress(currentAddress);
        if (currentPosition != -1) {
            BTItem currentItem = mItems.get(currentPosition);
            currentItem.setState(BTItem.STATE_CONNECTING);

            notifyItemChanged(currentPosition);
        }
    }

    /**
     * Compares against the address of each item's BluetoothDevice, not the stored MAC string the
     * public lookups use; a null address returns -1 without scanning.
     */
    private int getPositionByAddress(String address) {
        if (address != null) {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).mDevice.getAddress().equals(address)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first row in any state other than STATE_NONE, which is the row clear keeps.
     */
    private int getConnectingDevicePosition() {
        for (int i = 0; i < mItems.size(); i++) {
            BTItem item = mItems.get(i);
            if (item.getState() != BTItem.STATE_NONE) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        // At most one row survives, the first non-none one, and after the rebuild it sits at index
        // 0.
        BTItem connectedItem = null;
        int connectedPosition = getConnectingDevicePosition();
        if (connectedPosition != -1) {
            connectedItem = mItems.get(connectedPosition);
        }
        mItems.clear();
        if (connectedItem != null) {
            mItems.add(connectedItem);
        }
        // Rows were removed and the kept row may have moved to the top, so the whole list is
        // reported as changed.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BTDeviceHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_bt_device, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BTDeviceHolder) {
            // isConnectingOrConnected is asked of the listener on every bind, so its answer
            // applies to every row bound at that moment. isFirst is true only at position 0, and
            // isLast only at the final position.
            BTItem item = mItems.get(position);
            ((BTDeviceHolder) holder).setData(item.getDeviceMac(), item.getDeviceType(), item.getState(),
                    mListener.isConnectingOrConnected(), position == 0, mItems.size() == position + 1);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface ItemClickListener {
        void clickedItem(int position);

        boolean isConnectingOrConnected();
    }

    private static class BTDeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * setData indexes mState with the raw state value and mType with the raw device type.
         * Every non-none state passed in must therefore be 0 or 1, and every type 0 to 2, or the
         * lookup throws.
         */
        private final int[] mState = {R.string.connecting_2, R.string.connected_1};
        private final int[] mType = {R.string.device_type_none, R.string.device_type_peripheral, R.string.device_type_central};

        private final TextView mStateTv, mNameTv, mTypeTv;
        private final ProgressBar mProgressBar;
        private final ImageView mConnectedIv;
        private final LinearLayout mConnectContainer;
        private final FrameLayout mDivider1;
        private final ItemClickListener mListener;


        public BTDeviceHolder(View view, ItemClickListener listener) {
            super(view);
            mListener = listener;
            RelativeLayout containerLayout = view.findViewById(R.id.container);
            containerLayout.setOnClickListener(this);

            mConnectContainer = view.findViewById(R.id.connect_state);
            mDivider1 = view.findViewById(R.id.divider_1);

            mProgressBar = view.findViewById(R.id.progress);
            mConnectedIv = view.findViewById(R.id.connected);
            mStateTv = view.findViewById(R.id.state);
            mNameTv = view.findViewById(R.id.name);
            mTypeTv = view.findViewById(R.id.type);
        }

        /**
         * A row with a state shows the state text and sets the name colour, then chooses the
         * progress bar or the connected icon. A row without a state hides that block and takes its
         * name colour from whether any connection is in progress. The divider is hidden only on
         * the last row.
         */
        public void setData(String name, int type, int state, boolean isConnectingOrConnected, boolean isFirst, boolean isLast) {
            mNameTv.setText(name);
            mTypeTv.setText(mType[type]);
            if (state != BTItem.STATE_NONE) {
                mConnectContainer.setVisibility(View.VISIBLE);
                mNameTv.setTextColor(Color.parseColor("#f9faff"));
                mStateTv.setText(mState[state]);

                if (state == BTItem.STATE_CONNECTED) {
                    mProgressBar.setVisibility(View.GONE);
                    mConnectedIv.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mConnectedIv.setVisibility(View.GONE);
                }
            } else {
                mConnectContainer.setVisibility(View.GONE);
                mNameTv.setTextColor(isConnectingOrConnected ? Color.parseColor("#616267") : Color.parseColor("#f9faff"));
            }
            mDivider1.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Only the container reports clicks; the position is the row as currently laid out.
            switch (v.getId()) {
                case R.id.container:
                    mListener.clickedItem(getLayoutPosition());
                    break;
            }
        }
    }
}
