package com.quareza.e1000.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quareza.e1000.R;

/**
 * Base of the app's dialogs: the inner layout set by setInnerView() sits over a row with the
 * disagree and agree buttons (base_dialog_disagree, base_dialog_agree).
 * A click listener set by setClickListener() receives both buttons; without one, agree reports 1
 * and disagree reports 0 to the DialogBtnClickListener, and disagree also closes the dialog.
 */
public class BaseDialogFragment extends DialogFragment {
    protected TextView mAgreeBtn;
    protected TextView mDisagreeBtn;
    protected LinearLayout mBtnContainer;
    protected String mMessage;
    protected DialogBtnClickListener mListener;
    protected View.OnClickListener mClickListener;
    protected String mTag;
    private int mInnerLayout;
    private int mAgreeText;
    private int mDisagreeText;
    private long mBeforeAddTime;
    /**
     * Milliseconds; a second show within this window after the last one is ignored.
     */
    private static final int MAX_ADDED_DELAY = 1000;

    public interface DialogBtnClickListener {
        /**
         * 1 is the agree button, 0 the disagree button.
         */
        void clicked(int id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = inflater.inflate(R.layout.dialog_base, container, false);
        if (mInnerLayout != 0) {
            inflater.inflate(mInnerLayout, (FrameLayout) view.findViewById(R.id.base_dialog_inner), true);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAgreeBtn = view.findViewById(R.id.base_dialog_agree);
        mDisagreeBtn = view.findViewById(R.id.base_dialog_disagree);
        mBtnContainer = view.findViewById(R.id.base_dialog_btn_container);
        if (mAgreeText != 0) {
            mAgreeBtn.setText(mAgreeText);
        }
        if (mDisagreeText != 0) {
            mDisagreeBtn.setText(mDisagreeText);
        }
        TextView messageTv = view.findViewById(R.id.message);
        if (messageTv != null && mMessage != null) {
            messageTv.setText(mMessage);
        }
        mAgreeBtn.setOnClickListener(mBtnClickListener);
        mDisagreeBtn.setOnClickListener(mBtnClickListener);
    }

    private final View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                mClickListener.onClick(v);
            } else if (v.getId() == R.id.base_dialog_agree) {
                if (mListener != null) {
                    mListener.clicked(1);
                }
            } else {
                dismissAllowingStateLoss();
                if (mListener != null) {
                    mListener.clicked(0);
                }
            }
        }
    };

    /**
     * Called from the subclass's onCreate; the tag names the dialog.
     */
    protected void setInnerView(int layout, String tag) {
        mInnerLayout = layout;
        mTag = tag;
    }

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void setListener(DialogBtnClickListener listener) {
        mListener = listener;
    }

    public void setAgreeText(int resId) {
        mAgreeText = resId;
        if (mAgreeBtn != null) {
            mAgreeBtn.setText(resId);
        }
    }

    public void setDisagreeText(int resId) {
        mDisagreeText = resId;
        if (mDisagreeBtn != null) {
            mDisagreeBtn.setText(resId);
        }
    }

    public void showWithMessage(FragmentManager manager, String message) {
        if (isAdded() || (System.currentTimeMillis() - mBeforeAddTime) <= MAX_ADDED_DELAY) {
            return;
        }
        mMessage = message;
        add(manager);
    }

    public void show(FragmentManager manager) {
        if (isAdded() || (System.currentTimeMillis() - mBeforeAddTime) <= MAX_ADDED_DELAY) {
            return;
        }
        add(manager);
    }

    private void add(FragmentManager manager) {
        mBeforeAddTime = System.currentTimeMillis();
        final String tag = getClass().getSimpleName();
        final FragmentTransaction ftx = manager.beginTransaction();
        // Removes any earlier instance under the same tag so only one is in the manager.
        final Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ftx.remove(prev);
            ftx.addToBackStack(null);
        }
        ftx.add(this, tag);
        // State-loss commit lets this run after onSaveInstanceState without throwing.
        ftx.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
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
