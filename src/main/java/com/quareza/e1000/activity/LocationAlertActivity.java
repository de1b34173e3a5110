/*
 * Gate screen shown until network-based location is on. Each onResume checks the network provider
 * and, once it is enabled, opens BTListActivity and finishes; the button opens the system location
 * settings, and returning from there runs the check again.
 */
package com.quareza.e1000.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.quareza.e1000.R;

public class LocationAlertActivity extends BaseActivity {

    private LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.connect);
        setBodyView(R.layout.activity_location_alert);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        TextView locationSetButton = findViewById(R.id.location_set_btn);
        locationSetButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Intent intent = new Intent(this, BTListActivity.class);
            // The extra tells BTListActivity it was reached from here; NO_HISTORY keeps that
            // activity out of the back stack once the user leaves it.
            intent.putExtra("called_from_location", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Lets BaseActivity handle the header close button first.
        super.onClick(v);
        if (v.getId() == R.id.location_set_btn) {
            Intent callIntentGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(callIntentGPS);
        }
    }
}
