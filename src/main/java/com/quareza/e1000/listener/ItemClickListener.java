/*
 * Callbacks through which list items report clicks with adapter position, depth and index, long
 * clicks, list refreshes and selection-count changes.
 */
package com.quareza.e1000.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemClickListener {
    void clickedItem(final RecyclerView.Adapter adapter, final int adapterPosition, final int depth, final int index);
    void longClicked();
    void updateItemList(final int depth, final int index);
    void updateSelectedCnt();
}
