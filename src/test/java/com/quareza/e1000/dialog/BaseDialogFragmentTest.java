package com.quareza.e1000.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.quareza.e1000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect the camera?", ((TextView) connect.getView().findViewById(R.id.message)).getText().toString());
        connect.getView().findViewById(R.id.base_dialog_disagree).performClick();
        assertEquals(List.of(R.id.base_dialog_disagree), clickedViews);

        // HomeFragment's rename alert: agree reports 1 to the DialogBtnClickListener.
        List<Integer> clickedIds = new ArrayList<>();
        UnionAlertDialog alert = new UnionAlertDialog();
        alert.setListener(clickedIds::add);
        alert.showWithMessage(fm, "Change the name?");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Change the name?", ((TextView) alert.getView().findViewById(R.id.message)).getText().toString());
        alert.getView().findViewById(R.id.base_dialog_agree).performClick();
        assertEquals(List.of(1), clickedIds);
        assertTrue(alert.isAdded());
        alert.getView().findViewById(R.id.base_dialog_disagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isAdded());
    }
}
