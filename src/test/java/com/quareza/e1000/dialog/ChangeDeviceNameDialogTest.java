/*
 * Checks that ChangeDeviceNameDialog reports agree as 1 and disagree as 0. It also checks that the
 * typed name can be read inside the click callback, that agree leaves the dialog open and that
 * disagree closes it.
 */
package com.quareza.e1000.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quareza.e1000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangeDeviceNameDialogTest {

    @Test
    public void agreeHandsBackTheTypedNameAndKeepsTheDialogOpen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> names = new ArrayList<>();
        List<Integer> clicked = new ArrayList<>();
        ChangeDeviceNameDialog dialog = new ChangeDeviceNameDialog();
        // The name is read inside the callback, which proves the field is still readable at the
        // moment the listener fires.
        dialog.setListener(id -> {
            clicked.add(id);
            names.add(dialog.getDeviceName());
        });
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) dialog.getView().findViewById(R.id.device_name_et)).setText("Bike cam");
        // Agree passes 1 and does not dismiss, so after this click the dialog is still added.
        dialog.getView().findViewById(R.id.base_dialog_agree).performClick();
        assertEquals(List.of(1), clicked);
        assertEquals(List.of("Bike cam"), names);
        // HomeFragment shows its short-name snackbar on this view, so the dialog stays.
        assertTrue(dialog.isAdded());
        // getRootView() must return the fragment's own view, because a caller anchors its snackbar
        // there while the dialog is open.
        assertEquals(dialog.getView(), dialog.getRootView());

        dialog.getView().findViewById(R.id.base_dialog_disagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Disagree appends 0 to the agree's 1, giving the order [1, 0].
        assertEquals(List.of(1, 0), clicked);
        assertFalse(dialog.isAdded());
    }
}
