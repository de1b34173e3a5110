/*
 * Standalone screen, not based on BaseActivity, that asks for the SEND_SMS permission and finishes
 * as soon as it is granted. The grant is checked in onResume, which covers a return from system
 * settings, and again in onRequestPermissionsResult after the request button is used. The close
 * button finishes the screen without a grant.
 */
package com.quareza.e1000.activity;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quareza.e1000.R;

import kr.co.quareza.pbe_device_sdk.manager.helper.PermissionHelper;

public class EmergencyAlertActivity extends AppCompatActivity implements View.OnClickListener {

    private PermissionHelper mPermissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.black);
        setContentView(R.layout.activity_emergency_alert);
        mPermissionHelper = PermissionHelper.getInstance();

        ImageView closeImageView = findViewById(R.id.header_close);
        TextView requestPermissionTextView = findViewById(R.id.request_permission);

        closeImageView.setOnClickListener(this);
        requestPermissionTextView.setOnClickListener(this);

        TextView titleTextView = findViewById(R.id.header_title);
        titleTextView.setText(R.string.emergency_permission_alert_title);
        titleTextView.setTextColor(Color.parseColor("#f9faff"));
    }

    /**
     * Clears translucent status and draws the status bar background in the given color resource.
     */
    private void setStatusBarColor(int color) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(color));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPermissionHelper.checkSelectedPermissionAccepted(this, getPermission())) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.header_close) {
            finish();
        } else if (view.getId() == R.id.request_permission) {
            // Asks the helper to request SEND_SMS; the outcome arrives in
            // onRequestPermissionsResult.
            mPermissionHelper.checkSelectedPermission(EmergencyAlertActivity.this, getPermission());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissionHelper.checkSelectedPermissionAccepted(this, getPermission())) {
            finish();
        }
    }

    /**
     * Builds a new array on each call, holding only SEND_SMS.
     */
    private String[] getPermission() {
        return new String[] {
                Manifest.permission.SEND_SMS,
        };
    }
}
