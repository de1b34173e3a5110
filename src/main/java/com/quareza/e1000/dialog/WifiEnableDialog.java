/*
 * Sets no click handler of its own, so the agree action comes from the caller through the base
 * class; once the view exists it fills the fixed message and labels agree with the settings string
 * and disagree with cancel.
 */
package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

/**
 * Asks to turn Wi-Fi on; agree opens the Wi-Fi settings in the caller's click listener.
 */
public class WifiEnableDialog extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_alert, "wifi_enable");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.dialog_wifi_enable_message);
        setAgreeText(R.string.setting_2);
        setDisagreeText(R.string.cancel);
    }
}
