/*
 * Starts screens directly with Robolectric, as the system would, and checks what each returns or
 * does with Bluetooth. Unlike the preview tests, there is no rig or shared state: each test sets
 * up its own Intent, permission state, adapter or CameraStandIn. The BLE list tests count the LE
 * scan callbacks registered on the default adapter and inspect the GATT objects the shadows record
 * per device. tapRow lays out the list and clicks its first row.
 */
package com.quareza.e1000.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.camera.CameraStandIn;

import testsupport.CameraRig;

/** Job 19: screens nothing in the app starts, started as Android would start them. */
@RunWith(RobolectricTestRunner.class)
public class RegisteredScreensTest {

    @Test
    public void bleSetReturnsWhatWasSet() {
        // The extras enable=true and option=2 must show up as a checked switch and spinner
        // position 2.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BLESetActivity.class).putExtra("enable", true).putExtra("option", 2);
        BLESetActivity activity = Robolectric.buildActivity(BLESetActivity.class, start).setup().get();
        assertTrue(((Switch) activity.findViewById(R.id.enable)).isChecked());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.option)).getSelectedItemPosition());

        ((Switch) activity.findViewById(R.id.enable)).setChecked(false);
        // Only enable is changed before Set, so the result must carry enable=false and the
        // untouched option 2. The -1 default shows whether the extra is missing.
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

        // A denial keeps the screen open. The grant is then recorded in the shadow before the
        // granted result arrives, so any permission check agrees with the callback.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        shadowOf(activity).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bleListScans() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<BLEListActivity> screen = Robolectric.buildActivity(BLEListActivity.class).setup();
        // Exactly one scan callback while the screen is up, and none after destroy, shows the scan
        // is stopped when the screen goes away.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void bleListTurnsNotificationsOnAndLetsEachLinkGo() {
        CameraStandIn camera = new CameraStandIn(RuntimeEnvironment.getApplication());
        camera.setPhoneBluetooth(true);
        camera.switchOn();
        ActivityController<BLEListActivity> screen = Robolectric.buildActivity(BLEListActivity.class).setup();
        // 600 ms lets the camera's advertisement reach the list before its first row is tapped.
        CameraRig.idle(600);
        tapRow(screen.get());
        BluetoothGatt first = shadowOf(camera.getDevice()).getBluetoothGatts().get(0);
        BluetoothGattDescriptor config = first.getService(CameraStandIn.SERVICE_UUID)
                .getCharacteristic(CameraStandIn.NOTIFY_UUID).getDescriptor(CameraStandIn.CLIENT_CONFIG_UUID);
        // The first GATT must have written ENABLE_NOTIFICATION_VALUE to the client config
        // descriptor of the camera's notify characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        // A second tap closes the first GATT, yet the camera stays linked until the screen is
        // destroyed.
        tapRow(screen.get());
        assertTrue(shadowOf(first).isClosed());
        assertTrue(camera.isLinked());
        screen.pause().stop().destroy();
        assertFalse(camera.isLinked());
    }

    @Test
    public void bleListDeviceWithoutTheServiceIsLeftAlone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEListActivity activity = Robolectric.buildActivity(BLEListActivity.class).setup().get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:09");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The device is fed straight into the screen's own scan callback, with RSSI -50 and an
        // empty scan record.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next().onLeScan(device, -50, new byte[0]);
        tapRow(activity);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The only service offered has a random UUID, so it cannot match the camera's service. No
        // bytes may be written after the connection.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(device.getAddress());
        CameraRig.idle(100);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * RecyclerView creates no row views until it is measured and laid out, so
     * findViewHolderForAdapterPosition would return null without the 1080x2000 pass. The 100 ms
     * idle lets work posted by the click run.
     */
    private static void tapRow(BLEListActivity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 2000);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name).performClick();
        CameraRig.idle(100);
    }
}
