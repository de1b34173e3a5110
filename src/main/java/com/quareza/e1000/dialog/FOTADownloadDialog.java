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
 * Firmware download dialog driven by an integer mode; changeView() maps each MODE_* value to the
 * text and the buttons shown. Both buttons go to the click listener, which moves the mode on.
 */
public class FOTADownloadDialog extends BaseDialogFragment {
    /**
     * Null until onViewCreated. changeView() runs only from there or once getView() is set.
     */
    private TextView mMessageTv;
    /**
     * Asks to download (the text set by setMessage); agree starts the download.
     */
    public static final int MODE_READY = 0;
    /**
     * The download was asked for and is starting.
     */
    public static final int MODE_DOWNLOAD_REQUESTED = 1;
    /**
     * The download failed; only close is shown.
     */
    public static final int MODE_DOWNLOAD_FAILED = 2;
    /**
     * Downloading; agree hides the dialog and the download goes on with its notification.
     */
    public static final int MODE_DOWNLOADING = 3;
    /**
     * Waiting for Wi-Fi before downloading; agree hides the dialog like MODE_DOWNLOADING.
     */
    public static final int MODE_DOWNLOAD_WAITING = 4;
    /**
     * Opened while a download runs; agree stops it.
     */
    public static final int MODE_DOWNLOAD_STOP = 5;
    private int mMode = MODE_READY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_alert, "fota_download");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Like the title removal in other dialogs, this must come before the content view is set.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back and outside taps are ignored, so the mode changes only through the buttons and
        // setMode().
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        mMessageTv = view.findViewById(R.id.message);
        // Applies a mode set before the view existed.
        changeView();
    }

    private void changeView() {
        switch (mMode) {
            // An unknown mode leaves the previous text and buttons in place.
            default:
                break;
            case MODE_READY:
                mMessageTv.setText(mMessage);
                showButtons(R.string.fota_download, R.string.cancel);
                break;
            // No agree button while the request starts; only close.
            case MODE_DOWNLOAD_REQUESTED:
                mMessageTv.setText(R.string.dialog_fota_downloading_message);
                showButtons(0, R.string.close);
                break;
            case MODE_DOWNLOAD_FAILED:
                mMessageTv.setText(R.string.fota_download_failed);
                showButtons(0, R.string.close);
                break;
            case MODE_DOWNLOADING:
                mMessageTv.setText(R.string.dialog_fota_downloading_message);
                showButtons(R.string.dialog_hide, R.string.close);
                break;
            case MODE_DOWNLOAD_WAITING:
                mMessageTv.setText(R.string.dialog_fota_download_waiting_message);
                showButtons(R.string.dialog_hide, R.string.close);
                break;
            case MODE_DOWNLOAD_STOP:
                mMessageTv.setText(R.string.dialog_fota_download_stop_message);
                showButtons(R.string.dialog_stop, R.string.close);
                break;
        }
    }

    /**
     * An agree text of 0 hides the agree button.
     */
    private void showButtons(int agreeText, int disagreeText) {
        // Resource ids are never 0, so 0 is free to mean "no agree button".
        if (agreeText != 0) {
            setAgreeText(agreeText);
            // Shown again because an earlier mode may have hidden it.
            mAgreeBtn.setVisibility(View.VISIBLE);
        } else {
            mAgreeBtn.setVisibility(View.GONE);
        }
        setDisagreeText(disagreeText);
    }

    /**
     * Safe to call before showing: the mode is stored and applied in onViewCreated.
     */
    public void setMode(int mode) {
        // getView() is null before the view exists and after it is destroyed. The stored mode is
        // applied by onViewCreated.
        mMode = mode;
        if (getView() != null) {
            changeView();
        }
    }

    public int getMode() {
        return mMode;
    }

    /**
     * The text of MODE_READY.
     */
    public void setMessage(String message) {
        mMessage = message;
        if (getView() != null) {
            changeView();
        }
    }
}
