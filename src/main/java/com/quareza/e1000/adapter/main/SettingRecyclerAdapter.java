/*
 * Builds a settings screen from a flat list of SettingItem rows, where each row's mType is its
 * view type. onCreateViewHolder maps each type to a layout and a holder class, and
 * onBindViewHolder fills the holder from the row. Start and end flags, worked out from the
 * neighbouring panel rows, control each row's dividers. Every holder reports user actions to the
 * one ItemClickedListener, passing its layout position, which the caller turns back into a row
 * with getItem or findPositionById. Tab rows also take their tab set from getTabs and, for three
 * ids, a shared list of disabled tab indexes that setDisabledPosition edits.
 */
package com.quareza.e1000.adapter.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;
import com.quareza.e1000.helper.Util;
import com.quareza.e1000.item.SettingItem;
import com.quareza.e1000.view.TabContainerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat list of setting rows, where mType of each item is both the view type and the grouping
 * marker. TYPE_PANEL and TYPE_PANEL_NARROW rows are headers that split rows into groups.
 */
public class SettingRecyclerAdapter extends SettingBaseRecyclerAdapter {
    private static final String TAG = "SettingRecyclerAdapter";

    private final int[] mTitles = new int[]{
            R.string.spec,
            R.string.storage_management,
            R.string.setting_language,
            R.string.guide_use,
            R.string.setting_photo,
            R.string.setting_record,
            R.string.setting_extra,
            R.string.setting_gps,
            R.string.setting_a2dp,
            R.string.license,
            R.string.fota_download,
            R.string.fota_update,
    };

    /**
     * Rows in display order; a list index is the adapter position used by every lookup and notify
     * call.
     */
    protected List<SettingItem> mItems;
    protected ItemClickedListener mListener;

    /**
     * These hold tab indexes, not row positions, for the FPS, bitrate and record-duration tab
     * rows. The lists themselves are handed to the tab views on bind, so a later edit shows once
     * that row is bound again.
     */
    private final List<Integer> mBitrateDisabledPositions = new ArrayList<>();
    private final List<Integer> mFPSDisabledPositions = new ArrayList<>();
    private final List<Integer> mRecordDurationDisabledPositions = new ArrayList<>();

    public interface ItemClickedListener {
        void clickedItem(int position);
        void isCheckedItem(int position, boolean isChecked);
        String getCurrentValue(SettingBaseRecyclerAdapter.ID id);
        int getCurrentPosition(SettingBaseRecyclerAdapter.ID id);
        void selectedTabItem(int position, int tabIndex, boolean fromCurrentValue, boolean isShowToast);
    }

    /**
     * mContext is the inherited field that every inflation in onCreateViewHolder uses.
     */
    public SettingRecyclerAdapter(Context context, ItemClickedListener listener){
        mItems = new ArrayList<>();
        mContext = context;
        mListener = listener;
    }

    /**
     * No notify call is made here, so the caller must refresh the list after clearing it.
     */
    public void clear(){
        mItems.clear();
    }

    public SettingItem getItem(int position){
        return mItems.get(position);
    }

    /**
     * Besides finding the first row with this id, this stores currentPosition as that row's
     * selected tab index (mPosition), ready for the next bind. It returns -1, changing nothing,
     * when no row matches.
     */
    public int findPositionById(SettingBaseRecyclerAdapter.ID id, int currentPosition){
        for(int i = 0; i < mItems.size(); i++){
            if(mItems.get(i).getId() == id){
                mItems.get(i).mPosition = currentPosition;
                return i;
            }
        }
        return -1;
    }

    public int findPositionById(SettingBaseRecyclerAdapter.ID id){
        for(int i = 0; i < mItems.size(); i++){
            if(mItems.get(i).getId() == id){
                return i;
            }
        }
        return -1;
    }

