/*
 * Shows the installed and latest app versions and offers a Play Store link when a newer one
 * exists. Both labels start with the installed version name and the update button starts disabled.
 * VersionModel.get() fetches the latest version, and completedGetVersion fills in the result and
 * decides whether the button is shown.
 */
package com.quareza.e1000.activity.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.model.VersionModel;

public class AppVersionActivity extends BaseActivity implements VersionModel.Listener {

    private VersionModel mVersionModel;

    private TextView mCurrentVersionTv, mLatestVersionTv, mVersionStateTv, mUpdateBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.version_title);
        setBodyView(R.layout.activity_app_version);

        mVersionModel = new VersionModel(this);

        mUpdateBtn = findViewById(R.id.update_btn);
        mUpdateBtn.setOnClickListener(this);
        // Stays disabled until completedGetVersion finds a newer version code, so a pending or
        // failed lookup offers no update.
        mUpdateBtn.setEnabled(false);

        mCurrentVersionTv = findViewById(R.id.current_version);
        mLatestVersionTv = findViewById(R.id.latest_version);
        mVersionStateTv = findViewById(R.id.version_state);

        mCurrentVersionTv.setText(mVersionModel.getAppVersionName(this));
        mLatestVersionTv.setText(mVersionModel.getAppVersionName(this));
        mVersionModel.get();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId() == R.id.update_btn) {
            String packageName = getPackageName();
            try {
                // The market scheme opens the Play Store app; when no app handles it,
                // startActivity throws ActivityNotFoundException and the web address is opened
                // instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(intent);
            }
        }
    }

    @Override
    public void completedGetVersion(boolean isSuccess, int latestVersionCode, String latestVersionName) {
        if(isSuccess) {
            final int currentVersionCode = mVersionModel.getAppVersionCode(this);
            // Version codes decide, not names: installed 12 against latest 14 recommends an
            // update, while equal codes show the latest state and hide the button with GONE.
            final boolean recommendUpdate = (currentVersionCode < latestVersionCode);
            mCurrentVersionTv.setText(mVersionModel.getAppVersionName(this));
            mLatestVersionTv.setText(latestVersionName);
            mVersionStateTv.setText(recommendUpdate ? R.string.version_state_recommend : R.string.version_state_latest);
            mUpdateBtn.setEnabled(recommendUpdate);
            mUpdateBtn.setVisibility(recommendUpdate ? View.VISIBLE : View.GONE);
        }
        else {
            // On failure the labels keep the installed name set in onCreate and the button stays
            // disabled.
            mVersionStateTv.setText(R.string.internet_none);
        }
    }
}
