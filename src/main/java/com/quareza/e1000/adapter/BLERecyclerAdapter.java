/*
 * Shows named Bluetooth devices in a RecyclerView, one row each, and marks the row whose address
 * matches a stored connected address. Devices come in through addItem, which skips devices with no
 * name and devices already listed, then redraws the whole list. The connected address is set on
 * its own, and rows only show it after updateBLEState triggers a rebind. A tap on a row goes back
 * to the Listener as the row's layout position, which callers can turn into a device with getItem.
 */
package com.quareza.e1000.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;

import java.util.ArrayList;

public class BLERecyclerAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private ArrayList<BluetoothDevice> mItems = new ArrayList<>();
    private Listener mListener;
    private String mConnectedBLEAddress;

    public BLERecyclerAdapter(Context context, Listener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Only stores the address that binding compares against each device address; no row is redrawn
     * here, so call updateBLEState afterwards to show the change.
     */
    public void setConnectedBLEAddress(String bleAddress) {
        mConnectedBLEAddress = bleAddress;
    }

    public String getConnectedBLEAddress() {
        return mConnectedBLEAddress;
    }

    public void updateBLEState() {
        notifyDataSetChanged();
    }

    public void addItem(BluetoothDevice device) {
        // Devices whose name is null are never shown. Duplicates are found with
        // ArrayList.contains, so BluetoothDevice equality decides them. Each accepted device
        // causes a full rebind, not an insert notification.
        if (device.getName() != null && !mItems.contains(device)) {
            mItems.add(device);
            notifyDataSetChanged();
        }
    }

    public BluetoothDevice getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_device, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DeviceHolder) {
            // The connected flag is an address match against mConnectedBLEAddress, and no row
            // matches while that is null. The last flag is true only for the final row: with 3
            // items, position 2 gives 3 == 2 + 1.
            BluetoothDevice device = mItems.get(position);
            ((DeviceHolder) holder).setData(device.getName(), device.getAddress(), device.getAddress().equals(mConnectedBLEAddress), position != 0, mItems.size() == position + 1);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface Listener {
        void clickedItem(int position);
    }

    private static class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mConnectedIv;
        private TextView mNameTv, mMacTv, mStateTv;
        private Listener mListener;
        private LinearLayout mConnectedLayout;
        private FrameLayout mDivider;

        public DeviceHolder(View itemView, Listener listener) {
            super(itemView);
            mListener = listener;
            RelativeLayout containerLayout = itemView.findViewById(R.id.container);
            containerLayout.setOnClickListener(this);

            mConnectedLayout = itemView.findViewById(R.id.connect_state);
            mNameTv = itemView.findViewById(R.id.name);
            mDivider = itemView.findViewById(R.id.divider_1);
            mStateTv = itemView.findViewById(R.id.state);
            mConnectedIv = itemView.findViewById(R.id.connected);
        }

        /**
         * Sets the name, shows the connect-state block only for the connected device, and hides
         * the divider under the last row so the list ends without a trailing line.
         */
        public void setData(String name, String mac, boolean isConnected, boolean isFirst, boolean isLast) {
            mNameTv.setText(name);
            mConnectedLayout.setVisibility(isConnected ? View.VISIBLE : View.GONE);
            mDivider.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Only the container view reports clicks; getLayoutPosition gives the row as currently
            // laid out.
            switch (v.getId()) {
                case R.id.container:
                    mListener.clickedItem(getLayoutPosition());
                    break;
            }
        }
    }
}
