/*
 * Both setters only store a field, and onViewCreated reads them once to pick the message and the
 * agree label, so they count only when called before the view is created; a later call changes
 * nothing on screen. onCreate makes the dialog its own click handler through the base class, so
 * every button press arrives in onClick.
 */
package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

/**
 * Asks before deleting a file (setFilename) or, with setDisconnectBeacon(true), before
 * disconnecting the beacon. Either button closes the dialog and reports to the listener, 1 for
 * agree and 0 for disagree.
 */
public class DeleteDialog extends BaseDialogFragment implements View.OnClickListener {
    private String mFilename;
    private boolean mDisconnectBeacon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_alert, "delete");
        setClickListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView messageTv = view.findViewById(R.id.message);
        if (mDisconnectBeacon) {
            messageTv.setText(R.string.dialog_disconnect_beacon_message);
            setAgreeText(R.string.dialog_ok);
        } else {
            messageTv.setText(getString(R.string.dialog_delete_message, mFilename));
            setAgreeText(R.string.dialog_delete);
        }
        setDisagreeText(R.string.cancel);
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setDisconnectBeacon(boolean disconnectBeacon) {
        mDisconnectBeacon = disconnectBeacon;
    }

    @Override
    public void onClick(View v) {
        // Closes first without the saved-state check, so a press that lands after the host saved
        // its state still closes the dialog instead of throwing.
        dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.clicked(v.getId() == R.id.base_dialog_agree ? 1 : 0);
        }
    }
}
