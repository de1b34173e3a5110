/*
 * Shows the GPS-activation layout with no title bar, blocks dismissal by an outside tap or the
 * back key, and relabels the base dialog's two buttons as cancel and a settings action.
 */
package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import com.quareza.e1000.R;

public class LocationEnable2Dialog extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_gps_activate, "dialog2_gps_activate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, so the base dialog has its view before the labels are
        // changed.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        setDisagreeText(R.string.cancel);
        setAgreeText(R.string.setting_2);
    }
}
