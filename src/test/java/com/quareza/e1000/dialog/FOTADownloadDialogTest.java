/*
 * Checks how FOTADownloadDialog maps an integer mode to its message and button state. The first
 * test drives the steps a listener makes on the dialog: agree in mode 0 moves to mode 1, and
 * disagree returns to 0 and dismisses. The second test checks that a mode set before show is
 * applied when the view is built.
 */
package com.quareza.e1000.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quareza.e1000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FOTADownloadDialogTest {
    /**
     * A field so the click lambda can call back into the dialog it is registered on.
     */
    private FOTADownloadDialog mDialog;

    @Test
    public void modesFollowFirmwareUpdateActivitysSteps() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mDialog = new FOTADownloadDialog();
        mDialog.setMessage("Download the new firmware?");
        // FirmwareUpdateActivity's steps: agree in mode 0 moves to 1, disagree resets to 0 and closes.
        mDialog.setClickListener(v -> {
            // The mode check keeps a second agree, once the mode is already 1, from doing
            // anything.
            if (v.getId() == R.id.base_dialog_agree && mDialog.getMode() == 0) {
                mDialog.setMode(1);
            } else if (v.getId() == R.id.base_dialog_disagree) {
                mDialog.setMode(0);
                mDialog.dismissAllowingStateLoss();
            }
        });
        mDialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = mDialog.getView().findViewById(R.id.message);
        View agree = mDialog.getView().findViewById(R.id.base_dialog_agree);
        assertEquals(0, mDialog.getMode());
        assertEquals("Download the new firmware?", message.getText().toString());

        agree.performClick();
        assertEquals(1, mDialog.getMode());
        // Mode 1 replaces the custom message with the downloading text and hides agree, leaving
        // only disagree.
        assertEquals(activity.getString(R.string.dialog_fota_downloading_message), message.getText().toString());
        assertEquals(View.GONE, agree.getVisibility());

        mDialog.getView().findViewById(R.id.base_dialog_disagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener resets the mode before dismissing, so the mode reads 0 even after the
        // dialog is gone.
        assertEquals(0, mDialog.getMode());
        assertFalse(mDialog.isAdded());
    }

    @Test
    public void modeSetBeforeShowingIsShown() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mDialog = new FOTADownloadDialog();
        // The mode is set with no view yet, so show must apply it when the view is created.
        mDialog.setMode(5);
        mDialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, mDialog.getMode());
        assertEquals(activity.getString(R.string.dialog_fota_download_stop_message),
                ((TextView) mDialog.getView().findViewById(R.id.message)).getText().toString());
        // Unlike mode 1, mode 5 keeps agree visible alongside the stop message.
        assertEquals(View.VISIBLE, mDialog.getView().findViewById(R.id.base_dialog_agree).getVisibility());
    }
}
