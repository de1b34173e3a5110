package com.quareza.e1000.fwplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.setting.FirmwareUpdateActivity;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.FirmwareTable;
import com.quareza.e1000.dialog.FOTADownloadDialog;
import com.quareza.e1000.dialog.FOTAUploadDialog;
import com.quareza.e1000.manager.NotifyManager;
import com.quareza.e1000.service.FOTADownloadService;

import host.camera.CameraHttpServer;
import host.camera.CameraWifiDirect;
import host.update.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import kr.co.quareza.pbe_device_sdk.manager.database.DB;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;
import testsupport.Singletons;

/** Firmware update (job 13): check the server, download with FOTADownloadService, upload to the camera, update over BLE. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})
public class FirmwareUpdateActivityTest {
    private Application mApp;
    private UpdateServer mServer;
    private CameraStandIn mCamera;
    private CameraHttpServer mCameraHttp;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(BLEManager.class, DB.class, WIFIManager.class, NormalDB.class, NotifyManager.class);
        Async.retrofitOnMainThread();
        mApp = RuntimeEnvironment.getApplication();
        // ReadyActivity has asked for these at the start
        shadowOf(mApp).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
        NotifyManager.getInstance().init(mApp);

        File dir = Files.createTempDirectory("fota").toFile();
        mServer = UpdateServer.start();
        mServer.holdFirmware(UpdateServer.makeFirmwareZip(dir, "1.0.4"));
        System.setProperty("e1000.update_server", mServer.getBaseUrl());

        mCamera = new CameraStandIn(mApp);
        mCamera.setPhoneBluetooth(true);
        mCamera.switchOn();
        mCamera.setEventListener(new CameraStandIn.EventListener() {
            @Override
            public void wifiChanged(boolean enabled, String ssid) {
                if (enabled) CameraWifiDirect.cameraWifiOn(ssid); else CameraWifiDirect.cameraWifiOff();
            }
        });
        BLEManager ble = BLEManager.getInstance(mApp);
        ble.connect(mCamera.getDevice(), mCamera.getId(), 3, callback -> callback.setPassword("0000"));
        Async.until(ble::isConnected);

        File media = new File(dir, "media");
        media.mkdirs();
        mCameraHttp = new CameraHttpServer(media, ble.getAccessToken());
        mCameraHttp.setFirmwareListener(file -> mCamera.mState.mUploadedFirmwareVersion = UpdateServer.versionOf(file));
        mCameraHttp.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mCameraHttp.stop();
    }

    @Test
    public void newerFirmwareIsDownloadedUploadedAndInstalled() throws Exception {
        ActivityController<FirmwareUpdateActivity> controller = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup();
        FirmwareUpdateActivity activity = controller.get();
        // the screen switches the camera's Wi-Fi on over BLE and joins it over Wi-Fi Direct
        Async.until(() -> WIFIManager.getInstance(mApp).isConnected());

        clickRow(activity, 0);
        FOTADownloadDialog download = dialog(activity, FOTADownloadDialog.class);
        download.getView().findViewById(R.id.base_dialog_agree).performClick();
        Async.until(() -> download.getMode() == FOTADownloadDialog.MODE_DOWNLOADING);

        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals("pb/firmware/1.0.4/update.zip", started.getStringExtra("url"));
        Robolectric.buildService(FOTADownloadService.class, started).create().startCommand(0, 1);
        FirmwareTable table = NormalDB.getInstance(mApp).getFirmwareTable();
        Async.until(() -> table.getInfo() != null);
        assertEquals(activity.getString(R.string.fota_downloaded), ShadowToast.getTextOfLatestToast());

        clickRow(activity, 1);
        FOTAUploadDialog upload = dialog(activity, FOTAUploadDialog.class);
        upload.getView().findViewById(R.id.base_dialog_agree).performClick();
        Async.until(() -> upload.getMode() == FOTAUploadDialog.MODE_DONE_SUCCESS);
        assertEquals("1.0.4", mCamera.mState.mVersion);

        String[] reported = new String[1];
        BLEManager.getInstance(mApp).commandGetDeviceSoftware((success, response, device) ->
                reported[0] = response.getJSONObject("result").getString("version"));
        Async.until(() -> reported[0] != null);
        assertEquals("1.0.4", reported[0]);
    }

    @Test
    public void serverUnreachable() throws Exception {
        mServer.stop();
        FirmwareUpdateActivity activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        Async.until(() -> WIFIManager.getInstance(mApp).isConnected());

        clickRow(activity, 0);
        FOTADownloadDialog download = dialog(activity, FOTADownloadDialog.class);
        download.getView().findViewById(R.id.base_dialog_agree).performClick();
        Async.until(() -> download.getMode() == FOTADownloadDialog.MODE_DOWNLOAD_FAILED);
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void refusedDownloadKeepsNoFile() throws Exception {
        Intent intent = new Intent(mApp, FOTADownloadService.class).putExtra("url", "pb/firmware/9.9.9/update.zip");
        Robolectric.buildService(FOTADownloadService.class, intent).create().startCommand(0, 1);
        Async.until(() -> mApp.getString(R.string.fota_download_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(NormalDB.getInstance(mApp).getFirmwareTable().getInfo());
        assertNull(shadowOf((android.app.NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(102));
    }

    private static void clickRow(FirmwareUpdateActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T dialog(FirmwareUpdateActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