    /**
     * position is a tab index. For example, (ID_VIDEO_FPS, 2, false) adds 2 to the FPS list and
     * rebinds the FPS row, so tab 2 is drawn as disabled. Clearing always rebinds the row; adding
     * rebinds it only when the index is new, so duplicates are never stored. Ids other than the
     * three listed are ignored.
     */
    public void setDisabledPosition(SettingBaseRecyclerAdapter.ID id, int position, boolean isClear){
        List<Integer> disabledList = getDisabledPositions(id);
        if(disabledList == null) return;

        if(isClear){
            // The cast selects List.remove(Object), which removes the value; without it
            // remove(int) would remove by index.
            if(disabledList.contains(position)) disabledList.remove((Integer) position);
            notifyItemChanged(findPositionById(id));
        }else{
            if(!disabledList.contains(position)) {
                disabledList.add(position);
                notifyItemChanged(findPositionById(id));
            }
        }
    }

    /**
     * Returns the live list for FPS, bitrate or record duration and null for any other id; holders
     * then get null as their disabled list.
     */
    private List<Integer> getDisabledPositions(ID id) {
        List<Integer> disabledList;
        switch (id){
            default:
                return null;

            case ID_VIDEO_FPS:
                disabledList = mFPSDisabledPositions;
                break;

            case ID_VIDEO_BITRATE:
                disabledList = mBitrateDisabledPositions;
                break;

            case ID_RECORD_DURATION:
                disabledList = mRecordDurationDisabledPositions;
                break;
        }
        return disabledList;
    }

    /**
     * The row is only appended; the caller must notify the adapter.
     */
    public void addItem(SettingItem item){
        mItems.add(item);
    }

