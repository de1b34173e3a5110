/*
 * Exercises the shared dialog behaviour under Robolectric. Each test builds a set-up activity,
 * shows a dialog through its fragment manager and idles the main looper so the transaction
 * commits. It then clicks the dialog's own buttons to check what reaches the caller. The tests
 * cover messages and button callbacks, survival across activity recreation, and a mode change made
 * while the dialog is already on screen.
 */
package com.quareza.e1000.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.quareza.e1000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogFragmentTest {

    @Test
    public void showWithMessageShowsItAndTheButtonsReachTheCaller() {
        FragmentManager fm = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
        List<Integer> clickedViews = new ArrayList<>();
        // BaseActivity's network alert: a click listener gets the button view.
        ConnectAlertDialog connect = new ConnectAlertDialog();
        connect.setClickListener(v -> clickedViews.add(v.getId()));
        connect.showWithMessage(fm, "Connect the camera?");
        // Show commits asynchronously; without idling, getView() would still be null on the next
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect the camera?", ((TextView) connect.getView().findViewById(R.id.message)).getText().toString());
        // ConnectAlertDialog hands the clicked view itself to the listener, so the test records
        // its id.
        connect.getView().findViewById(R.id.base_dialog_disagree).performClick();
        assertEquals(List.of(R.id.base_dialog_disagree), clickedViews);

        // HomeFragment's rename alert: agree reports 1 to the DialogBtnClickListener.
        List<Integer> clickedIds = new ArrayList<>();
        UnionAlertDialog alert = new UnionAlertDialog();
        alert.setListener(clickedIds::add);
        alert.showWithMessage(fm, "Change the name?");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Change the name?", ((TextView) alert.getView().findViewById(R.id.message)).getText().toString());
        // UnionAlertDialog reports agree as 1 and stays added, so the caller can act while it is
        // still open.
        alert.getView().findViewById(R.id.base_dialog_agree).performClick();
        assertEquals(List.of(1), clickedIds);
        assertTrue(alert.isAdded());
        // Disagree removes the dialog, which only shows as not added after the looper is idled
        // again.
        alert.getView().findViewById(R.id.base_dialog_disagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isAdded());
    }

    @Test
    public void passwordAndLoadingDialogsOutliveARotation() {
        // The test relies on load() handing back the same loading dialog both times, including
        // after recreation, so state left by other tests is reset first.
        Singletons.reset(ProgressLoadingDialog.class);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new PasswordDialog(v -> { }).show(controller.get().getSupportFragmentManager());
        ProgressLoadingDialog.load().show(controller.get().getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() destroys the activity and rebuilds it from saved state, so each lookup after
        // this must use the new fragment manager.
        controller.recreate();    // the phone is rotated
        FragmentManager fm = controller.get().getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag("PasswordDialog"));
        // The load() result here must be the dialog restored under the "loading_progress" tag, or
        // the null check below would fail.
        ProgressLoadingDialog.load().dismissAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("loading_progress"));
    }

    @Test
    public void fotaUploadFailingAfterUpdateReadyShowsItsCloseButton() {
        FragmentManager fm = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
        FOTAUploadDialog upload = new FOTAUploadDialog();
        // The mode is set before show, so the view is first built in the update-ready state.
        upload.setMode(FOTAUploadDialog.MODE_UPDATE_READY);
        upload.show(fm);
        shadowOf(Looper.getMainLooper()).idle();
        // This mode change reaches a view that is already inflated, so the button container must
        // be updated in place rather than only on the next build.
        upload.setMode(FOTAUploadDialog.MODE_DONE_FAILED_AS_DISCONNECT);    // the camera dropped the link
        assertEquals(View.VISIBLE, upload.getView().findViewById(R.id.base_dialog_btn_container).getVisibility());
    }
}
