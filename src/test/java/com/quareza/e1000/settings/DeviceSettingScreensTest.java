/*
 * Opens each device setting screen against a paired camera and checks that every choice shows up
 * in the camera's state, and where relevant in the BLE manager's cached copy. Each test takes the
 * camera from camera(), edits its state, then pairs it, so the screens read the edited values on
 * their first load. open and agree wrap activity setup and the dialogs' agree button with idle
 * time for the camera's replies. The remaining helpers read row values, tab labels and private
 * fields so the tests can compare what the screens show with what the camera holds.
 */
package com.quareza.e1000.settings;

import static com.quareza.e1000.settings.SettingsTestSupport.app;
import static com.quareza.e1000.settings.SettingsTestSupport.camera;
import static com.quareza.e1000.settings.SettingsTestSupport.clickSwitch;
import static com.quareza.e1000.settings.SettingsTestSupport.dialog;
import static com.quareza.e1000.settings.SettingsTestSupport.idle;
import static com.quareza.e1000.settings.SettingsTestSupport.layout;
import static com.quareza.e1000.settings.SettingsTestSupport.pair;
import static com.quareza.e1000.settings.SettingsTestSupport.rowOf;
import static com.quareza.e1000.settings.SettingsTestSupport.rowView;
import static com.quareza.e1000.settings.SettingsTestSupport.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.setting.SetCameraActivity;
import com.quareza.e1000.activity.setting.SetConnectAPActivity;
import com.quareza.e1000.activity.setting.SetDeviceStorageActivity;
import com.quareza.e1000.activity.setting.SetRecordActivity;
import com.quareza.e1000.activity.setting.SpecActivity;
import com.quareza.e1000.dialog.ConnectAPDialog;
import com.quareza.e1000.dialog.FormatAlertDialog;
import com.quareza.e1000.dialog.RecordStopDialog;
import com.quareza.e1000.helper.LocationHelper;
import com.quareza.e1000.manager.StoredDataManager;
import com.quareza.e1000.service.NotificationTopService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;

