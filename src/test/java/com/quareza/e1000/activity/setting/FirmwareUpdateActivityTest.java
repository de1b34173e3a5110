/*
 * Runs the firmware update flow against a local UpdateServer holding a "1.0.4" firmware zip and a
 * paired CameraRig. The screen joins the camera over Wi-Fi Direct. List row 0 opens the download
 * dialog, whose started FOTADownloadService the test then runs itself. Row 1 opens the upload
 * dialog, which sends the zip to the camera. Other tests cover an unreachable server, a refused
 * download, the check table, and an upload the camera's HTTP side refuses.
 */
package com.quareza.e1000.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.FirmwareCheckTable;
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

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;
import testsupport.Singletons;
import testsupport.CameraRig;
import testsupport.RetrofitOnMainThread;

/** Firmware update (job 13): check the server, download with FOTADownloadService, upload to the camera, update over BLE. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})
public class FirmwareUpdateActivityTest {
    private Application mApp;
    private UpdateServer mServer;
    private CameraRig mRig;

    @Before
    public void setUp() throws Exception {
        // A plain temp directory also holds the firmware zips the tests build, next to the camera
        // folder.
        File dir = Files.createTempDirectory("fota").toFile();
        mRig = new CameraRig(new File(dir, "camera"));
        mRig.mCameraFolder.mkdirs();
        mRig.pair();
        mApp = mRig.mApp;
        // NotifyManager is reset and then initialised with this test's application.
        Singletons.reset(NotifyManager.class);
        NotifyManager.getInstance().init(mApp);

        mServer = UpdateServer.start();
        // Only "1.0.4" is held, so any other version path, such as 9.9.9, is refused by the
        // server.
        mServer.holdFirmware(UpdateServer.makeFirmwareZip(dir, "1.0.4"));
        System.setProperty("e1000.update_server", mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
        mRig.close();
    }

    @Test
    public void newerFirmwareIsDownloadedUploadedAndInstalled() throws Exception {
        ActivityController<FirmwareUpdateActivity> controller = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup();
        FirmwareUpdateActivity activity = controller.get();
        // the screen switches the camera's Wi-Fi on over BLE and joins it over Wi-Fi Direct
        CameraRig.until(() -> WIFIManager.getInstance(mApp).isConnected());

        // Row 0 opens the download dialog; agreeing moves it to MODE_DOWNLOADING.
        clickRow(activity, 0);
        FOTADownloadDialog download = dialog(activity, FOTADownloadDialog.class);
        download.getView().findViewById(R.id.base_dialog_agree).performClick();
        CameraRig.until(() -> download.getMode() == FOTADownloadDialog.MODE_DOWNLOADING);

        // Robolectric only records startService. The service is built from this Intent and run by
        // hand, and its "url" must be the relative path of the held "1.0.4" zip.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals("pb/firmware/1.0.4/update.zip", started.getStringExtra("url"));
        Robolectric.buildService(FOTADownloadService.class, started).create().startCommand(0, 1);
        FirmwareTable table = NormalDB.getInstance(mApp).getFirmwareTable();
        // A FirmwareTable row appearing means the download was stored; a fota_downloaded toast
        // must follow.
        CameraRig.until(() -> table.getInfo() != null);
        assertEquals(activity.getString(R.string.fota_downloaded), ShadowToast.getTextOfLatestToast());

        clickRow(activity, 1);
        FOTAUploadDialog upload = dialog(activity, FOTAUploadDialog.class);
        upload.getView().findViewById(R.id.base_dialog_agree).performClick();
        CameraRig.until(() -> upload.getMode() == FOTAUploadDialog.MODE_DONE_SUCCESS);
        // A successful upload makes the camera report version "1.0.4".
        assertEquals("1.0.4", mRig.mCamera.mState.mVersion);

        // the camera restarts with it; on reconnecting it reports the new version
        BLEManager ble = BLEManager.getInstance(mApp);
        // After the update the camera drops and restores the BLE link. The wait ends only when the
        // link is back and reports "1.0.4".
        CameraRig.until(() -> ble.isConnected() && "1.0.4".equals(ble.getDeviceManager().getSoftwareState().mVersion));
    }

    @Test
    public void serverUnreachable() throws Exception {
        mServer.stop();
        FirmwareUpdateActivity activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        CameraRig.until(() -> WIFIManager.getInstance(mApp).isConnected());

        clickRow(activity, 0);
        FOTADownloadDialog download = dialog(activity, FOTADownloadDialog.class);
        download.getView().findViewById(R.id.base_dialog_agree).performClick();
        CameraRig.until(() -> download.getMode() == FOTADownloadDialog.MODE_DOWNLOAD_FAILED);
        // With the server stopped, the dialog fails without starting FOTADownloadService.
        assertNull(shadowOf(mApp).getNextStartedService());

        // the download service reports the unreachable server too
        ShadowToast.reset();
        Intent intent = new Intent(mApp, FOTADownloadService.class).putExtra("url", "pb/firmware/1.0.4/update.zip");
        Robolectric.buildService(FOTADownloadService.class, intent).create().startCommand(0, 1);
        CameraRig.until(() -> mApp.getString(R.string.fota_download_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firmwareSeenIsDeactivatedByItsCode() {
        FirmwareCheckTable table = NormalDB.getInstance(mApp).getFirmwareCheckTable();
        // Code 104 is both inserted and deactivated, after which getLatestVersion has nothing left
        // to return.
        table.insertOrUpdate(104, "1.0.4");
        table.makeDeactivate(104);
        assertNull(table.getLatestVersion());
    }

    @Test
    public void refusedDownloadKeepsNoFile() throws Exception {
        Intent intent = new Intent(mApp, FOTADownloadService.class).putExtra("url", "pb/firmware/9.9.9/update.zip");
        Robolectric.buildService(FOTADownloadService.class, intent).create().startCommand(0, 1);
        CameraRig.until(() -> mApp.getString(R.string.fota_download_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(NormalDB.getInstance(mApp).getFirmwareTable().getInfo());
        // Neither a FirmwareTable row nor notification id 102 may be left after the refusal.
        assertNull(shadowOf((android.app.NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(102));
    }

    @Test
    public void uploadTheCameraRefusesEndsFailedWithoutAskingForTheUpdate() throws Exception {
        File zip = UpdateServer.makeFirmwareZip(Files.createTempDirectory("fw").toFile(), "1.0.4");
        // A firmware row is inserted directly, so the upload row has a file to send without a
        // download first.
        NormalDB.getInstance(mApp).getFirmwareTable().insert(zip.getPath(), zip.length(), null, FirmwareTable.FIRMWARE_TYPE_FULL);
        FirmwareUpdateActivity activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        CameraRig.until(() -> WIFIManager.getInstance(mApp).isConnected());

        // the camera's HTTP side refuses the phone's session (401); its BLE side stays linked
        mRig.mHttp.stop();
        // A new HTTP server on the same camera folder rejects every session token. The rig's own
        // server was stopped first so the two do not run at once.
        CameraHttpServer refusing = new CameraHttpServer(mRig.mCameraFolder, token -> false);
        refusing.start();
        boolean[] updateAsked = {false};
        // Command 39 only records that it was asked and then fails. The upload must end
        // MODE_DONE_FAILED without asking it.
        mRig.mCamera.putCommand(39, (action, request) -> {
            updateAsked[0] = true;
            throw new CameraStandIn.CommandFailed(0);
        });
        try {
            clickRow(activity, 1);
            FOTAUploadDialog upload = dialog(activity, FOTAUploadDialog.class);
            upload.getView().findViewById(R.id.base_dialog_agree).performClick();
            CameraRig.until(() -> upload.getMode() == FOTAUploadDialog.MODE_DONE_FAILED);
            assertFalse(updateAsked[0]);
        } finally {
            // The refusing server is not part of the rig, so it is stopped here even when an
            // assertion fails.
            refusing.stop();
        }
    }

    private static void clickRow(FirmwareUpdateActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A measure spec of 0 is UNSPECIFIED with size 0. The list is then laid out at 1080x1920
        // so view holders exist before the row is clicked.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
        // Idling the main looper runs work the click posted, such as showing the dialog, before
        // the caller looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // Returns the first fragment of the given type among the screen's current fragments, or fails
    // the test with that type's name if none is shown.
    private static <T extends Fragment> T dialog(FirmwareUpdateActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
