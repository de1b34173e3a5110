/*
 * Shows media grouped by date in a RecyclerView by turning each date group (MediaListItem) into a
 * header row followed by one row per MediaContentItem. mItems points at one of three source lists
 * (all, photos, videos) chosen by select. mPositionMap is rebuilt by initPositionMap after every
 * structural change and turns a flat adapter position into a {group, child} pair, with -1 as the
 * child for headers. getItemCount reports mTotalItemCnt, which starts at no more than one page of
 * rows and grows a page at a time as binding passes the middle of what is shown. Check state lives
 * on the items and is counted per group according to the current mode, while a per-date download
 * queue marks rows as downloading during binding and deletions go through remove so the sibling
 * lists lose the same item.
 */
package com.quareza.e1000.adapter.main;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quareza.e1000.R;
import com.quareza.e1000.item.DownloadItem;
import com.quareza.e1000.item.MediaContentItem;
import com.quareza.e1000.item.MediaListItem;
import com.quareza.e1000.item.MediaPositionsItem;
import com.quareza.e1000.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kr.co.quareza.pbe_device_sdk.manager.helper.Util;

public class ContentsRecyclerAdapter extends RecyclerView.Adapter {
    private static final String TAG = "ContentsRecyclerAdapter";
    
    /**
     * Page size: the most rows initPositionMap exposes at first and the most onBindViewHolder adds
     * at once.
     */
    private static final int ADD_ITEM_CNT = 100;
    private final Context mContext;
    private final ItemClickListener mListener;
    private final DownloadFoundListener mDFListener;
    
    /**
     * Called from onBindViewHolder each time a bound remote row is found in the download queue,
     * with its flat position, group index, child index and remote file id; it fires again whenever
     * the same row is rebound.
     */
    public interface DownloadFoundListener {
        void foundDownloadItem(int focusToPosition, int mainPosition, int subPosition, long remoteFileId);
    }
    
    /**
     * Read only at bind time, where ContentHolder hides the download mark and, on a tap, ignores
     * local items and toggles remote ones instead of opening them. No refresh is issued here, so
     * only rows bound afterwards change.
     */
    public void selectedFullScale(boolean fullScale) {
        mEnableSelectedFullScale = fullScale;
    }
    
    private boolean mEnableSelectedFullScale;
    

    /**
     * Today's date, read once in the constructor, so today and yesterday labels do not move if the
     * adapter outlives the day.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;
    /**
     * Side in pixels of each square thumbnail and progress overlay.
     */
    private int mWidth;

    /**
     * Header rows get one of the two DATE types, with DATE_FIRST only at position 0 for its own
     * layout; every other row is CONTENT.
     */
    public static final int VIEW_TYPE_DATE_FIRST = 0;
    public static final int VIEW_TYPE_DATE = 1;
    public static final int VIEW_TYPE_CONTENT = 2;

    public static final int SELECT_ALL = 0;
    public static final int SELECT_PHOTO = 1;
    public static final int SELECT_VIDEO = 2;

    /**
     * One of SELECT_*; also tells remove which sibling lists to keep in step.
     */
    private int mSelect;

    public static final int MODE_NONE = 0;
    public static final int MODE_SELECT_DELETE = 1;
    public static final int MODE_SELECT_SHARE = 2;
    public static final int MODE_SELECT_DOWNLOAD = 3;

    /**
     * One of MODE_*; picks which checked counter and bulk-check setter apply and which rows get an
     * enabled checkbox.
     */
    private int mMode;

    /**
     * Rows reported to RecyclerView; initPositionMap and onBindViewHolder keep it no larger than
     * mPositionMap.size().
     */
    private int mTotalItemCnt;

    /**
     * After select this is the same object as one of the three lists below, so removals through
     * mItems change that source list directly.
     */
    private ArrayList<MediaListItem> mItems = new ArrayList<>();
    
    private final ArrayList<MediaListItem> mAllList = new ArrayList<>();
    private final ArrayList<MediaListItem> mVideoList = new ArrayList<>();
    private final ArrayList<MediaListItem> mPhotoList = new ArrayList<>();

    /**
     * Download queue: remote items to fetch, keyed by their group's mDate; mDownloadParentDates
     * keeps the order dates were added, and the head of its first date is the next target.
     */
    private final HashMap<String, List<DownloadItem>> mDownloadMap = new HashMap<>();
    private final ArrayList<String> mDownloadParentDates = new ArrayList<>();
    /**
     * Flat position to {group index, child index}, with child index -1 for a header; positions
     * past the last row have no entry and give null.
     */
    private final SparseArray<int[]> mPositionMap = new SparseArray<>();

    public boolean hasItemAlready() {
        return mItems.size() != 0;
    }

    public MediaListItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Counts groups, not rows; getItemCount gives the shown rows.
     */
    public int getCount() {
        return mItems.size();
    }

    /**
     * Only valid for child positions; a header position yields index -1 and get throws, as does a
     * position with no entry.
     */
    public MediaContentItem getChildItem(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        return mItems.get(categoryPosition[0]).mItems.get(categoryPosition[1]);
    }

