package com.quareza.e1000.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quareza.e1000.R;

import java.util.Objects;

/**
 * Shows a one-button MTP alert on a transparent window and passes the agree button's click to a
 * listener set beforehand. show(FragmentManager) and showWithMessage have the same body: each
 * ignores the call while the dialog is added or within one second of the last accepted call, then
 * replaces any fragment tagged dialog_mtp and commits allowing state loss. Both dismiss overrides
 * do nothing when the dialog is not added and print, rather than rethrow, exceptions from the
 * framework dismiss.
 */
public class MTPAlertDialog extends DialogFragment {
    /**
     * Read in onViewCreated, so it must be set before the view is created; changes made later
     * never reach the button.
     */
    protected View.OnClickListener mClickListener;
    protected TextView mDisagreeBtn;
    protected TextView mAgreeBtn;
    /**
     * Time in milliseconds of the last accepted show; it starts at 0, so the first call always
     * passes the time check.
     */
    private long mBeforeAddTime;
    /**
     * Example: after a show accepted at t=5000, calls at 5800 or 6000 return early, and a call at
     * 6001 goes ahead.
     */
    private static final int MAX_ADDED_DELAY = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_alert_mtp, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Clears the window's default background so only the inflated layout is drawn;
        // requireNonNull throws if there is no dialog.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mAgreeBtn = view.findViewById(R.id.base_dialog_agree);
        if (mClickListener != null) {
            mAgreeBtn.setOnClickListener(mClickListener);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void showWithMessage(FragmentManager manager) {
        // commitAllowingStateLoss runs later, so isAdded can still be false just after a show; the
        // time window catches repeated calls in that gap.
        if (isAdded() || (System.currentTimeMillis() - mBeforeAddTime) <= MAX_ADDED_DELAY) {
            return;
        }
        mBeforeAddTime = System.currentTimeMillis();
        final FragmentTransaction ftx = manager.beginTransaction();
        final Fragment prev = manager.findFragmentByTag("dialog_mtp");
        // Removes any earlier fragment with the same tag so only one MTP dialog is present; the
        // transaction goes on the back stack only in that case.
        if (prev != null) {
            ftx.remove(prev);
            ftx.addToBackStack(null);
        }
        ftx.add(this, "dialog_mtp");
        // Allows the commit after the activity has saved its state, without throwing; the dialog
        // is then not restored with that state.
        ftx.commitAllowingStateLoss();
    }

    public void show(FragmentManager manager) {
        if (isAdded() || (System.currentTimeMillis() - mBeforeAddTime) <= MAX_ADDED_DELAY) {
            return;
        }
        mBeforeAddTime = System.currentTimeMillis();
        final FragmentTransaction ftx = manager.beginTransaction();
        final Fragment prev = manager.findFragmentByTag("dialog_mtp");
        if (prev != null) {
            ftx.remove(prev);
            ftx.addToBackStack(null);
        }
        ftx.add(this, "dialog_mtp");
        ftx.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Nothing to dismiss when not added; an exception from the framework dismiss is printed
        // instead of being rethrown.
        if (!isAdded()) {
            return;
        }
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (!isAdded()) {
            return;
        }
        try {
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
