package com.quareza.e1000.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.adapter.MediaDetailRecyclerAdapter;
import com.quareza.e1000.helper.MediaDetailItem;
import com.quareza.e1000.item.MediaContentItem;

import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.helper.Util;

/**
 * Lists the details of the media item handed over by PlayerActivity (extra "item").
 */
public class MediaDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.media_detail);
        setBodyView(R.layout.activity_media_detail);

        MediaContentItem item = getIntent().getParcelableExtra("item");

        ArrayList<MediaDetailItem> items = new ArrayList<>();
        items.add(new MediaDetailItem(R.string.media_detail_name, item.getFilename()));
        // mDate is yyyyMMdd; shown as the gallery's date headers show it
        items.add(new MediaDetailItem(R.string.media_detail_date, getString(R.string.date, Integer.parseInt(item.mDate.substring(0, 4)),
                Integer.parseInt(item.mDate.substring(4, 6)), Integer.parseInt(item.mDate.substring(6, 8)))));
        items.add(new MediaDetailItem(R.string.media_detail_size, Util.makeByteToNearType(item.mSize)));
        items.add(new MediaDetailItem(R.string.media_detail_resolution, item.mWidth + " x " + item.mHeight));
        if (item.isVideo()) {
            items.add(new MediaDetailItem(R.string.media_detail_duration, Util.makeTime(item.mDuration / 1000, 2)));
        }
        items.add(new MediaDetailItem(R.string.media_detail_path, item.getFilePath()));

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MediaDetailRecyclerAdapter adapter = new MediaDetailRecyclerAdapter(this);
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);
    }
}
