/*
 * Shows the shared alert layout with the text held in the base dialog's mMessage and handles both
 * buttons itself: agree reports 1 to the base dialog's listener when there is one, and disagree
 * dismisses the dialog.
 */
package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

public class UnionAlertDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "UnionAlertDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_alert, TAG);
        setClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Cancelability is only switched off when the dialog has a window.
            setCancelable(false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // mMessage has to be set before the view is created; it is read only here.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.message)).setText(mMessage);
    }

    @Override
    public void onClick(View v) {
        // Agree does not dismiss the dialog here, and a click from any other view id is ignored.
        if (v.getId() == R.id.base_dialog_agree) {
            if (mListener != null) {
                mListener.clicked(1);
            }
        } else if (v.getId() == R.id.base_dialog_disagree) {
            dismissAllowingStateLoss();
        }
    }
}