    /**
     * Copies the entries and then empties the caller's list; nothing is shown until select or
     * restoreBySelected runs.
     */
    public void setAllList(ArrayList<MediaListItem> items) {
        mAllList.clear();
        mAllList.addAll(items);
        items.clear();
    }

    public void setVideoList(ArrayList<MediaListItem> items) {
        mVideoList.clear();
        mVideoList.addAll(items);
        items.clear();
    }

    public void setPhotoList(ArrayList<MediaListItem> items) {
        mPhotoList.clear();
        mPhotoList.addAll(items);
        items.clear();
    }

    /**
     * Rebuilds rows for the current filter, for use after the source lists were replaced.
     */
    public void restoreBySelected() {
        select(mSelect);
    }

    /**
     * An unknown value keeps the previous mItems but still stores mSelect, which then matches none
     * of the cases in remove.
     */
    public void select(int selection) {
        mSelect = selection;

        switch (selection) {
            case SELECT_ALL:
                mItems = mAllList;
                break;
            case SELECT_PHOTO:
                mItems = mPhotoList;
                break;
            case SELECT_VIDEO:
                mItems = mVideoList;
                break;
        }
        initPositionMap();

        notifyDataSetChanged();
    }

    /**
     * Always decrements the plain checked counter, whatever the mode.
     */
    public void unselect(MediaContentItem item) {
        item.setIsChecked(false);
        item.getParentItem().addCheckCnt(false);

        // Refreshes the category's header row and its children; a parent that is not in the
        // current list (indexOf gives -1) matches no row.
        final int PARENT_POSITION = mItems.indexOf(item.getParentItem());
        // Headers go into the map before their children, so the first entry whose group matches is
        // the header row, and the header plus all its children are rebound.
        for (int i = 0; i < mPositionMap.size(); i++) {
            if (mPositionMap.valueAt(i)[0] == PARENT_POSITION) {
                notifyItemRangeChanged(mPositionMap.keyAt(i), item.getParentItem().mItems.size() + 1);
                break;
            }
        }
    }

