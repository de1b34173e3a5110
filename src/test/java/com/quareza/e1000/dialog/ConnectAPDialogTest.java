/*
 * Checks that ConnectAPDialog passes the clicked button view to the listener given in its
 * constructor, and that the listener can read the typed name and password through the dialog's
 * getters.
 */
package com.quareza.e1000.dialog;

import static org.junit.Assert.assertEquals;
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
public class ConnectAPDialogTest {
    /**
     * A field rather than a local, because the lambda passed to the constructor needs the dialog,
     * and a local cannot be referred to inside its own initializer.
     */
    private ConnectAPDialog mDialog;

    @Test
    public void agreeHandsBackTheTypedNameAndPassword() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> got = new ArrayList<>();
        mDialog = new ConnectAPDialog(v -> {
            // Only the agree button is recorded; any other view the dialog reports is ignored.
            if (v.getId() == R.id.base_dialog_agree) {
                got.add(mDialog.getName());
                got.add(mDialog.getPassword());
            }
        });
        mDialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) mDialog.getView().findViewById(R.id.name_et)).setText("HomeAP");
        ((EditText) mDialog.getView().findViewById(R.id.password_et)).setText("secret12");
        mDialog.getView().findViewById(R.id.base_dialog_agree).performClick();
        assertEquals(List.of("HomeAP", "secret12"), got);
    }
}