/** Jobs 7-11: the device setting screens opened from Settings, each change checked on the camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingScreensTest {

    private static <T extends android.app.Activity> T open(Class<T> type) {
        // setup runs create, start, resume and visible; the 1000 ms idle lets the screen's first
        // camera reads answer before the test looks.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle(1000);
        return activity;
    }

    private static void agree(androidx.fragment.app.DialogFragment dialog) {
        // Every dialog here is confirmed through the shared base_dialog_agree button; 500 ms lets
        // the resulting command reach the camera.
        dialog.getView().findViewById(R.id.base_dialog_agree).performClick();
        idle(500);
    }

    @Test
    public void specShowsWhatTheCameraReports() throws Exception {
        CameraStandIn camera = camera();
        camera.mState.mModel = "WC-9";
        camera.mState.mBatteryLevel = 64;
        camera.mState.mInternalUsed = 5500;
        camera.mState.mExternalUsed = 2000;
        camera.mState.mVersion = "2.1.0";
        // Paired after the state edits so SpecActivity's first read sees them.
        pair(camera);

        ActivityController<SpecActivity> spec = Robolectric.buildActivity(SpecActivity.class).setup();
        idle(1000);
        RecyclerView recycler = spec.get().findViewById(R.id.recycler_view);
        // mReleaseDate is in seconds; times 1000 gives the milliseconds Date takes, formatted with
        // the same pattern and default locale the screen is expected to use.
        String date = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(new Date(camera.mState.mReleaseDate * 1000));
        // Used space of 5500 and 2000 is expected as 5GB and 2GB, each next to its card's total.
        assertEquals(List.of("WC-9", "64%", "5GB/32GB", "2GB/64GB", "2.1.0", date), values(recycler));
        // the user leaves the screen and comes back: the rows are filled again
        spec.pause().stop().restart().start().resume();
        idle(100);
        assertEquals(List.of("WC-9", "64%", "5GB/32GB", "2GB/64GB", "2.1.0", date), values(recycler));
    }

    private static List<String> values(RecyclerView recycler) {
        // Forces a layout so the rows exist as children; only laid-out children are read, so rows
        // off screen would be missing from the list.
        layout(recycler);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            values.add(((TextView) recycler.getChildAt(i).findViewById(R.id.value)).getText().toString());
        }
        return values;
    }

    @Test
    public void internalDeleteIsRefusedWhileRecordingThenDone() throws Exception {
        CameraStandIn camera = camera();
        camera.mState.mRecording = true;
        BLEManager ble = pair(camera);
        // Pairing while mRecording is already true makes the storage screen see a recording camera
        // from the start.
        SetDeviceStorageActivity activity = open(SetDeviceStorageActivity.class);

        activity.findViewById(R.id.internal_delete).performClick();
        idle(100);
        agree(dialog(activity.getSupportFragmentManager(), FormatAlertDialog.class));
        assertEquals(app().getString(R.string.format_prohibit_during_recording), ShadowToast.getTextOfLatestToast());
        // Internal usage stays at 1200, so the refusal left the camera's storage untouched.
        assertEquals(1200, camera.mState.mInternalUsed);

        camera.setRecording(false);
        idle(100);
        Thread.sleep(1100);    // the dialog refuses a second show within a second
        activity.findViewById(R.id.internal_delete).performClick();
        idle(100);
        agree(dialog(activity.getSupportFragmentManager(), FormatAlertDialog.class));
        idle(1000);
        assertEquals(0, camera.mState.mInternalUsed);
        assertEquals(app().getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        // The app's cached device status must follow the camera too, not only the camera's own
        // state.
        assertEquals(0, ble.getDeviceManager().getDeviceStatus().mInternalStorage[0]);
    }

    @Test
    public void externalFormatEndsWhenTheCardIsMountedAgain() throws Exception {
        CameraStandIn camera = camera();
        BLEManager ble = pair(camera);
        SetDeviceStorageActivity activity = open(SetDeviceStorageActivity.class);

        activity.findViewById(R.id.external_format).performClick();
        idle(100);
        agree(dialog(activity.getSupportFragmentManager(), FormatAlertDialog.class));
        idle(1000);
        // Formatting the card clears only external usage; internal stays at 1200.
        assertEquals(0, camera.mState.mExternalUsed);
        assertEquals(1200, camera.mState.mInternalUsed);
        assertEquals(app().getString(R.string.formatted), ShadowToast.getTextOfLatestToast());
        // The BLE manager's cached external usage must read 0 as well once the format is reported
        // done.
        assertEquals(0, ble.getDeviceManager().getDeviceStatus().mExternalStorage[0]);
    }

    @Test
    public void cameraSettingsStopRecordingFirstAndFollowTheCamera() throws Exception {
        CameraStandIn camera = camera();
        camera.mState.mRecording = true;
        BLEManager ble = pair(camera);
        SetCameraActivity activity = open(SetCameraActivity.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);

        // 1080p: 60 fps is offered; while recording the stop dialog comes first
        tapTab(recycler, R.string.fps, 1);
        // The stop dialog appears first, and fps stays 30 until the user agrees.
        RecordStopDialog stop = dialog(activity.getSupportFragmentManager(), RecordStopDialog.class);
        assertNotNull(stop);
        assertEquals(30, camera.mState.mRecordSettings.getInt("fps"));
        agree(stop);
        // 2000 ms lets both the stop and the new fps reach the camera in turn.
        idle(2000);
        assertFalse(camera.mState.mRecording);
        assertEquals(60, camera.mState.mRecordSettings.getInt("fps"));
        // The BLE manager's cached record settings must follow the camera, not only the camera's
        // JSON.
        assertEquals(60, ble.getDeviceManager().getRecordSettings().getFPS());

        // Mode tab 3 turns night on and EIS off together.
        tapTab(recycler, R.string.mode, 3);
        assertTrue(camera.mState.mCameraSettings.getBoolean("night"));
        assertFalse(camera.mState.mCameraSettings.getBoolean("eis"));

        // 4K goes with 30 fps, and its 60 fps tab takes no tap
        tapTab(recycler, R.string.resolution, 3);
        // Choosing 3840 wide forces fps back to 30, and the 60 fps tab tapped next changes
        // nothing.
        JSONObject record = camera.mState.mRecordSettings;
        assertEquals(3840, record.getInt("width"));
        assertEquals(30, record.getInt("fps"));
        tapTab(recycler, R.string.fps, 1);
        assertEquals(30, camera.mState.mRecordSettings.getInt("fps"));
    }

    @Test
    public void cameraSettingTabRowsKeepTheirOwnTabsAcrossResolutions() throws Exception {
        pair(camera());
        SetCameraActivity activity = open(SetCameraActivity.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Switching 3, 1 and back to 3 checks that rebuilt rows keep their own labels instead of
        // picking up another row's tabs.
        for (int resolution : new int[]{3, 1, 3}) {
            tapTab(recycler, R.string.resolution, resolution);
            assertEquals("30 fps 60 fps", tabLabels(recycler, R.string.fps));
            assertEquals("Low Middle High", tabLabels(recycler, R.string.bitrate));
            assertEquals("ON OFF", tabLabels(recycler, R.string.camera_flip));
        }
    }

    @Test
    public void settingsTheCameraDoesNotGiveLeaveTheScreensOpen() throws Exception {
        CameraStandIn camera = camera();
        // Command 15 fails with ERROR_NOT_READY on every call; both screens must stay open with
        // their full row lists, 6 and 7, and a switch tap must not close them.
        camera.putCommand(15, (action, request) -> {
            throw new CameraStandIn.CommandFailed(CameraStandIn.ERROR_NOT_READY);
        });
        pair(camera);
        SetCameraActivity cameraSettings = open(SetCameraActivity.class);
        assertFalse(cameraSettings.isFinishing());
        assertEquals(6, ((RecyclerView) cameraSettings.findViewById(R.id.recycler)).getAdapter().getItemCount());
        SetRecordActivity recordSettings = open(SetRecordActivity.class);
        assertFalse(recordSettings.isFinishing());
        assertEquals(7, ((RecyclerView) recordSettings.findViewById(R.id.recycler)).getAdapter().getItemCount());
        clickSwitch(recordSettings.findViewById(R.id.recycler), R.string.record_osd);
        assertFalse(recordSettings.isFinishing());
    }

    /** The texts of a tab row's tabs, as shown. */
    private static String tabLabels(RecyclerView recycler, int titleRes) {
        android.view.ViewGroup tabs = rowView(recycler, titleRes).findViewById(R.id.base_container);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab is a ViewGroup; only its TextView children add a label, so icons or other
            // views are skipped.
            android.view.ViewGroup tab = (android.view.ViewGroup) tabs.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++) {
                if (tab.getChildAt(j) instanceof TextView) labels.add(((TextView) tab.getChildAt(j)).getText().toString());
            }
        }
        // Labels are joined with single spaces, so the fps row gives "30 fps 60 fps".
        return String.join(" ", labels);
    }

    @Test
    public void recordSettingsReachTheCameraAndGpsIntervalTheLinkService() throws Exception {
        CameraStandIn camera = camera();
        // 10 * 60 * 1000 = 600000 ms, ten minutes; duration tab 2 is then expected to store
        // 900000, fifteen minutes.
        camera.mState.mRecordETCSettings.put("duration", 10 * 60 * 1000);
        pair(camera);
        SetRecordActivity activity = open(SetRecordActivity.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);

        tapTab(recycler, R.string.record_duration, 2);
        assertEquals(15 * 60 * 1000, camera.mState.mRecordETCSettings.getLong("duration"));
        clickSwitch(recycler, R.string.record_osd);
        assertFalse(camera.mState.mCameraSettings.getBoolean("osd"));
        clickSwitch(recycler, R.string.record_mute);
        assertFalse(camera.mState.mRecordETCSettings.getBoolean("audio"));

        // The GPS switch and interval are kept on the phone in StoredDataManager, not sent to the
        // camera.
        clickSwitch(recycler, R.string.gps_sync);
        assertTrue((boolean) StoredDataManager.getInstance().getData(app(), "enabled_gps", false));
        tapTab(recycler, 0, 2);    // the interval row has no title
        assertEquals(60 * 1000, (int) StoredDataManager.getInstance().getData(app(), "gps_interval", 0));

        // A new service started with the tracking action reads the stored interval; its helper's
        // mForceUpdatePeriod must equal the 60000 chosen above.
        NotificationTopService service = Robolectric.buildService(NotificationTopService.class,
                new Intent("action_location_tracking")).create().startCommand(0, 1).get();
        LocationHelper location = (LocationHelper) field(service, "mLocationHelper");
        assertEquals(60 * 1000L, field(location, "mForceUpdatePeriod"));
        // Stops the helper's tracking so it does not keep running after the test.
        location.stopTracking();
    }

    @Test
    public void accessPointIsAskedForThenShownAsTheCameraHasIt() throws Exception {
        CameraStandIn camera = camera();
        pair(camera);
        SetConnectAPActivity activity = open(SetConnectAPActivity.class);

        // The access point dialog is already showing once the screen opens.
        ConnectAPDialog dialog = dialog(activity.getSupportFragmentManager(), ConnectAPDialog.class);
        agree(dialog);    // no network name: nothing is sent
        assertNull(camera.mState.mApSsid);

        ((EditText) dialog.getView().findViewById(R.id.name_et)).setText("HomeAP");
        ((EditText) dialog.getView().findViewById(R.id.password_et)).setText("secret12");
        agree(dialog);
        assertEquals("HomeAP", camera.mState.mApSsid);
        assertEquals("secret12", camera.mState.mApPassword);
        // The 5500 ms idle lets the screen read the access point back from the camera before the
        // label is checked.
        idle(5500);
        // The label shows the SSID the camera now holds, after the "ssid : " prefix.
        assertEquals("ssid : HomeAP", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        // setAccessible lets the test read the private field.
        field.setAccessible(true);
        return field.get(owner);
    }
}
