/*
 * Checks that DownloadDialog builds its message from setInfo. Agree then reports 1 and closes the
 * dialog, while the item built from the given values stays readable. A later setInfo creates a
 * fresh item instead of overwriting the earlier one.
 */
package com.quareza.e1000.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quareza.e1000.R;
import com.quareza.e1000.item.DownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    @Test
    public void agreeClosesAndHandsBackTheItemThatWasSet() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Integer> clicked = new ArrayList<>();
        DownloadDialog dialog = new DownloadDialog();
        dialog.setListener(clicked::add);
        // The arguments are position, remote file id, parent date and filename. The message shown
        // later must contain the filename.
        dialog.setInfo(7, 42L, "2026.12.11", "REC_20261211_101500.mp4");
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        String message = ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString();
        assertEquals(true, message.contains("REC_20261211_101500.mp4"));

        dialog.getView().findViewById(R.id.base_dialog_agree).performClick();
        // Agree dismisses the dialog; isAdded only turns false once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), clicked);
        assertFalse(dialog.isAdded());
        // The item and position are still read after dismissal, because the caller uses them once
        // the dialog is gone.
        DownloadItem item = dialog.getDownloadItem();
        assertEquals(7, dialog.getAdapterPosition());
        assertEquals(42L, item.getRemoteFileId());
        assertEquals("2026.12.11", item.getParentDate());
        assertEquals("REC_20261211_101500.mp4", item.getFilename());

        // The adapter keeps each item it is given, so the next file gets a new one.
        dialog.setInfo(8, 43L, "2026.12.11", "IMG_20261211_101600.jpg");
        assertNotSame(item, dialog.getDownloadItem());
        assertEquals(42L, item.getRemoteFileId());
    }
}
