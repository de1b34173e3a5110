/*
 * Describes one main-screen list row by a view type, one of the two VIEW_TYPE constants, an IDS id
 * from MainRecyclerAdapter, and an int array of titles.
 */
package com.quareza.e1000.item;

import com.quareza.e1000.adapter.MainRecyclerAdapter;

public class MainItem {

    public static final int VIEW_TYPE_SINGLE_BTN = 10;
    public static final int VIEW_TYPE_THREE_BTN = 11;

    public MainRecyclerAdapter.IDS mId;
    public int[] mTitle;
    public int mViewType;

    public MainItem(final int viewType, final MainRecyclerAdapter.IDS id, final int[] title) {
        this.mViewType = viewType;
        this.mId = id;
        this.mTitle = title;
    }
}
