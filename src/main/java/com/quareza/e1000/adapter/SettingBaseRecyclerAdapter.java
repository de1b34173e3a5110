/*
 * Base for settings-list adapters. It provides view type constants, an ID enum for setting
 * entries, and shared row holders: a section panel, a value button, a switch row and a child row.
 * Subclasses create these holders and answer isStartItem and isEndItem, whose results the holders'
 * setData calls use to hide the divider after the last row of a group. Clicks and switch changes
 * go to SettingRecyclerAdapter.ItemClickedListener with the row's layout position. getTabs returns
 * null unless a subclass overrides it.
 */
package com.quareza.e1000.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.adapter.main.SettingRecyclerAdapter;

import java.util.List;

public abstract class SettingBaseRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Fifteen constants with distinct values from 101 to 115, so each one can serve as its own
     * view type.
     */
    public static final int TYPE_BUTTON = 101;
    public static final int TYPE_PANEL = 102;
    public static final int TYPE_BUTTON_WITH_NOTIFY = 103;
    public static final int TYPE_BUTTON_VALUE = 104;
    public static final int TYPE_BUTTON_TAB_TWO = 105;
    public static final int TYPE_BUTTON_TAB_THREE = 106;
    public static final int TYPE_RADIO = 107;
    public static final int TYPE_PANEL_NARROW = 108;
    public static final int TYPE_CHILD = 109;
    public static final int TYPE_SWITCH_DESCRIPTION = 110;
    public static final int TYPE_VALUE = 111;
    public static final int TYPE_BUTTON_TAB_FOUR = 112;
    public static final int TYPE_SWITCH = 113;
    public static final int TYPE_BUTTON_TAB_FIVE = 114;
    public static final int TYPE_BUTTON_TAB_THREE_NO_TITLE = 115;

    protected Context mContext;

    /**
     * Subclasses answer these per position; the results are meant for the isStart and isEnd
     * arguments of the holders' setData methods.
     */
    protected abstract boolean isStartItem(int position);

    protected abstract boolean isEndItem(int position);

    public static class PanelHolder extends RecyclerView.ViewHolder {

        private TextView mTitleTv;

        public PanelHolder(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.title);
        }

        public void setData(int labelResId) {
            mTitleTv.setText(labelResId);
        }

        public void setData(String title) {
            mTitleTv.setText(title);
        }
    }

    /**
     * Looks up three dividers so subclasses can reach them, but setDivider itself toggles only
     * mDivider1.
     */
    public static abstract class BaseButtonHolder extends RecyclerView.ViewHolder {
        protected FrameLayout mDivider0, mDivider1, mDivider2;

        public BaseButtonHolder(View view) {
            super(view);
            mDivider0 = view.findViewById(R.id.divider_0);
            mDivider1 = view.findViewById(R.id.divider_1);
            mDivider2 = view.findViewById(R.id.divider_2);
        }

        /**
         * Hides the middle divider on the last row of a group and shows it otherwise; a recycled
         * row is reset either way, because both branches set the visibility.
         */
        protected void setDivider(boolean isFirst, boolean isEnd) {
            mDivider1.setVisibility(isEnd ? View.GONE : View.VISIBLE);
        }
    }

    public static class HolderValueButton extends BaseButtonHolder implements View.OnClickListener {

        private TextView mTitleTv, mValueTv;
        private SettingRecyclerAdapter.ItemClickedListener mListener;
        private RelativeLayout mContainer;

        public HolderValueButton(View itemView, SettingRecyclerAdapter.ItemClickedListener listener) {
            super(itemView);
            this.mListener = listener;
            mContainer = itemView.findViewById(R.id.container);
            mTitleTv = itemView.findViewById(R.id.title);
            mValueTv = itemView.findViewById(R.id.value);
            mContainer.setOnClickListener(this);
        }

        public void setData(int labelResId, String value, boolean isStart, boolean isEnd) {
            mTitleTv.setText(labelResId);
            mValueTv.setText(value);
            setDivider(isStart, isEnd);
        }

        @Override
        public void onClick(View v) {
            // A null listener is allowed here; the click is then simply dropped.
            if (v.getId() == R.id.container) {
                if (mListener != null) {
                    mListener.clickedItem(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Row with a switch; a check change goes to the listener given to the constructor.
     */
    protected static class SwitchHolder extends BaseButtonHolder implements CompoundButton.OnCheckedChangeListener {

        private TextView mTitleView;
        private Switch mSwitch;
        private SettingRecyclerAdapter.ItemClickedListener mListener;


        public SwitchHolder(View itemView, SettingRecyclerAdapter.ItemClickedListener listener) {
            super(itemView);
            this.mListener = listener;
            mTitleView = itemView.findViewById(R.id.title);
            mSwitch = itemView.findViewById(R.id.status);
            mSwitch.setOnCheckedChangeListener(this);
        }

        /**
         * The check-change listener is attached in the constructor. setChecked fires
         * onCheckedChanged whenever the new value differs from the switch's current state, so
         * binding a recycled row can report a change to the listener.
         */
        public void setData(int labelResId, boolean value, boolean isStart, boolean isEnd) {
            mTitleView.setText(labelResId);
            mSwitch.setChecked(value);
            setDivider(isStart, isEnd);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unlike HolderValueButton, there is no null check here, so this holder needs a
            // non-null listener.
            mListener.isCheckedItem(getLayoutPosition(), isChecked);
        }

    }

    /**
     * Setting entries that subclasses can pass to getTabs; for example, an ID can ask for the tab
     * labels of its row.
     */
    public enum ID {
        ID_HELP,
        ID_CONTACT_US,
        ID_PRIVACY_POLICY,
        ID_RESOLUTION,
        ID_WEARING_MODE,
        ID_CAMERA_MODE,
        ID_CAMERA_FLIP,
        ID_CAMERA_QPLUS,
        ID_EMERGENCY_CALL,
        ID_SETTING_NOTIFY,
        ID_PHOTO_RESOLUTION,
        ID_PHOTO_TIMER,
        ID_VIDEO_RESOLUTION,
        ID_VIDEO_TIMER,
        ID_VIDEO_FPS,
        ID_VIDEO_BITRATE,
        ID_RECORD_OSD,
        ID_RECORD_OVERWRITE,
        ID_RECORD_MUTE,
        ID_EXPOSURE,
        ID_SENSOR_RESOLUTION,
        ID_RECORD_DURATION,
        ID_SPEC,
        ID_MANAGEMENT_STORAGE,
        ID_LANGUAGE,
        ID_HOW_TO_USE,
        ID_SETTING_PHOTO,
        ID_SETTING_RECORD,
        ID_SETTING_CAMERA,
        ID_GPS,
        ID_GPS_INTERVAL,
        ID_A2DP,
        ID_LICENSE,
        ID_FIRMWARE_UPDATE,
        ID_FOTA_DOWNLOAD,
        ID_FOTA_UPGRADE,
        ID_VERSION,
        ID_STABILIZATION,
        ID_SPEAKER_VOLUME,
        ID_BEACON_FIND,
        ID_BEACON_SENSITIVE,
        ID_OSS,
        ID_SETTING_ETC,
        ID_BEACON_CRITERIA,
        ID_AP_SETTING,
    }

    public static class ChildHolder extends BaseButtonHolder {

        private TextView mTitleTv, mValueTv;

        public ChildHolder(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.title);
            mValueTv = itemView.findViewById(R.id.value);
        }

        public void setData(int labelResId, String value, boolean isStart, boolean isEnd) {
            mTitleTv.setText(labelResId);
            mValueTv.setText(value);
            setDivider(isStart, isEnd);
        }
    }

    /**
     * Default returns null; a subclass that uses tab row types overrides this to supply that row's
     * tab data.
     */
    protected List<int[]> getTabs(ID id) {
        return null;
    }
}