    /**
     * A -1 position is ignored, so the result of findPositionById can be passed straight in.
     */
    public void removeItem(int position){
        if(position != -1){
            mItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // The two- to five-tab types all use HolderTabButton and differ only in their layout,
        // which sets how many tab slots exist.
        if(viewType == TYPE_BUTTON){
            View viewButton = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_button_arrow, parent, false);
            holder = new HolderButton(viewButton, mListener);
        } else if(viewType == TYPE_BUTTON_VALUE){
            View viewButtonValue = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_button_value_arrow, parent, false);
            holder = new HolderValueButton(viewButtonValue, mListener);
        }else if(viewType == TYPE_BUTTON_TAB_TWO){
            View viewTabButtonTwo = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_button_tab_two, parent, false);
            holder = new HolderTabButton(viewTabButtonTwo, mListener);
        }else if(viewType == TYPE_BUTTON_TAB_THREE){
            View viewTabButtonThree = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_button_tab_three, parent, false);
            holder = new HolderTabButton(viewTabButtonThree, mListener);
        }else if(viewType == TYPE_BUTTON_TAB_FOUR) {
            View viewTabButtonFour = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_button_tab_four, parent, false);
            holder = new HolderTabButton(viewTabButtonFour, mListener);
        } else if(viewType == TYPE_BUTTON_TAB_FIVE) {
            View viewTabButtonFive = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_button_tab_five, parent, false);
            holder = new HolderTabButton(viewTabButtonFive, mListener);
        } else if(viewType == TYPE_BUTTON_TAB_THREE_NO_TITLE){
            View viewTestButtonThree = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_button_tab_three_no_title, parent, false);
            holder = new HolderTabNoTitleButton(viewTestButtonThree, mListener);
        } else if(viewType == TYPE_BUTTON_WITH_NOTIFY){
            View viewNotifyButton = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_notify_button, parent, false);
            holder = new HolderNotifyButton(viewNotifyButton, mListener);
        } else if(viewType == TYPE_SWITCH){
            View viewButtonWithSwitch = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_switch, parent, false);
            holder = new SwitchHolder(viewButtonWithSwitch, mListener);
        }else if(viewType == TYPE_SWITCH_DESCRIPTION){
            View viewButtonWithSwitch = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_switch_description, parent, false);
            holder = new SwitchWithDescriptionHolder(viewButtonWithSwitch, mListener);
        }else if(viewType == TYPE_PANEL) {
            View viewPanel = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_panel, parent, false);
            holder = new PanelHolder(viewPanel);
        } else if(viewType == TYPE_PANEL_NARROW){
            View viewPanel = LayoutInflater.from(mContext)
                    .inflate(R.layout.holder_panel_narrow, parent, false);
            holder = new PanelHolder(viewPanel);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder class, not the view type, chooses how a row is bound, so the panel and
        // narrow-panel types both bind through PanelHolder.
        if(holder instanceof HolderButton){
            HolderButton holderButton = (HolderButton)holder;
            holderButton.setData(mItems.get(position).mTitle, isStartItem(position), isEndItem(position));

        }else if(holder instanceof HolderValueButton){
            HolderValueButton holderValueButton = (HolderValueButton)holder;
            holderValueButton.setData(mItems.get(position).mTitle, mItems.get(position).mValue, isStartItem(position), isEndItem(position));

        }else if(holder instanceof HolderTabButton){
            SettingItem item = mItems.get(position);
            HolderTabButton holderTabButton = (HolderTabButton)holder;
            // Tabs and disabled indexes are set before setData so the selected position is applied
            // to the new tab set.
            holderTabButton.initTabs(getTabs(item.getId()), getDisabledPositions(item.getId()));
            // item.mPosition is the selected tab index, which findPositionById(id,
            // currentPosition) may have updated.
            holderTabButton.setData(item.mTitle, item.mPosition, item.mEnabled, isStartItem(position), isEndItem(position));
            
        }else if(holder instanceof HolderTabNoTitleButton){
            SettingItem item = mItems.get(position);
            HolderTabNoTitleButton tabNoTitleButton = (HolderTabNoTitleButton)holder;
            tabNoTitleButton.initTabs(getTabs(item.getId()), getDisabledPositions(item.getId()));
            tabNoTitleButton.setData(item.mPosition, item.mEnabled, isStartItem(position), isEndItem(position));
            
        }else if(holder instanceof SwitchWithDescriptionHolder){
            SettingItem item = mItems.get(position);
            SwitchWithDescriptionHolder switchWithDescriptionHolder = (SwitchWithDescriptionHolder)holder;
            switchWithDescriptionHolder.setData(item.mTitle, item.mDescription, item.mIsChecked, isStartItem(position), isEndItem(position));

        }else if(holder instanceof SwitchHolder){
            SettingItem item = mItems.get(position);
            SwitchHolder holderSwitch = (SwitchHolder)holder;
            holderSwitch.setData(item.mTitle, item.mIsChecked, isStartItem(position), isEndItem(position));

        }else if(holder instanceof HolderNotifyButton){
            HolderNotifyButton holderNotifyButton = (HolderNotifyButton)holder;
            holderNotifyButton.setData(mItems.get(position).mTitle, isStartItem(position), isEndItem(position));

        }else if(holder instanceof PanelHolder){
            PanelHolder panelHolder = (PanelHolder)holder;
            panelHolder.setData(mItems.get(position).mTitle);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Only tab-row ids have a tab set; every other id gets null.
     */
    @Override
    protected List<int[]> getTabs(SettingBaseRecyclerAdapter.ID id) {
        switch (id) {
            default:
                return null;

            case ID_CAMERA_FLIP:
                return Util.TABS_CAMERA_FLIP;

            case ID_CAMERA_MODE:
                return Util.TABS_CAMERA_MODE;

            case ID_CAMERA_QPLUS:
                return Util.TABS_CAMERA_QPLUS;

            case ID_VIDEO_RESOLUTION:
                return Util.TABS_RESOLUTION;

            case ID_VIDEO_FPS:
                return Util.TABS_FPS;

            case ID_VIDEO_BITRATE:
                return Util.TABS_BITRATE;

            case ID_RECORD_DURATION:
                return Util.TABS_RECORD_DURATION;

            case ID_BEACON_SENSITIVE:
                return Util.TABS_BEACON_SENSITIVE;

            case ID_GPS_INTERVAL:
                return Util.TABS_GPS_INTERVAL;

            case ID_SENSOR_RESOLUTION:
                return Util.TABS_SENSOR_RESOLUTION;
        }
    }

    // An item starts a group when it is first or follows a panel or narrow panel
    @Override
    protected boolean isStartItem(int position){
        // The position == 0 test short-circuits so get(-1) is never reached. For example, with
        // rows PANEL, A, B, PANEL_NARROW, C, rows A and C start groups.
        return position == 0
                || (mItems.get(position - 1).mType == TYPE_PANEL || mItems.get(position - 1).mType == TYPE_PANEL_NARROW);
    }

    /**
     * A row ends its group when it is the last row or the next row is a panel.
     * Checking the size first keeps position + 1 within range.
     */
    @Override
    protected boolean isEndItem(int position){
        // Continuing the rows PANEL, A, B, PANEL_NARROW, C: row B ends because the next row is a
        // narrow panel, and row C ends as the last row.
        return mItems.size() - 1 == position || mItems.get(position + 1).mType == TYPE_PANEL || mItems.get(position + 1).mType == TYPE_PANEL_NARROW;
    }

    /**
     * Unlike the other holders, this one does not call setDivider; it only toggles its middle
     * divider, and its start flag has no effect.
     */
    private static class HolderButton extends BaseButtonHolder implements View.OnClickListener{
        private final TextView mTitleView;

        private final FrameLayout mDivider0;
        private final FrameLayout mDivider1;
        private final FrameLayout mDivider2;

        private final ItemClickedListener mListener;

        public HolderButton(View view, ItemClickedListener listener){
            super(view);
            mListener = listener;

            RelativeLayout container = view.findViewById(R.id.container);
            container.setOnClickListener(this);
            mTitleView = view.findViewById(R.id.title);

            mDivider0 = view.findViewById(R.id.divider_0);
            mDivider1 = view.findViewById(R.id.divider_1);
            mDivider2 = view.findViewById(R.id.divider_2);
        }

        public void setData(int title, boolean isStartItem, boolean isEndItem){
            mTitleView.setText(title);
            // The last row of a group hides its inner divider, so it does not draw a line against
            // the next panel.
            mDivider1.setVisibility(isEndItem ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if(id == R.id.container) {
                if (mListener != null) {
                    // getLayoutPosition gives the row index as it is laid out, which the listener
                    // uses to find the row in mItems.
                    mListener.clickedItem(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Two paths report to the listener: a tap on the container reports clickedItem, and a tab
     * choice from the TabContainerView reports selectedTabItem with both flags false.
     */
    private static class HolderTabButton extends BaseButtonHolder
            implements View.OnClickListener, TabContainerView.TabContainerSelectListener {

        private final RelativeLayout mContainer;
        private final TextView mTitleTv;
        private final TabContainerView mTabContainerView;
        private final ItemClickedListener mListener;

        public HolderTabButton(View view, ItemClickedListener listener){
            super(view);
            mTabContainerView = view.findViewById(R.id.base_container);
            mTabContainerView.setListener(this);
            
            mListener = listener;

            mContainer = view.findViewById(R.id.container);
            mContainer.setOnClickListener(this);
            mTitleTv = view.findViewById(R.id.title);
        }

        public void initTabs(List<int[]> items, List<Integer> disabledPositions){
            mTabContainerView.setItems(items);
            mTabContainerView.setDisabledPositions(disabledPositions);
            mTabContainerView.changedTabItems();
        }

        public void setData(int title, int currentPosition, boolean isEnabled, boolean isStartItem, boolean isEndItem){
            // A disabled row keeps its holder but hides its whole container.
            mContainer.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            
            // A title of 0 means no string resource, so the title view is removed from the layout.
            if(title == 0) mTitleTv.setVisibility(View.GONE);
            else{
                mTitleTv.setVisibility(View.VISIBLE);
                mTitleTv.setText(title);
            }

            mTabContainerView.setCurrentPosition(currentPosition);
            // A layout is requested after the position changes, so the tab container lays out
            // again with the new selection.
            mTabContainerView.requestLayout();

            setDivider(isStartItem, isEndItem);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if(id == R.id.container) {
                if (mListener != null) {
                    mListener.clickedItem(getLayoutPosition());
                }
            }
        }

        @Override
        public void selected(int index) {
            if(mListener != null) {
                mListener.selectedTabItem(getLayoutPosition(), index, false, false);
            }
        }
    }


    /**
     * Same flow as HolderTabButton, but the layout has no title view.
     */
    private static class HolderTabNoTitleButton extends BaseButtonHolder
            implements View.OnClickListener, TabContainerView.TabContainerSelectListener {

        private final RelativeLayout mContainer;
        private final TabContainerView mTabContainerView;
        private final ItemClickedListener mListener;

        public HolderTabNoTitleButton(View view, ItemClickedListener listener){
            super(view);
            mTabContainerView = view.findViewById(R.id.base_container);
            mTabContainerView.setListener(this);

            mListener = listener;
            mContainer = view.findViewById(R.id.container);
            mContainer.setOnClickListener(this);
        }

        public void initTabs(List<int[]> items, List<Integer> disabledPositions){
            mTabContainerView.setItems(items);
            mTabContainerView.setDisabledPositions(disabledPositions);
            mTabContainerView.changedTabItems();
        }

        /**
         * Like HolderTabButton.setData: a disabled row hides its container, and the selected tab
         * is applied before the layout request.
         */
        public void setData(int currentPosition, boolean isEnabled, boolean isStartItem, boolean isEndItem){
            mContainer.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            mTabContainerView.setCurrentPosition(currentPosition);
            mTabContainerView.requestLayout();

            setDivider(isStartItem, isEndItem);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if(id == R.id.container) {
                if (mListener != null) {
                    mListener.clickedItem(getLayoutPosition());
                }
            }
        }

        @Override
        public void selected(int index) {
            if(mListener != null) {
                mListener.selectedTabItem(getLayoutPosition(), index, false, false);
            }
        }
    }

    private static class HolderNotifyButton extends BaseButtonHolder implements View.OnClickListener {

        private RelativeLayout mContainer;
        private ImageView mNotifyIv;
        private TextView mTitleView;
        private ItemClickedListener mListener;

        public HolderNotifyButton(View view, ItemClickedListener listener){
            super(view);
            mListener = listener;

            mContainer = view.findViewById(R.id.container);
            mNotifyIv = view.findViewById(R.id.notify);
            mTitleView = view.findViewById(R.id.title);

            mContainer.setOnClickListener(this);
        }

        public void setData(int title, boolean isStartItem, boolean isEndItem){
            // The notify icon is hidden every time the row is bound; nothing in this adapter shows
            // it.
            mNotifyIv.setVisibility(View.GONE);
            mTitleView.setText(title);

            setDivider(isStartItem, isEndItem);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if(id == R.id.container) {
                if (mListener != null) {
                    mListener.clickedItem(getLayoutPosition());
                }
            }
        }

    }

    /**
     * Reports the switch state through onCheckedChanged, passing the row's layout position and the
     * new checked value.
     */
    private static class SwitchWithDescriptionHolder extends BaseButtonHolder implements CompoundButton.OnCheckedChangeListener {

        private final TextView mTitleView;
        private final TextView mDescriptionTv;
        private final SwitchCompat mSwitch;
        private final ItemClickedListener mListener;

        public SwitchWithDescriptionHolder(View view, ItemClickedListener listener){
            super(view);
            mTitleView = view.findViewById(R.id.title);
            mDescriptionTv = view.findViewById(R.id.description);
            mSwitch = view.findViewById(R.id.status);
            mSwitch.setOnCheckedChangeListener(this);

            mListener = listener;
        }

        public void setData(int title, int description, boolean isChecked, boolean isStartItem, boolean isEndItem){
            mTitleView.setText(title);
            mDescriptionTv.setText(description);
            mSwitch.setChecked(isChecked);

            setDivider(isStartItem, isEndItem);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mListener.isCheckedItem(getLayoutPosition(), isChecked);
        }
    }

    /**
     * A click listener is used rather than a checked-change listener, so the setChecked call in
     * setData does not report to the listener; only a user tap does.
     */
    private static class SwitchHolder extends BaseButtonHolder implements View.OnClickListener{

        private final TextView mTitleView;
        private final Switch mSwitch;
        private final ItemClickedListener mListener;

        public SwitchHolder(View view, ItemClickedListener listener){
            super(view);

            mTitleView = view.findViewById(R.id.title);
            mSwitch = view.findViewById(R.id.status);
            mSwitch.setOnClickListener(this);

            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // The switch has already toggled when onClick runs, so isChecked is the new state the
            // user chose.
            mListener.isCheckedItem(getLayoutPosition(), mSwitch.isChecked());
        }

        public void setData(int title, boolean isChecked, boolean isStartItem, boolean isEndItem){
            mTitleView.setText(title);
            mSwitch.setChecked(isChecked);

            setDivider(isStartItem, isEndItem);
        }
    }
}
