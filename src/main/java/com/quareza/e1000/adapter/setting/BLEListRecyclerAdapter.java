/*
 * Shows a list of nearby Bluetooth devices, one row per device with its name, and reports taps by
 * row position. Devices are appended one at a time through addDevice, which drops repeats. Every
 * row holder shares the adapter's listener. Tapping a row's name passes the row's current position
 * to clickedItem, and the caller can turn that position back into a device with getItem.
 */
package com.quareza.e1000.adapter.setting;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;

import java.util.ArrayList;

public class BLEListRecyclerAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private Listener mListener;
    private ArrayList<BluetoothDevice> mItems;

    public interface Listener {
        void clickedItem(int pos);
    }

    public BLEListRecyclerAdapter(Context context, Listener listener) {
        mItems = new ArrayList<>();
        mContext = context;
        mListener = listener;
    }

    public void addDevice(BluetoothDevice bluetoothDevice) {
        // Null devices and devices already in the list (matched by equals) are ignored, so a
        // device reported many times still gets a single row.
        if (bluetoothDevice != null && mItems.contains(bluetoothDevice) == false) {
            mItems.add(bluetoothDevice);
            // The whole list is redrawn after each new device, not just the inserted row.
            notifyDataSetChanged();
        }
    }

    public BluetoothDevice getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.holder_ble, parent, false);
        return new Holder(view, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Foreign holder types are skipped, leaving such a row unbound.
        if (holder instanceof Holder == false) {
            return;
        }
        BluetoothDevice bluetoothDevice = mItems.get(position);
        Holder h = (Holder) holder;
        // getName can return null for a device, and the TextView then shows empty text.
        h.setName(bluetoothDevice.getName());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mNameTv;
        private Listener mListener;

        public Holder(View view, Listener listener) {
            super(view);
            mListener = listener;
            mNameTv = view.findViewById(R.id.name);
            // Only the name text view takes clicks, not the whole row.
            mNameTv.setOnClickListener(this);
        }

        public void setName(String name) {
            mNameTv.setText(name);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.name) {
                // getLayoutPosition is read when the tap happens, so it matches what is on screen
                // even after rows were added.
                mListener.clickedItem(getLayoutPosition());
            }
        }
    }
}
