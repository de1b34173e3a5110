package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;
import com.quareza.e1000.item.DownloadItem;

/**
 * Asks to download one camera file; setInfo() before showing. Either button closes the dialog
 * and reports to the listener, 1 for agree and 0 for disagree.
 */
public class DownloadDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Stays -1 until setInfo() is called.
     */
    private int mAdapterPosition = -1;
    private DownloadItem mDownloadItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_alert, "download");
        setClickListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.dialog_download_message, mDownloadItem.getFilename()));
        setAgreeText(R.string.fota_download);
        setDisagreeText(R.string.cancel);
    }

    /**
     * A new item each time, since the caller keeps the item it gets.
     */
    public void setInfo(int adapterPosition, long remoteFileId, String parentDate, String filename) {
        mAdapterPosition = adapterPosition;
        mDownloadItem = new DownloadItem(remoteFileId, filename, parentDate);
    }

    /**
     * The row the caller passed in, so the item can be updated once the download ends.
     */
    public int getAdapterPosition() {
        return mAdapterPosition;
    }

    public DownloadItem getDownloadItem() {
        return mDownloadItem;
    }

    @Override
    public void onClick(View v) {
        // Closes first, and still closes if the activity has already saved its state.
        dismissAllowingStateLoss();
        if (mListener != null) {
            // Any view other than the agree button reports 0.
            mListener.clicked(v.getId() == R.id.base_dialog_agree ? 1 : 0);
        }
    }
}
