/*
 * Builds the three gallery pages, swaps in any instances the fragment manager already holds, and
 * gives every page the one listener it was passed. Most public methods send a command to all pages
 * in array order: refresh, cancel download, content filter, selection mode, nested scrolling.
 * Methods that take a position act on one page, using its pager index. Returning POSITION_NONE
 * from getItemPosition makes the pager rebuild its pages from getItem whenever
 * notifyDataSetChanged is called.
 */
package com.quareza.e1000.adapter.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quareza.e1000.fragment.gallery.AllMediaFragment;
import com.quareza.e1000.fragment.gallery.LocalMediaFragment;
import com.quareza.e1000.fragment.gallery.MediaBaseFragment;
import com.quareza.e1000.fragment.gallery.RemoteMediaFragment;

/**
 * Holds exactly three pages built once in the constructor: index 0 is AllMediaFragment, 1 is
 * LocalMediaFragment, 2 is RemoteMediaFragment. The typed getters and every position argument rely
 * on this fixed order. After a recreation the pages the fragment manager restored take their place.
 */
public class GalleryViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The array is indexed by pager position and is filled only in the constructor, so the getters
     * and the pager always see the same instances.
     */
    private final MediaBaseFragment[] mFragments;

    public GalleryViewPagerAdapter(
            @NonNull FragmentManager fm,
            MediaBaseFragment.Listener listener) {
        super(fm);
        mFragments = new MediaBaseFragment[3];
        mFragments[0] = new AllMediaFragment();
        mFragments[1] = new LocalMediaFragment();
        mFragments[2] = new RemoteMediaFragment();
        // The pager shows the pages restored with the screen (e.g. after a rotation), not new ones.
        for (Fragment fragment : fm.getFragments()) {
            // If the manager holds two fragments of the same class, the later one in its list wins
            // the slot.
            if (fragment instanceof AllMediaFragment) mFragments[0] = (MediaBaseFragment) fragment;
            else if (fragment instanceof LocalMediaFragment) mFragments[1] = (MediaBaseFragment) fragment;
            else if (fragment instanceof RemoteMediaFragment) mFragments[2] = (MediaBaseFragment) fragment;
        }

        // The listener is set after the swap loop, so restored pages get it too; setting it before
        // the loop would reach only the new instances that were thrown away.
        mFragments[0].setListener(listener);
        mFragments[1].setListener(listener);
        mFragments[2].setListener(listener);
    }

    public void refreshFragment(){
        for(MediaBaseFragment fragment : mFragments){
            fragment.refreshMediaList();
        }
    }

    public AllMediaFragment getAllMediaFragment(){
        return (AllMediaFragment)mFragments[0];
    }

    public LocalMediaFragment getLocalMediaFragment(){
        return (LocalMediaFragment)mFragments[1];
    }

    public RemoteMediaFragment getRemoteMediaFragment(){
        return (RemoteMediaFragment)mFragments[2];
    }

    /**
     * Returns true as soon as any page reports a download, and false only when none does.
     */
    public boolean isDownloading(){
        for(MediaBaseFragment fragment : mFragments){
            if(fragment.isDownloading()) return true;
        }

        return false;
    }

    public void clearDownload(){
        for(MediaBaseFragment fragment : mFragments){
            if(fragment.isDownloading()){
                fragment.clearDownload();
            }
        }
    }

    /**
     * Mode 0 selects all media, 1 selects photos and 2 selects videos; any other value changes no
     * page.
     */
    public void contentsMode(int mode){
        for(MediaBaseFragment fragment : mFragments) {
            switch (mode) {
                case 0:
                    fragment.selectAll();
                    break;

                case 1:
                    fragment.selectPhoto();
                    break;

                case 2:
                    fragment.selectVideo();
                    break;
            }
        }
    }

    public void selectMode(int mode){
        for(MediaBaseFragment fragment : mFragments){
            fragment.mode(mode);
        }
    }

    /**
     * The current state is toggled: if every item on page 1 is checked, this unchecks them and
     * returns false. A position outside 0 to 2 throws.
     */
    public boolean selectAllContents(int position) {
        boolean isCheckAll = !isSelectedAll(position);
        mFragments[position].setCheckedAll(isCheckAll);
        return isCheckAll;
    }

    public boolean isSelectedAll(int position) {
        return mFragments[position].isSelectedAll();
    }

    public void setNestedScrollState(boolean isEnabled){
        mFragments[0].setNestedScrollState(isEnabled);
        mFragments[1].setNestedScrollState(isEnabled);
        mFragments[2].setNestedScrollState(isEnabled);
    }

    public int getMediaCount(int position) {
        return mFragments[position].getMediaCount();
    }

    /**
     * POSITION_NONE marks every page as changed, so notifyDataSetChanged destroys each page and
     * builds it again.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public MediaBaseFragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
