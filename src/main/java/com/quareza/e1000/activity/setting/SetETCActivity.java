/*
 * Settings screen that lists items in a RecyclerView through SettingRecyclerAdapter. It passes the
 * activity as both constructor arguments, so the activity also answers the adapter's
 * ItemClickedListener callbacks. Only isCheckedItem looks at an item; the other callbacks do
 * nothing or return fixed values.
 */
package com.quareza.e1000.activity.setting;

import android.graphics.Color;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;
import com.quareza.e1000.adapter.main.SettingRecyclerAdapter;
import com.quareza.e1000.item.SettingItem;

public class SetETCActivity extends BaseActivity implements SettingRecyclerAdapter.ItemClickedListener {

    private SettingRecyclerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));

        setHeaderTitle(R.string.setting_etc);
        setBodyView(R.layout.activity_set_etc);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SettingRecyclerAdapter(this, this);
        recyclerView.setAdapter(mAdapter);

        initAdapter();
    }

    /**
     * Only asks the adapter to redraw from its current data; it adds no items itself.
     */
    private void initAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void clickedItem(int position) {

    }

    @Override
    public void selectedTabItem(int mainPosition, int subPosition, boolean isChecked, boolean fromUser) {
    }

    @Override
    public void isCheckedItem(int position, boolean isChecked) {
        // Looks up the item at the reported adapter position, and reads its checked flag only for
        // the A2DP entry.
        SettingItem settingItem = mAdapter.getItem(position);

        if (settingItem.getId() == SettingBaseRecyclerAdapter.ID.ID_A2DP) {
            boolean itemChecked = settingItem.mIsChecked;
        }
    }

    /**
     * Returns null for every id; getCurrentPosition below returns 0 for every id.
     */
    @Override
    public String getCurrentValue(SettingBaseRecyclerAdapter.ID id) {
        return null;
    }

    @Override
    public int getCurrentPosition(SettingBaseRecyclerAdapter.ID id) {
        return 0;
    }
}
