/*
 * Shows a non-cancelable loading spinner with a text message and can close itself after a delay.
 * Callers set the message, the delay and the auto-close flag before showing it, because
 * onViewCreated reads them only once. When auto-close is on, a Handler on the main looper receives
 * MSG_CLOSE and dismisses the dialog. onDestroy drops any pending close, and doShow and doClose
 * act only when the fragment's added state calls for it.
 */
package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quareza.e1000.R;

public class LoadingProgressDialog extends DialogFragment {
    /**
     * Read only in onViewCreated, so changing it after the view exists neither schedules nor
     * cancels a close.
     */
    private boolean mEnabledAutoClose;
    /**
     * Delay in milliseconds for sendEmptyMessageDelayed; 0 closes the dialog on the next pass of
     * the main loop.
     */
    private int mDelay;
    private TextView mMessageTv;
    private String mMessage;
    private final static int MSG_CLOSE = 10;

    /**
     * Runs on the main looper so the dismiss happens on the UI thread; the isAdded check covers a
     * dialog that was already closed through doClose before the message arrived.
     */
    private final Handler mAutoCloseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                default:
                    break;
                case MSG_CLOSE:
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        return inflater.inflate(R.layout.dialog_loding_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMessageTv = view.findViewById(R.id.message);
        mMessageTv.setText(mMessage);

        if (mEnabledAutoClose) {
            mAutoCloseHandler.sendEmptyMessageDelayed(MSG_CLOSE, mDelay);
        }
    }

    @Override
    public void onDestroy() {
        // Drops a pending close before the fragment is torn down, so no dismiss message arrives
        // for a destroyed instance.
        mAutoCloseHandler.removeMessages(MSG_CLOSE);
        super.onDestroy();
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    /**
     * Showing an instance that is already added throws IllegalStateException, and this check
     * avoids that.
     */
    public void doShow(FragmentManager manager, String tag) {
        if (!isAdded()) {
            show(manager, tag);
        }
    }

    public void doClose() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    public void enableAutoClose(boolean enable) {
        mEnabledAutoClose = enable;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
