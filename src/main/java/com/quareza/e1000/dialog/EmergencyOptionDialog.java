/*
 * Inflates its own option layout rather than going through the base class's inner view, with the
 * window's title removed and its background made transparent so only the layout's own drawing
 * shows. This dialog is the click handler of both rows; what a press does lives in
 * PositionPanelDialog, and setOnClickListener only passes the caller's listener on to it.
 */
package com.quareza.e1000.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

/**
 * Options for one emergency contact: modify or delete, each handed to the click listener after
 * the panel closes.
 */
public class EmergencyOptionDialog extends PositionPanelDialog {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // requestFeature has to run before the window gets its content, hence here, ahead of
            // inflating.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.dialog_emergency_option, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.modify).setOnClickListener(this);
        view.findViewById(R.id.delete).setOnClickListener(this);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        setClickListener(listener);
    }
}
