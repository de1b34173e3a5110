/*
 * Unlike the delete dialog it sets no click handler and leaves the agree label untouched, so both
 * come from the base class or the caller; once the view exists it only fills the fixed message and
 * labels disagree as cancel.
 */
package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

/**
 * Asks before releasing the paired camera; agree goes to the click listener, which unpairs.
 */
public class DisconnectAlertDialog extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_alert, "disconnect_alert");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.dialog_disconnect_message);
        setDisagreeText(R.string.cancel);
    }
}
