/*
 * Base for dialogs placed at a stored x and y position that close themselves on any click and then
 * pass the clicked view to a listener.
 */
package com.quareza.e1000.dialog;

import android.view.View;

import androidx.fragment.app.DialogFragment;

public abstract class PositionPanelDialog extends DialogFragment implements View.OnClickListener {
    protected int mX, mY;
    protected View.OnClickListener mListener;

    protected void setPosition(int x, int y) {
        mX = x;
        mY = y;
    }

    public void setClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Once the dialog is no longer added, clicks are ignored; the dismiss happens before the
        // click is forwarded.
        if (!isAdded()) {
            return;
        }
        dismissAllowingStateLoss();
        mListener.onClick(v);
    }
}