    /**
     * Example: groups with 2 and 1 children give 0:{0,-1}, 1:{0,0}, 2:{0,1}, 3:{1,-1}, 4:{1,0}.
     */
    private void initPositionMap() {
        mPositionMap.clear();
        int pos = 0;
        final int CNT = mItems.size();
        for (int i = 0; i < CNT; i++) {
            mPositionMap.put(pos++, new int[]{i, -1});
            final int SUB_CNT = mItems.get(i).mItems.size();
            for (int j = 0; j < SUB_CNT; j++) {
                mPositionMap.put(pos++, new int[]{i, j});
            }
        }

        // init total items
        if (mPositionMap.size() != mTotalItemCnt) {
            // When the row count is unchanged the shown count is kept; otherwise it drops back to
            // at most one page, so 250 rows show 100 until scrolling adds more.
            mTotalItemCnt = Math.min(mPositionMap.size(), ADD_ITEM_CNT);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<MediaListItem> getSelectItem() {
        return mItems;
    }

    /**
     * Works per group through initItemByCheck, so in MODE_NONE nothing changes but the views are
     * still refreshed and the listener still told.
     */
    public void setCheckedAll(boolean checked) {
        final int CNT = mItems.size();
        for (int i = 0; i < CNT; i++) {
            initItemByCheck(getItem(i), checked);
        }

        notifyDataSetChanged();
        mListener.updateSelectedCnt();
    }

    /**
     * Delete mode checks every child, share mode only local ones, download mode only remote ones;
     * MODE_NONE leaves the group untouched.
     */
    private void initItemByCheck(MediaListItem item, boolean checked) {
        switch (mMode) {
            case MODE_SELECT_DELETE:
                item.setCheckAll(checked);
                break;
            case MODE_SELECT_SHARE:
                item.setCheckLocal(checked);
                break;
            case MODE_SELECT_DOWNLOAD:
                item.setCheckRemote(checked);
                break;
        }

    }

    /**
     * Decides whether a header shows its checkbox: share and download modes need at least one
     * child of the matching kind, and any other mode always shows it.
     */
    private boolean hasCheckItem(MediaListItem item) {
        switch (mMode) {
            case MODE_SELECT_SHARE:
                return item.hasLocalCheckItem();
            case MODE_SELECT_DOWNLOAD:
                return item.hasRemoteCheckItem();
            default:
                return true;
        }

    }

    /**
     * Sums each group's mCheckedCnt, which the mode-specific add methods in checkedChildItem and
     * the bulk setters maintain.
     */
    public int getSelectedCnt() {
        int cnt = 0;
        for (MediaListItem item : mItems) {
            cnt += item.mCheckedCnt;
        }
        return cnt;
    }

    /**
     * An empty list counts as all selected.
     */
    public boolean isSelectedAll() {
        for (MediaListItem item : mItems) {
            if (!item.isChecked()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each group appends its checked children to the same list, so the result keeps group order
     * and then child order.
     */
    public ArrayList<MediaContentItem> getSelectedItem() {
        ArrayList<MediaContentItem> items = new ArrayList<>();
        final int CNT = mItems.size();
        for (int i = 0; i < CNT; i++) {
            mItems.get(i).getCheckedItems(items);
        }

        return items;
    }

    /**
     * Group indices are those of the current mItems, so they no longer hold after select or any
     * deletion.
     */
    public ArrayList<MediaPositionsItem> getSelectedPosition() {
        ArrayList<MediaPositionsItem> positions = new ArrayList<>();
        final int CNT = mItems.size();
        for (int i = 0; i < CNT; i++) {
            if (mItems.get(i).mCheckedCnt > 0) {
                MediaPositionsItem item = new MediaPositionsItem(i, new ArrayList<>());
                mItems.get(i).getCheckedItemPositions(item.mChildPositions);
                positions.add(item);
            }
        }

        return positions;
    }

    /**
     * No refresh here; rows keep their downloading marks until they are rebound.
     */
    public void clearDownloadItems() {
        mDownloadMap.clear();
        mDownloadParentDates.clear();
    }

    /**
     * Replaces any earlier queue with each group's checked remote items, in group order, then
     * rebinds the shown rows so binding can mark them as downloading.
     */
    public void moveSelectedItemsToDownload() {
        mDownloadMap.clear();
        mDownloadParentDates.clear();

        final int CNT = mItems.size();
        for (int i = 0; i < CNT; i++) {
            MediaListItem category = mItems.get(i);
            List<DownloadItem> items = category.getCheckedItemRemoteIds();
            if (items.size() > 0) {
                mDownloadMap.put(category.mDate, items);
                mDownloadParentDates.add(category.mDate);
            }
        }

        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Null when no item of that date is queued.
     */
    public List<DownloadItem> getDownloadItems(String key) {
        return mDownloadMap.get(key);
    }

    public boolean hasDownloadItem() {
        return mDownloadMap.size() > 0;
    }

    /**
     * Finds the flat row of the next target by recounting rows instead of using mPositionMap: each
     * group adds one for its header, a non-matching group adds all its children, and the matching
     * group is walked child by child. Example: groups of 3 and 2 children, target is the second
     * child of the second group; header 0, skip to 3, header 4, children 5 and 6, returns 6.
     * Returns -1 when nothing is queued or the id is not in that group, and the result may lie
     * past getItemCount.
     */
    public int getNextDownloadItemPosition() {
        if (mDownloadParentDates.size() > 0) {
            String parentDate = mDownloadParentDates.get(0);
            if (mDownloadMap.get(parentDate).size() > 0) {
                DownloadItem item = mDownloadMap.get(parentDate).get(0);
                int position = -1;
                final int CNT = mItems.size();
                for (int i = 0; i < CNT; i++) {
                    MediaListItem category = mItems.get(i);
                    position++;
                    if (category.mDate.equals(parentDate)) {
                        final int SUB_CNT = category.mItems.size();
                        for (int j = 0; j < SUB_CNT; j++) {
                            position++;
                            if (category.mItems.get(j).getRemoteFileId() == item.getRemoteFileId()) {
                                return position;
                            }
                        }
                    } else {
                        position += category.mItems.size();
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Stamps the date on the target so it can be passed back to removeDownloadItem later; the item
     * stays queued until then.
     */
    public DownloadItem getNextDownloadTarget() {
        if (mDownloadParentDates.size() > 0) {
            String parentDate = mDownloadParentDates.get(0);
            if (mDownloadMap.get(parentDate).size() > 0) {
                DownloadItem item = mDownloadMap.get(parentDate).get(0);
                item.setParentDate(parentDate);
                return mDownloadMap.get(parentDate).get(0);
            }
        }

        return null;
    }

    /**
     * Ignores an item whose remote id is already queued under the same date; a new date goes to
     * the end of the order, behind dates already waiting.
     */
    public void addDownloadItem(int position, DownloadItem item) {
        if (mDownloadMap.containsKey(item.getParentDate())) {
            List<DownloadItem> downloadItems = mDownloadMap.get(item.getParentDate());
            if (downloadItems != null) {
                for (DownloadItem downloadItem : downloadItems) {
                    if (downloadItem.getRemoteFileId() == item.getRemoteFileId()) {
                        return;
                    }
                }
                
                downloadItems.add(item);
            }
        } else {
            List<DownloadItem> downloadItems = new ArrayList<>();
            downloadItems.add(item);
            mDownloadMap.put(item.getParentDate(), downloadItems);
            mDownloadParentDates.add(item.getParentDate());
        }
    }
    
    /**
     * Removes only the first entry with that id; once a date has no entries left it leaves both
     * the map and the order list, so the next date becomes first. A null date or an id of -1 skips
     * everything, the refresh included.
     */
    public void removeDownloadItem(String parentDate, long remoteFileId) {
        if (parentDate != null && remoteFileId != -1) {
            if (mDownloadMap.containsKey(parentDate)) {
                List<DownloadItem> downloadItems = mDownloadMap.get(parentDate);
                if (downloadItems != null) {
                    for (int i = 0; i < downloadItems.size(); i++) {
                        DownloadItem downloadItem = downloadItems.get(i);
                        if (downloadItem.getRemoteFileId() == remoteFileId) {
                            Log.e(TAG, "remote download item - " + i);
                            downloadItems.remove(i);
                            break;
                        }
                    }
                    
                    if (downloadItems.size() == 0) {
                        mDownloadMap.remove(parentDate);
                        mDownloadParentDates.remove(parentDate);
                    }
                }
            }
    
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * A group whose isChecked is true goes as a whole; otherwise only its checked children go, and
     * a group left empty goes too. Each removal steps the index back so the element shifted into
     * that slot is checked next.
     */
    public void deleteSelectedItem() {
        int mainSize = mItems.size();
        for (int i = 0; i < mainSize; i++) {
            if (mItems.get(i).isChecked()) {
                final int SUB_CNT = mItems.get(i).mItems.size();
                for (int j = 0; j < SUB_CNT; j++) {
                    // remove reads mItems.get(i), so it has to run before the group is taken out
                    // of mItems.
                    remove(i, mItems.get(i).mItems.get(j));
                }
                mItems.remove(i);
                mainSize--;
                i--;
            } else {
                ArrayList<MediaContentItem> subItems = mItems.get(i).mItems;
                int subSize = subItems.size();
                for (int j = 0; j < subSize; j++) {
                    MediaContentItem subItem = subItems.get(j);
                    if (subItem.isChecked()) {
                        mItems.get(i).mCheckedCnt--;
                        remove(i, subItem);

                        subItems.remove(j);
                        subSize--;
                        j--;
                    }
                }

                if (subItems.size() == 0) {
                    mItems.remove(i);
                    mainSize--;
                    i--;
                }
            }
        }

        initPositionMap();
        notifyDataSetChanged();
        mListener.updateSelectedCnt();
    }
    
    /**
     * Matches the group by mDateTime and the child by file name and ignores check state. A child
     * with a remote twin is replaced in place by that twin, so its row stays; a child without one
     * is dropped.
     */
    public void deleteAsRange(long parentDate, String filename) {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            MediaListItem category = mItems.get(i);
            if (category.mDateTime == parentDate) {
                final ArrayList<MediaContentItem> subItems = category.mItems;
                for (int j = 0; j < subItems.size(); j++) {
                    MediaContentItem subItem = subItems.get(j);
                    if (subItem.getFilename().equals(filename)) {
                        if (subItem.getSameRemoteItem() == null) {
                            subItems.remove(j);
                            j--;
                        } else {
                            subItems.set(j, subItem.getSameRemoteItem());
                        }
                        // remove only reads the group at i and the item passed in, so running it
                        // after the slot changed still finds the right group.
                        remove(i, subItem);
                    }
                }
            }
            
            // Runs for every group, not only the matched one, so any empty group is dropped.
            if (category.mItems.size() == 0) {
                mItems.remove(i);
                size--;
                i--;
            }
        }
    
        initPositionMap();
        notifyDataSetChanged();
    }

    /**
     * Removes checked children not saved locally, leaving checked local ones and their counts as
     * they were.
     */
    public void deleteSelectedRemoteItem() {
        int mainSize = mItems.size();
        for (int i = 0; i < mainSize; i++) {
            ArrayList<MediaContentItem> subItems = mItems.get(i).mItems;
            int subSize = subItems.size();
            for (int j = 0; j < subSize; j++) {
                MediaContentItem subItem = subItems.get(j);
                if (subItem.isChecked() && !subItem.isSavedLocal()) {
                    mItems.get(i).mCheckedCnt--;
                    remove(i, subItem);
                    subItems.remove(j);
                    subSize--;
                    j--;
                }
            }

            if (subItems.size() == 0) {
                mItems.remove(i);
                mainSize--;
                i--;
            }
        }

        initPositionMap();
        notifyDataSetChanged();
        mListener.updateSelectedCnt();
    }

    /**
     * For each checked child the group count goes down by one and the child is replaced by its
     * remote twin or removed; a group goes only once it ends up empty, never just for being
     * checked.
     */
    public void deleteSelectedItemOneByOne() {
        int mainSize = mItems.size();
        for (int i = 0; i < mainSize; i++) {
            ArrayList<MediaContentItem> subItems = mItems.get(i).mItems;
            int subSize = subItems.size();
            for (int j = 0; j < subSize; j++) {
                MediaContentItem subItem = subItems.get(j);
                if (subItem.isChecked()) {
                    mItems.get(i).mCheckedCnt--;
                    if (subItem.getSameRemoteItem() == null) {
                        remove(i, subItem);

                        subItems.remove(j);
                        subSize--;
                        j--;
                    } else {
                        subItems.set(j, subItem.getSameRemoteItem());
                        remove(i, subItem);
                    }
                }
            }

            if (subItems.size() == 0) {
                mItems.remove(i);
                mainSize--;
                i--;
            }
        }

        initPositionMap();
        notifyDataSetChanged();
        mListener.updateSelectedCnt();
    }

    /**
     * Deletes one child row with a narrow notification instead of a full refresh; position must be
     * a child row.
     */
    public void deleteItem(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        MediaContentItem deleteItem = mItems.get(categoryPosition[0]).mItems.get(categoryPosition[1]);

        // 서버에 해당 파일이 있으면 파일 아이템만 삭제
        MediaContentItem sameRemoteItem = deleteItem.getSameRemoteItem();
        if (sameRemoteItem == null) {
            remove(categoryPosition[0], deleteItem);
            mItems.get(categoryPosition[0]).mItems.remove(categoryPosition[1]);

            int removed = 1;
            if (mItems.get(categoryPosition[0]).mItems.size() == 0) {
                // The emptied date header, the row above, goes with it.
                mItems.remove(categoryPosition[0]);
                removed = 2;
            }

            // initPositionMap resets the shown count when the size changes; the rows shown stay
            // shown, less the removed ones.
            final int SHOWN_CNT = mTotalItemCnt - removed;
            initPositionMap();
            mTotalItemCnt = SHOWN_CNT;
            // Example: position 5 was the only child under the header at 4, so removed is 2 and
            // rows 4 and 5 are reported gone; with siblings left, only row 5 is.
            notifyItemRangeRemoved(position + 1 - removed, removed);
        } else {
            // The row stays, now holding the remote twin, so the map and shown count need no
            // change and only this row is rebound.
            mItems.get(categoryPosition[0]).mItems.set(categoryPosition[1], sameRemoteItem);
            notifyItemChanged(position);
        }
    }

    /**
     * Keeps the filter lists in step: whatever getOtherParentItem returns for the id is looked up
     * in the sibling list, and MediaListItem.remove returns how many children that group keeps, so
     * a group reaching zero is dropped. Photos are synced between the all and photo lists, videos
     * between the all and video lists, and the list in view is left to the caller.
     */
    private void remove(int mainPosition, MediaContentItem item) {
        if (item.mViewType == MediaContentItem.VIEW_TYPE_PHOTO) {
            if (mSelect == SELECT_ALL) {
                int idx = mPhotoList.indexOf(mItems.get(mainPosition).getOtherParentItem(item.getId()));
                // -1 means the sibling list holds no such group, and nothing is removed there.
                if (idx != -1) {
                    if (mPhotoList.get(idx).remove(item.getId()) == 0) {
                        mPhotoList.remove(idx);
                    }
                }
            } else if (mSelect == SELECT_PHOTO) {
                int idx = mAllList.indexOf(mItems.get(mainPosition).getOtherParentItem(item.getId()));
                if (idx != -1) {
                    if (mAllList.get(idx).remove(item.getId()) == 0) {
                        mAllList.remove(idx);
                    }
                }
            }
        } else if (item.mViewType == MediaContentItem.VIEW_TYPE_VIDEO) {
            if (mSelect == SELECT_ALL) {
                int idx = mVideoList.indexOf(mItems.get(mainPosition).getOtherParentItem(item.getId()));
                if (idx != -1) {
                    if (mVideoList.get(idx).remove(item.getId()) == 0) {
                        mVideoList.remove(idx);
                    }
                }
            } else if (mSelect == SELECT_VIDEO) {
                int idx = mAllList.indexOf(mItems.get(mainPosition).getOtherParentItem(item.getId()));
                if (idx != -1) {
                    if (mAllList.get(mAllList.indexOf(mItems.get(mainPosition).getOtherParentItem(item.getId()))).remove(item.getId()) == 0) {
                        mAllList.remove(idx);
                    }
                }
            }
        }
    }

    /**
     * Rebinds just this row, which rereads mDownloadProgress.
     */
    public void updateDownloadProgress(int position) {
        notifyItemChanged(position);
    }


    /**
     * Rebinds every shown row so row and header checkboxes follow the new mode; existing checks
     * are kept.
     */
    public void setMode(int mode) {
        mMode = mode;
        notifyItemRangeChanged(0, getItemCount());
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Works for header and child positions alike since only the group index is used.
     */
    public long getParentDateTime(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        return mItems.get(categoryPosition[0]).mDateTime;
    }

    public String getParentDate(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        return mItems.get(categoryPosition[0]).mDate;
    }

    /**
     * position is the header row; the new state is the opposite of the group's current isChecked,
     * applied through the mode-specific setter, then the header and all its children are rebound.
     */
    private void setChildCheckedAll(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        MediaListItem item = mItems.get(categoryPosition[0]);

        final boolean CHECKED = !item.isChecked();

        initItemByCheck(item, CHECKED);

        notifyItemRangeChanged(position, mItems.get(categoryPosition[0]).mItems.size() + 1);
        mListener.updateSelectedCnt();
    }

    /**
     * Child positions only.
     */
    boolean getChecked(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        return mItems.get(categoryPosition[0]).mItems.get(categoryPosition[1]).isChecked();
    }

    public MediaListItem getParentItem(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        return mItems.get(categoryPosition[0]);
    }

    /**
     * Toggles the child itself, then leaves it to checkedChildItem to update the group count and
     * header.
     */
    private void setChecked(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        MediaContentItem item = mItems.get(categoryPosition[0]).mItems.get(categoryPosition[1]);
        boolean checked = !item.isChecked();
        item.setIsChecked(checked);

        MediaListItem itemContent = item.getParentItem();
        checkedChildItem(itemContent, categoryPosition[1], position, checked);
    }

    /**
     * False for positions with no entry as well as for children.
     */
    public boolean isDatePanel(int position) {
        return mPositionMap.get(position) != null && mPositionMap.get(position)[1] == -1;
    }

    /**
     * OFFSET steps back from the child to its header: child index 2 at position 7 has its header
     * at 4. The counter changed depends on the mode, and the header is rebound only if the group's
     * checked state flipped. item must be in mItems, or indexOf gives -1 and get throws.
     */
    public void checkedChildItem(MediaListItem item, int index, int position, boolean checked) {
        final int OFFSET = index + 1;
        final int PARENT_POSITION = mItems.indexOf(item);
        boolean isChecked = mItems.get(PARENT_POSITION).isChecked();

        if (mMode == MODE_SELECT_SHARE) {
            mItems.get(PARENT_POSITION).addCheckLocalCnt(checked);
        } else if (mMode == MODE_SELECT_DOWNLOAD) {
            mItems.get(PARENT_POSITION).addCheckRemoteCnt(checked);
        } else {
            mItems.get(PARENT_POSITION).addCheckCnt(checked);
        }

        if (isChecked != mItems.get(PARENT_POSITION).isChecked()) {
            notifyItemChanged(position - OFFSET);
        }
        mListener.updateSelectedCnt();
    }

    private void clickedItem(int position) {
        int[] categoryPosition = mPositionMap.get(position);
        mListener.clickedItem(this, position, categoryPosition[0], categoryPosition[1]);
    }

    /**
     * Reports removal of the shown rows before zeroing mTotalItemCnt, because getItemCount reads
     * it; done the other way round the reported range would be empty.
     */
    public void clear() {
        notifyItemRangeRemoved(0, getItemCount());

        mTotalItemCnt = 0;
        mPositionMap.clear();

        mAllList.clear();
        mVideoList.clear();
        mPhotoList.clear();
        mItems.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions without an entry are treated as content rows.
        if (mPositionMap.get(position) == null || mPositionMap.get(position)[1] != -1) {
            return VIEW_TYPE_CONTENT;
        } else {
            if (position == 0) {
                return VIEW_TYPE_DATE_FIRST;
            } else {
                return VIEW_TYPE_DATE;
            }
        }
    }

    public ContentsRecyclerAdapter(Context context, ItemClickListener listener, DownloadFoundListener findListener) {
        mContext = context;
        mListener = listener;
        mDFListener = findListener;
        // Calendar.MONTH is zero-based, hence the +1 to compare with the parsed month.
        Calendar calendar = Calendar.getInstance();
        mCurrentYear = calendar.get(Calendar.YEAR);
        mCurrentMonth = calendar.get(Calendar.MONTH) + 1;
        mCurrentDay = calendar.get(Calendar.DAY_OF_MONTH);

        mWidth = Util.getWidth(mContext, 0) / 3;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns only these three values, so each of them sets holder.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_DATE_FIRST: {
                holder = new DateHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_media_content_date_1, parent, false), this);
            }
            break;
            case VIEW_TYPE_DATE: {
                holder = new DateHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_media_content_date_2, parent, false), this);
            }
            break;
            case VIEW_TYPE_CONTENT: {
                holder = new ContentHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_media_content, parent, false), mWidth, this, mListener);
            }
            break;
        }
        return holder;
    }

    /**
     * Scratch value for the row being bound; only read inside onBindViewHolder.
     */
    private boolean mCheckBoxEnable;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        
        // Paging: once binding passes the middle of what is shown and rows remain, up to one more
        // page is added and the listener gets the old count and how many were added. Example: 250
        // rows with 100 shown; binding position 51 adds 100 (now 200, listener gets 100 and 100),
        // and binding past 100 later adds the last 50.
        if (position > mTotalItemCnt / 2 && mTotalItemCnt != mPositionMap.size()) {
            int addedItem = Math.min(mPositionMap.size() - mTotalItemCnt, ADD_ITEM_CNT);
            mTotalItemCnt += addedItem;
            if (mTotalItemCnt == mPositionMap.size()) {
                mTotalItemCnt = mPositionMap.size();
            }
            
            mListener.updateItemList(mTotalItemCnt - addedItem, addedItem);
        }

        int[] categoryPosition = mPositionMap.get(position);
        int mainPosition = categoryPosition[0];

        if (holder instanceof DateHolder) {
            MediaListItem item = mItems.get(mainPosition);
            String dateName = "";
            // An all-digit mDate is read as year in the first four digits, month in the next two
            // and day in the two after; fewer than eight digits makes substring throw. Any other
            // mDate leaves the header title empty.
            if (item.mDate.matches("[0-9]+")) {
                int year = Integer.parseInt(item.mDate.substring(0, 4));
                int month = Integer.parseInt(item.mDate.substring(4, 6));
                int day = Integer.parseInt(item.mDate.substring(6, 8));
                dateName = mContext.getResources().getString(R.string.date, year, month, day);

                // Today and yesterday apply only within the current month and year, so the last
                // day of the previous month keeps its full date; with today the 15th, day 14 gives
                // -1 and reads as yesterday.
                if (year == mCurrentYear && month == mCurrentMonth) {
                    if (day == mCurrentDay) {
                        dateName = mContext.getResources().getString(R.string.today);
                    } else if (day - mCurrentDay == -1) {
                        dateName = mContext.getResources().getString(R.string.yesterday);
                    }
                }
            }
            ((DateHolder) holder).setData(position, dateName, item.isChecked(), hasCheckItem(item), mMode);
        } else if (holder instanceof ContentHolder) {
            int subPosition = categoryPosition[1];
            MediaContentItem item = mItems.get(mainPosition).mItems.get(subPosition);

            // Saved items load from their local thumbnail URI and the rest from the remote
            // thumbnail path; frame(0) asks Glide for the first frame when the source is a video,
            // and override decodes at the cell size.
            Glide.with(mContext).load(item.isSavedLocal() ? item.getThumbnailUri() : item.getThumbnailPath())
                    .placeholder(R.drawable.placeholder)
                    .frame(0)
                    .override(mWidth, mWidth)
                    .into(((ContentHolder) holder).mThumbNailIv);

            // Share mode enables only local items, download mode only remote items not already
            // downloading.
            switch (mMode) {
                case MODE_NONE:
                    mCheckBoxEnable = false;
                    break;
                case MODE_SELECT_DELETE:
                    mCheckBoxEnable = true;
                    break;
                case MODE_SELECT_SHARE:
                    mCheckBoxEnable = item.isSavedLocal();
                    break;
                case MODE_SELECT_DOWNLOAD:
                    mCheckBoxEnable = !item.isSavedLocal() && !item.mIsDownloading;
                    break;
            }

            ((ContentHolder) holder).makeSelectFull(mEnableSelectedFullScale);
            ((ContentHolder) holder).setData(item.isSavedLocal(), item.isVideo(),
                    item.mDuration, item.mDateTime, item.hasLocation(), mCheckBoxEnable, item.isChecked());

            // Remote rows are checked against the queue of their own date: a match marks the item
            // downloading and tells mDFListener, while each non-match scanned before it clears the
            // flag, so it ends false when nothing matches. When the date has no queue entry the
            // flag is left as it was.
            if (!item.isSavedLocal()) {
                if (mDownloadMap.containsKey(item.getParentItem().mDate)) {
                    for (DownloadItem downloadItem : mDownloadMap.get(item.getParentItem().mDate)) {
                        if (downloadItem.getRemoteFileId() == item.getRemoteFileId()) {
                            item.setIsDownloading(true);
                            final int[] POSITIONS = mPositionMap.get(position);
                            if (POSITIONS != null) {
                                mDFListener.foundDownloadItem(position, POSITIONS[0], POSITIONS[1], item.getRemoteFileId());
                            }
                            break;
                        } else {
                            item.setIsDownloading(false);
                        }
                    }
                }
                
                ((ContentHolder) holder).setProgressEnable(false, item.mIsDownloading);

                // Progress text is set only for items still marked downloading.
                if (item.mIsDownloading) {
                    ((ContentHolder) holder).setProgress(item.mDownloadProgress);
                }
            } else {
                ((ContentHolder) holder).setProgressEnable(true, false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mTotalItemCnt;
    }

    /**
     * Header row holder; its checkbox toggles the whole group through setChildCheckedAll at the
     * holder's layout position.
     */
    private static class DateHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ContentsRecyclerAdapter mParentAdapter;
        private CheckBox mCheckBox;
        private TextView mTitleTv;

        public DateHolder(@NonNull View itemView, ContentsRecyclerAdapter adapter) {
            super(itemView);

            mCheckBox = itemView.findViewById(R.id.checkbox);
            mCheckBox.setOnClickListener(this);
            mTitleTv = itemView.findViewById(R.id.title);

            mParentAdapter = adapter;
        }

        public void setData(int position, String title, boolean checked, boolean hasCheckItem, int mode) {
            mTitleTv.setText(title);

            // The group checkbox shows only in a selection mode and, per hasCheckItem, only when
            // the group has something checkable.
            if (mode != MODE_NONE) {
                mCheckBox.setVisibility(hasCheckItem ? View.VISIBLE : View.GONE);
            } else {
                mCheckBox.setVisibility(View.GONE);
            }

            mCheckBox.setChecked(checked);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.checkbox:
                    mParentAdapter.setChildCheckedAll(getLayoutPosition());
                    break;
            }
        }
    }

    /**
     * Thumbnail cell holder; it keeps the local and select flags from the last setData to decide
     * what a tap on the cell does.
     */
    private static class ContentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ContentsRecyclerAdapter mAdapter;
        private RelativeLayout mProgressContainer;
        private TextView mProgressTv;
        private LinearLayout mDurationContainer;
        private TextView mTimeTv;
        private TextView mTakeTimeTv;
        public ImageView mDownloadIv;
        public ImageView mThumbNailIv;
        private ImageView mLocationIv;
        private CheckBox mCheckBox;
        private FrameLayout mSelectedLayout;
        private boolean mIsLocalMedia;
        private boolean mIsSelectMode;
        private boolean mEnableSelectFull;
        private ItemClickListener mListener;
        private String mDownloadingMsg;
        

        public ContentHolder(@NonNull View itemView, int width, ContentsRecyclerAdapter adapter, ItemClickListener listener) {
            super(itemView);
            RelativeLayout container = itemView.findViewById(R.id.container);
            container.setOnClickListener(this);
            mSelectedLayout = itemView.findViewById(R.id.select_layout);
            
            mDurationContainer = itemView.findViewById(R.id.duration);

            mProgressContainer = itemView.findViewById(R.id.progress_container);
            // The progress overlay and thumbnail are forced to the same square size as the cell.
            ViewGroup.LayoutParams pcP = mProgressContainer.getLayoutParams();
            pcP.width = width;
            pcP.height = width;

            mProgressTv = itemView.findViewById(R.id.progress);

            mThumbNailIv = itemView.findViewById(R.id.thumbnail);
            ViewGroup.LayoutParams p = mThumbNailIv.getLayoutParams();
            p.width = width;
            p.height = width;

            mLocationIv = itemView.findViewById(R.id.location);
            mTimeTv = itemView.findViewById(R.id.time);
            mTakeTimeTv = itemView.findViewById(R.id.take_time);
            mDownloadIv = itemView.findViewById(R.id.download_mark);

            mCheckBox = itemView.findViewById(R.id.checkbox);
            mCheckBox.setOnClickListener(this);

            mAdapter = adapter;
            mListener = listener;
            
            mDownloadingMsg = itemView.getContext().getString(R.string.downloading);
        }

        public void makeSelectFull(boolean selectFull) {
            mEnableSelectFull = selectFull;
        }

        /**
         * In onBindViewHolder setProgressEnable runs after this and sets the download mark and
         * time text visibility again.
         */
        public void setData(boolean isLocalMedia, boolean isVideo, long duration, long takeTime, boolean hasLoc, boolean isSelectMode, boolean checked) {
            mIsLocalMedia = isLocalMedia;
            
            // duration is divided by 1000 before formatting. A positive duration is shown; a local
            // item without one hides the duration box; a remote one without one shows the download
            // mark and a VIDEO or PHOTO label.
            if (duration > 0) {
                mDownloadIv.setVisibility(View.GONE);
                mDurationContainer.setVisibility(View.VISIBLE);
                mTimeTv.setText(Util.makeTime(duration / 1000, 2));
            } else if (isLocalMedia) {
                mDownloadIv.setVisibility(View.GONE);
                mTimeTv.setVisibility(View.VISIBLE);
                mDurationContainer.setVisibility(View.GONE);
            } else {
                mDownloadIv.setVisibility(View.VISIBLE);
                mTimeTv.setText(isVideo ? R.string.video_upper : R.string.photo_upper);
                mDurationContainer.setVisibility(View.VISIBLE);
            }
            
            mTakeTimeTv.setText(Util.getTakeTime(takeTime));

            mIsSelectMode = isSelectMode;

            mCheckBox.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            mCheckBox.setChecked(checked);
            
            // The selection overlay follows the checked state.
            mSelectedLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        /**
         * Showing progress hides the download mark and the time text; being downloaded or
         * full-select mode also hides the mark.
         */
        public void setProgressEnable(boolean downloaded, boolean showing) {
            mProgressContainer.setVisibility(showing ? View.VISIBLE : View.GONE);
            mDownloadIv.setVisibility(showing || downloaded || mEnableSelectFull ? View.GONE : View.VISIBLE);
            mTimeTv.setVisibility(showing ? View.GONE : View.VISIBLE);
        }

        /**
         * -1 shows the generic downloading text instead of a number.
         */
        public void setProgress(int progress) {
            mProgressTv.setText(progress == -1 ? mDownloadingMsg : String.valueOf(progress));
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.checkbox: {
                    // Reads the state before setChecked flips it, so the overlay appears for an
                    // item that was unchecked and hides for one that was checked.
                    final boolean CHECKED = mAdapter.getChecked(getLayoutPosition());
                    mSelectedLayout.setVisibility(CHECKED ? View.GONE: View.VISIBLE);
                    mAdapter.setChecked(getLayoutPosition());
                }
                break;
                case R.id.container: {
                    // In full-select mode a tap on a local item does nothing and on a remote one
                    // acts like its checkbox; otherwise local items, or any item outside a select
                    // mode, open through the listener, and only remote items in select mode
                    // toggle.
                    if (mEnableSelectFull) {
                        if (mIsLocalMedia) {
                            return;
                        }
                        // CheckBox.setChecked changes only the view and does not fire its click
                        // listener, so the item itself is toggled once, by the adapter call below.
                        mCheckBox.setChecked(!mCheckBox.isChecked());
                    } else {
                        if (mIsLocalMedia || !mIsSelectMode) {
                            mAdapter.clickedItem(getLayoutPosition());
                            return;
                        } else {
                            mCheckBox.setChecked(!mCheckBox.isChecked());
                        }
                    }
                    final boolean CHECKED = mAdapter.getChecked(getLayoutPosition());
                    mSelectedLayout.setVisibility(CHECKED ? View.GONE: View.VISIBLE);
                    mAdapter.setChecked(getLayoutPosition());
                }
                break;
            }
        }
    }
}
