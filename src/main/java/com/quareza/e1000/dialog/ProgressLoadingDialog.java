package com.quareza.e1000.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
 * Keeps one shared spinner dialog that callers reach through load() and show with or without a
 * message. The static mInstance and the mIsShowing flag make repeated show calls return early
 * until a dismiss clears the flag. A dismiss that throws sets the flag again from isAdded, so it
 * follows whether the fragment is still attached. The message set before showing picks between two
 * layouts in onCreateView, and every dismiss clears it, so a later show without one uses the plain
 * spinner.
 */
public class ProgressLoadingDialog extends DialogFragment {
    /**
     * Static reference that onCreate replaces with any instance the system re-creates.
     */
    private static ProgressLoadingDialog mInstance;
    private boolean mIsShowing;
    private String mMessage;

    /**
     * Creates the instance on the first call; later calls return the same object until onCreate
     * stores a different one.
     */
    public static ProgressLoadingDialog load() {
        if (mInstance == null) {
            mInstance = new ProgressLoadingDialog();
        }
        return mInstance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A rotation re-creates the spinner as a new instance; load() must hand out that one.
        mInstance = this;
        // A re-created instance is already on screen, so it is marked as showing to block a second
        // add.
        mIsShowing = true;
    }

    public void show(FragmentManager manager) {
        // The flag is set before the commit because commitAllowingStateLoss runs later, and a
        // second call in between would otherwise add the fragment again.
        if (mIsShowing) {
            return;
        }
        mIsShowing = true;
        final FragmentTransaction ftx = manager.beginTransaction();
        final Fragment prev = manager.findFragmentByTag("loading_progress");
        if (prev != null) {
            ftx.remove(prev);
            ftx.addToBackStack(null);
        }
        ftx.add(this, "loading_progress");
        ftx.commitAllowingStateLoss();
    }

    /**
     * Overrides DialogFragment.show(manager, tag), but here the second argument becomes the
     * message text; the fragment is always added under the loading_progress tag.
     */
    @Override
    public void show(FragmentManager manager, String message) {
        if (mIsShowing) {
            return;
        }
        mIsShowing = true;
        mMessage = message;
        final FragmentTransaction ftx = manager.beginTransaction();
        final Fragment prev = manager.findFragmentByTag("loading_progress");
        if (prev != null) {
            ftx.remove(prev);
            ftx.addToBackStack(null);
        }
        ftx.add(this, "loading_progress");
        ftx.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        mMessage = null;
        // Returns only when the dialog is neither flagged nor added; either one is enough to
        // proceed, for example when the flag is set but the add has not run yet.
        if (!mIsShowing && !isAdded()) {
            return;
        }
        mIsShowing = false;
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            // If the dismiss fails, for example because the state is already saved, the flag is
            // set from isAdded so a dialog that is still attached still counts as showing.
            mIsShowing = isAdded();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        mMessage = null;
        if (!mIsShowing && !isAdded()) {
            return;
        }
        mIsShowing = false;
        try {
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            mIsShowing = isAdded();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requireNonNull throws if there is no dialog; the title feature is requested before the
        // layout is inflated.
        if (Objects.requireNonNull(getDialog()).getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }
        setCancelable(false);
        // Example: show(manager, "Saving") inflates dialog_progress_message and writes the text in
        // onViewCreated, while show(manager) after a dismiss inflates dialog_progress.
        return inflater.inflate(mMessage == null ? R.layout.dialog_progress : R.layout.dialog_progress_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mMessage != null) {
            ((TextView) view.findViewById(R.id.message)).setText(mMessage);
        }
    }
}
