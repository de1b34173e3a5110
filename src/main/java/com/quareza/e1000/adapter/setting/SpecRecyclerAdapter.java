/*
 * Turns a device status item and a software item into read-only rows for display. The rows are
 * model, battery level, internal storage, optional external storage, firmware version and release
 * date. setSpecAndSoftware stores both items and rebuilds the rows through init, and nothing is
 * listed until a non-null status item arrives. Group start and end flags come from neighbouring
 * rows: a TYPE_PANEL row or either end of the list marks a group boundary. Each row is bound to a
 * ChildHolder with its title, value and flags.
 */
package com.quareza.e1000.adapter.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;
import com.quareza.e1000.item.SettingItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.DeviceSoftwareItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.DeviceStatusItem;

/**
 * Builds device spec rows from a status and a software item; all rows use view type TYPE_VALUE.
 */
public class SpecRecyclerAdapter extends SettingBaseRecyclerAdapter {
    /**
     * The list reference is final and init refills it in place, so the adapter always reads the
     * same list.
     */
    private final ArrayList<SettingItem> mItems;
    /**
     * The date pattern comes from a string resource and is formatted in the device's default
     * locale.
     */
    private final SimpleDateFormat mDateFormat;

    private DeviceSoftwareItem mSoftwareItem;
    private DeviceStatusItem mStatusItem;

    public SpecRecyclerAdapter(Context context) {
        mItems = new ArrayList<>();
        mContext = context;
        mDateFormat = new SimpleDateFormat(context.getString(R.string.date_format),
                Locale.getDefault());
    }

    /**
     * Rebuilds only when a status item is present. mSoftwareItem is read without its own check, so
     * both items must be set before this runs.
     */
    private void init() {
        if(mStatusItem != null) {
            mItems.clear();

            mItems.add(new SettingItem(TYPE_VALUE, R.string.spec_name, mSoftwareItem.mModel));

            // Each storage array is read at STORAGE_USED and STORAGE_MAX, and both values are
            // divided by 1000 before "GB" is appended, giving a "used/max" text.
            String internalStorage =
                    (mStatusItem.mInternalStorage[DeviceStatusItem.STORAGE_USED] / 1000) + "GB/" +
                    (mStatusItem.mInternalStorage[DeviceStatusItem.STORAGE_MAX] / 1000) + "GB";
            mItems.add(new SettingItem(TYPE_VALUE, R.string.spec_battery, mStatusItem.mBatteryLevel + "%"));
            mItems.add(new SettingItem(TYPE_VALUE, R.string.setting_spec_storage_internal, internalStorage));
            // The external storage row appears only when the status reports external storage, so
            // the row count can be 5 or 6.
            if(mStatusItem.hasExternalStorage()) {
                String externalStorage =
                        (mStatusItem.mExternalStorage[DeviceStatusItem.STORAGE_USED] / 1000) + "GB/" +
                        (mStatusItem.mExternalStorage[DeviceStatusItem.STORAGE_MAX] / 1000) + "GB";
                mItems.add(new SettingItem(TYPE_VALUE, R.string.setting_spec_storage_external, externalStorage));
            }
            // The release date string must parse as a long or a NumberFormatException is thrown; a
            // value of 60 seconds becomes 60000 ms for Date.
            mItems.add(new SettingItem(TYPE_VALUE, R.string.setting_spec_firmware_version, mSoftwareItem.mVersion));
            // release date is given in seconds
            mItems.add(new SettingItem(TYPE_VALUE, R.string.setting_spec_firmware_release_date,
                    mDateFormat.format(new Date(Long.parseLong(mSoftwareItem.mReleaseDate) * 1000))));

            // The rows of an earlier call were cleared above, so the whole list is reported as
            // changed.
            notifyDataSetChanged();
        }
    }

    /**
     * Both items are replaced before the rebuild. A null status item keeps the earlier rows on
     * screen.
     */
    public void setSpecAndSoftware(DeviceSoftwareItem softwareItem, DeviceStatusItem statusItem) {
        mSoftwareItem = softwareItem;
        mStatusItem = statusItem;
        init();
    }

    @Override
    protected boolean isStartItem(int position) {
        // A row starts a group when it is first after a TYPE_PANEL row; position 0 is never a start
        // here.
        return position != 0 && mItems.get(position - 1).mType == TYPE_PANEL;
    }

    /**
     * The size check comes first and short-circuits, so the last row never reads position + 1.
     * With 5 rows, position 4 gives 5 == 4 + 1, which is true.
     */
    @Override
    protected boolean isEndItem(int position) {
        return (mItems.size() == position + 1) || mItems.get(position + 1).mType == TYPE_PANEL;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row's view type is its SettingItem type, and onCreateViewHolder uses that type to
        // pick the holder.
        return mItems.get(position).mType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VALUE) {
            return new SettingBaseRecyclerAdapter.ChildHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.holder_child, parent, false));
        } else {
            // Only TYPE_VALUE is built; init never adds another type.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Panel rows show only their title.
        if(holder instanceof SettingBaseRecyclerAdapter.PanelHolder) {
            SettingBaseRecyclerAdapter.PanelHolder panelHolder = (SettingBaseRecyclerAdapter.PanelHolder) holder;
            panelHolder.setData(mItems.get(position).mTitle);
        } else if(holder instanceof SettingBaseRecyclerAdapter.ChildHolder) {
            SettingItem item = mItems.get(position);

            SettingBaseRecyclerAdapter.ChildHolder childHolder = (SettingBaseRecyclerAdapter.ChildHolder) holder;
            // The start and end flags are worked out from the neighbouring rows each time a row is
            // bound.
            childHolder.setData(item.mTitle, item.mValue, isStartItem(position), isEndItem(position));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
