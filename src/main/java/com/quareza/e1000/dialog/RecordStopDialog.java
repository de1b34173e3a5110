/*
 * Shows the shared alert layout with the recording-stop message and sends the base dialog's button
 * clicks to its own onClick. That onClick hands the clicked view, a stored layout position and an
 * optional callback to an outside Listener. The caller sets the position and callback before the
 * click, and they are passed on unchanged. onClick here does not dismiss the dialog.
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

/**
 * 녹화중단 메시지
 */
public class RecordStopDialog extends BaseDialogFragment implements View.OnClickListener {
    private Listener mClickedListener;
    private Callback mCallback;
    /**
     * Stays -1 unless setLayoutPosition is called; it is passed through as it is.
     */
    private int mLayoutPosition = -1;

    /**
     * Handed to the Listener with the click; nothing in this class ever calls afterWork.
     */
    public interface Callback {
        void afterWork();
    }

    public interface Listener {
        void clicked(View v, int position, Callback callback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_alert, "dialog_record_stop");
        // Registering itself makes the base dialog's buttons call this class's onClick, which
        // forwards to the listener given to setListener.
        setClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.alert_record_stop);
    }

    public void setListener(Listener listener) {
        mClickedListener = listener;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setLayoutPosition(int position) {
        mLayoutPosition = position;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks do nothing here.
        if (mClickedListener != null) {
            mClickedListener.clicked(v, mLayoutPosition, mCallback);
        }
    }
}
