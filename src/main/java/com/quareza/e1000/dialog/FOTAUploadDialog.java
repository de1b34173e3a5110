/*
 * Shows a non-cancelable dialog for the stages of a firmware update: a prompt, an upload with a
 * percentage bar, an on-device update step, a ready notice and outcome messages. Callers drive it
 * with setMode, passing one of the MODE_ constants, and with setProgress, passing a percentage.
 * mMode lives in the fragment, so a mode set before the view exists is applied when onViewCreated
 * calls changeView. changeView sets the visibility of the message text, the progress container and
 * the inherited button views for each mode. close puts the bar and the mode back to their starting
 * values before dismissing.
 */
package com.quareza.e1000.dialog;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

public class FOTAUploadDialog extends BaseDialogFragment {
    private TextView mUploadTitleTv;
    private LinearLayout mUploadingContainer;
    private TextView mProgressTitleTv;
    private TextView mUploadingLevelTv;
    private ProgressBar mUploadingProgress;
    /**
     * The MODE_ values are the consecutive integers 10 to 16 and are only compared in changeView's
     * switch; any other value leaves every view as it was.
     */
    public static final int MODE_UPLOAD = 10;
    public static final int MODE_UPLOADING = 11;
    public static final int MODE_UPDATING = 12;
    public static final int MODE_DONE_SUCCESS = 13;
    public static final int MODE_DONE_FAILED = 14;
    public static final int MODE_UPDATE_READY = 15;
    public static final int MODE_DONE_FAILED_AS_DISCONNECT = 16;
    /**
     * Starts at MODE_UPLOAD, so a freshly shown dialog shows the prompt with both buttons.
     */
    private int mMode = MODE_UPLOAD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_fota_upload, "fota_upload");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature has to be requested before the window content is set, so this runs
        // before the base class builds the view.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Blocks both outside taps and the back key, so the user cannot dismiss the dialog in the
        // middle of an update.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        mUploadTitleTv = view.findViewById(R.id.message);
        mUploadingContainer = view.findViewById(R.id.uploading_container);
        mProgressTitleTv = view.findViewById(R.id.progress_title);
        mUploadingLevelTv = view.findViewById(R.id.progress_level);
        mUploadingProgress = view.findViewById(R.id.progress);
        mUploadingProgress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        // Applies whatever mode was stored before the view existed, because setMode skips
        // changeView while the fragment is not added.
        changeView();
    }

    /**
     * Reads the view fields, so it may only run after onViewCreated has found them; the default
     * case does nothing.
     */
    private void changeView() {
        switch (mMode) {
            default:
                break;
            case MODE_UPLOAD:
                mUploadTitleTv.setVisibility(View.VISIBLE);
                mUploadingContainer.setVisibility(View.GONE);
                mAgreeBtn.setVisibility(View.VISIBLE);
                mDisagreeBtn.setVisibility(View.VISIBLE);
                break;
            case MODE_UPLOADING:
                // Hides the prompt, shows the progress area titled as uploading, and turns the
                // disagree button into a close button.
                mProgressTitleTv.setText(R.string.uploading);
                mUploadTitleTv.setVisibility(View.GONE);
                mUploadingContainer.setVisibility(View.VISIBLE);
                mAgreeBtn.setVisibility(View.GONE);
                mDisagreeBtn.setText(R.string.close);
                mDisagreeBtn.setVisibility(View.VISIBLE);
                break;
            case MODE_UPDATING:
                mUploadTitleTv.setVisibility(View.GONE);
                mProgressTitleTv.setText(R.string.fota_updating);
                // The button row stays visible while both buttons inside it are hidden, so nothing
                // can be pressed during the update.
                mBtnContainer.setVisibility(View.VISIBLE);
                mAgreeBtn.setVisibility(View.GONE);
                mDisagreeBtn.setVisibility(View.GONE);
                mUploadingContainer.setVisibility(View.VISIBLE);
                break;
            // The three done modes share one arrangement: the outcome message, no progress area
            // and only the disagree button.
            case MODE_DONE_SUCCESS:
                mUploadTitleTv.setVisibility(View.VISIBLE);
                mUploadTitleTv.setText(R.string.fota_upgrade_succeed);
                mUploadingContainer.setVisibility(View.GONE);
                mBtnContainer.setVisibility(View.VISIBLE);
                mAgreeBtn.setVisibility(View.GONE);
                mDisagreeBtn.setVisibility(View.VISIBLE);
                break;
            case MODE_DONE_FAILED:
                mUploadTitleTv.setVisibility(View.VISIBLE);
                mUploadTitleTv.setText(R.string.fota_upgrade_failed);
                mUploadingContainer.setVisibility(View.GONE);
                mBtnContainer.setVisibility(View.VISIBLE);
                mAgreeBtn.setVisibility(View.GONE);
                mDisagreeBtn.setVisibility(View.VISIBLE);
                break;
            case MODE_UPDATE_READY:
                mUploadTitleTv.setText(R.string.fota_update_ready);
                mUploadTitleTv.setVisibility(View.VISIBLE);
                // MODE_UPDATE_READY hides the whole button row; MODE_UPDATING and the done modes
                // turn it back on.
                mBtnContainer.setVisibility(View.GONE);
                mUploadingContainer.setVisibility(View.GONE);
                break;
            case MODE_DONE_FAILED_AS_DISCONNECT:
                mUploadTitleTv.setVisibility(View.VISIBLE);
                mUploadTitleTv.setText(R.string.fota_upgrade_failed_as_disconnect);
                mUploadingContainer.setVisibility(View.GONE);
                mBtnContainer.setVisibility(View.VISIBLE);
                mAgreeBtn.setVisibility(View.GONE);
                mDisagreeBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Example: setMode(MODE_UPLOADING) before showing stores 11, and onViewCreated later renders
     * it; once added, the views change at once.
     */
    public void setMode(int mode) {
        mMode = mode;
        if (isAdded()) {
            changeView();
        }
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Expects a percentage from 0 to 100, so 42 shows "42%" with the bar at 42. The label check
     * skips calls made before the view exists; the bar is found in the same pass as the label.
     */
    public void setProgress(int progress) {
        if (mUploadingLevelTv != null) {
            mUploadingLevelTv.setText(progress + "%");
            mUploadingProgress.setProgress(progress);
        }
    }

    /**
     * Resets the bar to 0 and the mode to MODE_UPLOAD, so the same instance starts again at the
     * prompt if shown later; dismissAllowingStateLoss closes it even after state has been saved.
     */
    public void close() {
        mUploadingProgress.setProgress(0);
        mMode = MODE_UPLOAD;
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
