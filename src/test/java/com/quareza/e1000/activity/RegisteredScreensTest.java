package com.quareza.e1000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.Switch;

import com.quareza.e1000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: screens nothing in the app starts, started as Android would start them. */
@RunWith(RobolectricTestRunner.class)
public class RegisteredScreensTest {

    @Test
    public void bleSetReturnsWhatWasSet() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BLESetActivity.class).putExtra("enable", true).putExtra("option", 2);
        BLESetActivity activity = Robolectric.buildActivity(BLESetActivity.class, start).setup().get();
        assertTrue(((Switch) activity.findViewById(R.id.enable)).isChecked());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.option)).getSelectedItemPosition());

        ((Switch) activity.findViewById(R.id.enable)).setChecked(false);
        activity.findViewById(R.id.set).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("enable", true));
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("option", -1));
    }

    @Test
    public void emergencyAlertStaysUntilSmsIsAllowed() {
        EmergencyAlertActivity activity = Robolectric.buildActivity(EmergencyAlertActivity.class).setup().get();
        activity.findViewById(R.id.request_permission).performClick();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        shadowOf(activity).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bleListScans() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(BLEListActivity.class).setup();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }
}
