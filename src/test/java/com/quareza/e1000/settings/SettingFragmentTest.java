/*
 * Exercises the Settings tab of MainActivity, first without a camera and then with a paired one.
 * settingView builds MainActivity, waits and returns the SettingFragment's view; nextStarted pops
 * the next started activity's class name, and the tests drain that queue before clicking rows so
 * each assertion sees only the screen its row opened. The release path is followed through the
 * disconnect dialog to the BLE link, the stored access token, the link service and the local
 * unpaired broadcast.
 */
package com.quareza.e1000.settings;

import static com.quareza.e1000.settings.SettingsTestSupport.app;
import static com.quareza.e1000.settings.SettingsTestSupport.camera;
import static com.quareza.e1000.settings.SettingsTestSupport.clickRow;
import static com.quareza.e1000.settings.SettingsTestSupport.clickSwitch;
import static com.quareza.e1000.settings.SettingsTestSupport.dialog;
import static com.quareza.e1000.settings.SettingsTestSupport.idle;
import static com.quareza.e1000.settings.SettingsTestSupport.pair;
import static com.quareza.e1000.settings.SettingsTestSupport.resetSingletons;
import static com.quareza.e1000.settings.SettingsTestSupport.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.quareza.e1000.GlobalApplication;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.MainActivity;
import com.quareza.e1000.activity.setting.EmergencyCallActivity;
import com.quareza.e1000.activity.setting.FirmwareUpdateActivity;
import com.quareza.e1000.activity.setting.SetConnectAPActivity;
import com.quareza.e1000.activity.setting.SetETCActivity;
import com.quareza.e1000.dialog.DisconnectAlertDialog;
import com.quareza.e1000.fragment.main.SettingFragment;
import com.quareza.e1000.manager.StoredDataManager;
import com.quareza.e1000.service.NotificationTopService;

import java.util.ArrayList;
import java.util.List;

import kr.co.quareza.pbe_device_sdk.manager.database.DB;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraStandIn;

/** Job 6: the Settings tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private MainActivity mActivity;

    private View settingView() {
        // Also stores the activity in mActivity for nextStarted and the dialog lookup, so it must
        // run before either.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingFragment) {
                return fragment.getView();
            }
        }
        // Fails when MainActivity holds no SettingFragment, instead of handing back null.
        throw new AssertionError("no SettingFragment");
    }

    private String nextStarted() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Gives null once the queue is empty; each call removes the intent it returns.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void withoutCameraEmergencyContactsLicencesAndNotificationToggleWork() {
        // Reset first so a camera paired in another test cannot show the connected layout.
        resetSingletons();
        View view = settingView();
        RecyclerView recycler = view.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, view.findViewById(R.id.connect_btn).getVisibility());
        // rowOf gives -1 here: without a camera the spec info row is not listed.
        assertEquals(-1, rowOf(recycler, R.string.setting_spec_info));
        while (nextStarted() != null) ;

        // The drain loop above cleared activities started while MainActivity opened, so the next
        // check sees only this row's screen.
        clickRow(recycler, R.string.call_emergency_management);
        assertEquals(EmergencyCallActivity.class.getName(), nextStarted());

        clickRow(recycler, R.string.oss_title);
        Intent licences = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        // The licence screen is built from the intent the row sent; its first content child must
        // show the oss_title text.
        OssLicensesMenuActivity shown = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get();
        TextView title = (TextView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app().getString(R.string.oss_title), title.getText().toString());

        clickSwitch(recycler, R.string.setting_notify);
        // getData falls back to true, so a missing write would fail this check just as a wrong
        // value would.
        assertFalse((boolean) StoredDataManager.getInstance().getData(app(), "enabled_notify", true));
    }

    @Test
    public void connectedRowsOpenTheirScreensAndReleaseUnpairs() {
        CameraStandIn camera = camera();
        BLEManager ble = pair(camera);
        // 11 is set before the release so the unpaired broadcast can be checked to carry it back
        // in its from extra.
        GlobalApplication.getGlobalApplicationContext().setRequestWifiChangedFrom(11);
        List<Intent> unpaired = new ArrayList<>();
        // Registered before the fragment opens so no unpaired broadcast is missed; every one
        // received is kept, so a duplicate shows in the count.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unpaired.add(intent);
            }
        }, new IntentFilter("unpaired_device"));

        View view = settingView();
        RecyclerView recycler = view.findViewById(R.id.recycler);
        // connected_btn instead of connect_btn marks the paired layout.
        assertEquals(View.VISIBLE, view.findViewById(R.id.connected_btn).getVisibility());
        while (nextStarted() != null) ;
        clickRow(recycler, R.string.setting_ap);
        assertEquals(SetConnectAPActivity.class.getName(), nextStarted());
        clickRow(recycler, R.string.fota_update);
        assertEquals(FirmwareUpdateActivity.class.getName(), nextStarted());
        clickRow(recycler, R.string.setting_etc);
        assertEquals(SetETCActivity.class.getName(), nextStarted());

        view.findViewById(R.id.connect_release_btn).performClick();
        idle(100);
        DisconnectAlertDialog alert = dialog(mActivity.getSupportFragmentManager(), DisconnectAlertDialog.class);
        // Agreeing starts the release; the 1000 ms idle lets the disconnect and its follow-up
        // steps finish.
        alert.getView().findViewById(R.id.base_dialog_agree).performClick();
        idle(1000);

        assertFalse(ble.isConnected());
        // The release also removes the camera's access token from the SDK's user table.
        assertNull(DB.getInstance(app()).getUserTable().getAccessToken(camera.getId()));
        // The link service is stopped as part of the release.
        assertEquals(NotificationTopService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, unpaired.size());
        // -1 as the default tells a missing extra apart from the 11 set earlier.
        assertEquals(11, unpaired.get(0).getIntExtra("from", -1));
        // The tab returns to the unconnected layout and drops the spec info row.
        assertEquals(View.VISIBLE, view.findViewById(R.id.connect_btn).getVisibility());
        assertEquals(-1, rowOf(recycler, R.string.setting_spec_info));
    }
}
