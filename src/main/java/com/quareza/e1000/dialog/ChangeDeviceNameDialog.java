package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

/**
 * Name entry for the camera; agree reports 1 and leaves the dialog open (the caller checks the
 * name and closes it), disagree closes it.
 */
public class ChangeDeviceNameDialog extends BaseDialogFragment {
    private EditText mDeviceNameEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_change_device_name, "change_device_name");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeviceNameEt = view.findViewById(R.id.device_name_et);
    }

    /**
     * Valid only after onViewCreated; before that the field is null.
     */
    public String getDeviceName() {
        return mDeviceNameEt.getText().toString();
    }

    public View getRootView() {
        return getView();
    }
}
