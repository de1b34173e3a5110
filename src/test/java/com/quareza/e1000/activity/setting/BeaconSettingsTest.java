/*
 * Walks the beacon settings from the record settings list, with a paired CameraRig and the Wi-Fi
 * Direct shadows. Record settings row 4 leads to SetBLEActivity and row 5 to
 * SetBeaconCriteriaActivity. The tests check both the screens and the values saved through
 * StoredDataManager under "beacon_address" and "beacon_max_distance". The row helper lays the list
 * out so rows can be clicked.
 */
package com.quareza.e1000.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.dialog.DeleteDialog;
import com.quareza.e1000.manager.StoredDataManager;

import host.camera.CameraWifiDirect;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.CameraRig;

/** Beacon settings (job 17), opened from the record settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})
public class BeaconSettingsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CameraRig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = new CameraRig(mFolder.newFolder("camera"));
        mRig.pair();
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void aFoundDeviceIsRegisteredAndTappedAgainIsReleased() {
        SetRecordActivity record = Robolectric.buildActivity(SetRecordActivity.class).setup().get();
        row(record, 4).findViewById(R.id.container).performClick();
        Intent intent = shadowOf(record).getNextStartedActivity();
        // Robolectric only records the start, so SetBLEActivity is built from this Intent below.
        assertEquals(SetBLEActivity.class.getName(), intent.getComponent().getClassName());

        // a second BLE peripheral near the phone stands for the beacon (the linked camera no longer advertises)
        standin.camera.CameraStandIn beacon = new standin.camera.CameraStandIn(mRig.mApp, "02:BE:AC:00:00:01", "BEACON-1");
        beacon.switchOn();
        SetBLEActivity ble = Robolectric.buildActivity(SetBLEActivity.class, intent).setup().get();
        assertFalse(ble.isFinishing());
        // Waits until the list holds exactly one device, which must be the beacon.
        CameraRig.until(() -> ((RecyclerView) ble.findViewById(R.id.recycler)).getAdapter().getItemCount() == 1);
        row(ble, 0).findViewById(R.id.container).performClick();
        // Tapping a device stores its address under "beacon_address" and shows its connect_state
        // mark.
        assertEquals(beacon.getAddress(), StoredDataManager.getInstance().getData(ble, "beacon_address", ""));
        assertEquals(View.VISIBLE, row(ble, 0).findViewById(R.id.connect_state).getVisibility());

        row(ble, 0).findViewById(R.id.container).performClick();
        CameraRig.idle(100);
        // A second tap on the registered row opens the dialog tagged "Disconnect_Dialog". After
        // the 100 ms idle it is looked up by that tag.
        DeleteDialog dialog = (DeleteDialog) ble.getSupportFragmentManager().findFragmentByTag("Disconnect_Dialog");
        dialog.getView().findViewById(R.id.base_dialog_agree).performClick();
        // The default "x" tells a key cleared to "" apart from one that was never written.
        assertEquals("", StoredDataManager.getInstance().getData(ble, "beacon_address", "x"));
    }

    @Test
    public void distanceStepsStopAtTheEnds() {
        SetRecordActivity record = Robolectric.buildActivity(SetRecordActivity.class).setup().get();
        row(record, 5).findViewById(R.id.container).performClick();
        // Row 5 is started for a result, so its Intent comes from getNextStartedActivityForResult.
        Intent intent = shadowOf(record).getNextStartedActivityForResult().intent;

        SetBeaconCriteriaActivity criteria = Robolectric.buildActivity(SetBeaconCriteriaActivity.class, intent).setup().get();
        TextView distance = criteria.findViewById(R.id.distance);
        // The distance starts at "1 m". Minus at 1 leaves it at 1, and plus raises it to 2, which
        // is also stored under "beacon_max_distance".
        assertEquals("1 m", distance.getText().toString());
        criteria.findViewById(R.id.minus).performClick();
        assertEquals("1 m", distance.getText().toString());
        criteria.findViewById(R.id.plus).performClick();
        assertEquals("2 m", distance.getText().toString());
        assertEquals(2, StoredDataManager.getInstance().getData(criteria, "beacon_max_distance", 0));
    }

    // Measures and lays the list out at 1080x4000 before reading a view holder, so a row as far
    // down as position 5 has a view.
    private static View row(android.app.Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
