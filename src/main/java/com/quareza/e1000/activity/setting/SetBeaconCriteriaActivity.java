/*
 * Lets the user pick a beacon maximum distance from 1 to 8 and keeps it under
 * "beacon_max_distance", with a default of 1. The seek bar holds the distance minus one, from 0 to
 * 7. The label follows every progress change. The value is saved only when a drag ends or when the
 * minus or plus button steps the bar.
 */
package com.quareza.e1000.activity.setting;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.manager.StoredDataManager;

public class SetBeaconCriteriaActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener{

    private TextView mDistanceTv;
    private SeekBar mDistanceSeeker;
    private int mBeforeChangedMaxDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.beacon_criteria);
        setBodyView(R.layout.activity_set_beacon_criteria);

        mDistanceTv = findViewById(R.id.distance);
        Button minusBtn = findViewById(R.id.minus);
        Button plusBtn = findViewById(R.id.plus);
        minusBtn.setOnClickListener(this);
        plusBtn.setOnClickListener(this);

        mDistanceSeeker = findViewById(R.id.distance_seeker);
        // A max of 7 gives eight steps, for distances 1 to 8.
        mDistanceSeeker.setMax(7);
        mDistanceSeeker.getThumb().setColorFilter(Color.parseColor("#ffffffff"), PorterDuff.Mode.SRC_IN);
        mDistanceSeeker.setOnSeekBarChangeListener(this);

        mBeforeChangedMaxDistance = (int) StoredDataManager.getInstance().getData(this, "beacon_max_distance", 1);
        // The stored distance is shifted down by one for the bar; for example, 4 becomes progress
        // 3.
        mDistanceSeeker.setProgress(mBeforeChangedMaxDistance - 1);
        // Set directly because setProgress(0) on a fresh bar does not change its value, so no
        // progress callback fires to fill the label.
        mDistanceTv.setText(getString(R.string.value_distance, mBeforeChangedMaxDistance));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.minus) {
            int pos = mDistanceSeeker.getProgress();
            // The save passes the distance for the new progress. At progress 3 the bar goes to 2,
            // which is distance 3, so pos itself is saved.
            if (pos > 0) {
                mDistanceSeeker.setProgress(pos - 1);
                updateMaxDistance(pos);
            }
        } else if (v.getId() == R.id.plus) {
            int pos = mDistanceSeeker.getProgress();
            if (pos < mDistanceSeeker.getMax()) {
                mDistanceSeeker.setProgress(pos + 1);
                // For example, progress 3 goes to 4, which is distance 5, hence pos + 2.
                updateMaxDistance(pos+2);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also runs for button steps, so the label stays in step, but nothing is saved here.
        mDistanceTv.setText(getString(R.string.value_distance, progress + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved once when the drag ends, not on each tick.
        updateMaxDistance(seekBar.getProgress()+1);
    }

    private void updateMaxDistance(int distance) {
        StoredDataManager.getInstance().setData(this, "beacon_max_distance", distance);
    }
}
