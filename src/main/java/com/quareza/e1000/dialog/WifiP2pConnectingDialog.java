package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.quareza.e1000.R;

/**
 * Shown while Wi-Fi Direct connects to the camera; its only button cancels, through the click
 * listener, and back or an outside tap do not close it.
 */
public class WifiP2pConnectingDialog extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_alert, "wifi_p2p_connecting");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back and outside taps do nothing. Cancel is the only way out, and it goes through the
        // listener.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.dialog_wifi_p2p_connecting_message);
        // Nothing to agree to while connecting, so only cancel is shown.
        mAgreeBtn.setVisibility(View.GONE);
        setDisagreeText(R.string.cancel);
    }

    public void doShow(FragmentManager manager) {
        // A call while this instance is already added is ignored, so repeated calls do not stack
        // copies.
        if (!isAdded()) {
            show(manager);
        }
    }
}
