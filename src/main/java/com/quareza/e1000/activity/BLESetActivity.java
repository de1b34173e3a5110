/*
 * Shows an enable switch and an option spinner, preset from the launching intent's "enable" and
 * "option" extras, and returns the edited values to the caller as the activity result when the set
 * view is tapped.
 */
package com.quareza.e1000.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quareza.e1000.R;

public class BLESetActivity extends AppCompatActivity implements View.OnClickListener {
    private Switch mBLEEnableSwitch;
    private Spinner mOptionSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_set);
        mBLEEnableSwitch = findViewById(R.id.enable);
        mOptionSpinner = findViewById(R.id.option);

        // Calling onNewIntent here fills the views the same way for the first intent and for any
        // later one; it must come after both views are found.
        onNewIntent(getIntent());

        TextView set = findViewById(R.id.set);
        set.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mBLEEnableSwitch.setChecked(intent.getBooleanExtra("enable", false));
        // Missing extras fall back to an unchecked switch and spinner position 0.
        mOptionSpinner.setSelection(intent.getIntExtra("option", 0));
        Log.e("BLESet",intent.getBooleanExtra("enable", false) + " / " + intent.getIntExtra("option", 0));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set) {
            Intent intent = new Intent();
            intent.putExtra("enable", mBLEEnableSwitch.isChecked());
            intent.putExtra("option",mOptionSpinner.getSelectedItemPosition());
            // The result uses the same extra keys that onNewIntent reads, so a caller can pass it
            // straight back in.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
