/*
 * Drives MainActivity's Home tab against a connected camera through the CameraNearby helper, whose
 * mPhone taps, reads on-screen texts and advances the looper, and whose mCamera state is checked
 * after each action. Each test builds its own CameraNearby and closes it afterwards. Camera state
 * a test needs, such as the group mode, contacts or a failing command, is set before openHome so
 * the screen's first read already sees it.
 */
package com.quareza.e1000.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.MainActivity;
import com.quareza.e1000.database.NormalDB;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;
import testsupport.CameraNearby;

/** Job 3: the Home tab with a connected camera. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private CameraNearby mNearby;

    @Before
    public void setUp() {
        // A fresh helper for each test, closed in tearDown, so camera state and recording flags do
        // not carry over between tests.
        mNearby = new CameraNearby();
    }

    @After
    public void tearDown() {
        mNearby.close();
    }

    private void openHome() {
        // The link comes up before MainActivity starts, so the Home tab opens with a connected
        // camera; the 500 ms settle lets its first reads land before the test looks.
        mNearby.connect();
        mNearby.mPhone.open(new Intent(mNearby.mApp, MainActivity.class));
        mNearby.mPhone.settle(500);
    }

    @Test
    public void homeShowsTheCameraRecordsAndRenamesIt() throws InterruptedException {
        openHome();
        assertTrue(mNearby.mPhone.texts().contains(mNearby.mCamera.getId()));
        assertTrue(mNearby.mPhone.texts().contains("80"));
        assertTrue(mNearby.mPhone.texts().contains("SD card storage"));

        mNearby.mPhone.tap("REC");
        mNearby.mPhone.settle(1000);
        // Checked on the camera's own state rather than on the button, so the tap must have
        // reached the camera within the 1000 ms settle.
        assertTrue(mNearby.mCamera.mState.mRecording);
        // the recording mark blinks: shown on one tick of the timer, hidden on the next
        boolean shown = mNearby.mPhone.texts().contains("Recording");
        mNearby.mPhone.settle(1000);
        assertNotEquals(shown, mNearby.mPhone.texts().contains("Recording"));
        // The record button takes one press a second by the wall clock, which Robolectric does not
        // run: the user really waits.
        Thread.sleep(1000);
        mNearby.mPhone.tap("REC");
        mNearby.mPhone.settle(500);
        assertFalse(mNearby.mCamera.mState.mRecording);
        assertFalse(mNearby.mPhone.texts().contains("Recording"));

        // A one-element array lets the anonymous listener set a flag, since a captured local must
        // be effectively final; the listener is in place before the rename so the reboot is not
        // missed.
        boolean[] rebooted = new boolean[1];
        mNearby.mCamera.setEventListener(new CameraStandIn.EventListener() {
            @Override
            public void rebooted() {
                rebooted[0] = true;
            }
        });
        mNearby.mPhone.tap(R.id.change_name_btn);
        ((EditText) mNearby.mPhone.find(R.id.device_name_et)).setText("Rider");
        // This first OK only asks for confirmation; the name reaches the camera after the second
        // OK below.
        mNearby.mPhone.tap("OK");
        assertTrue(mNearby.mPhone.texts().contains("The camera restarts to use its new name. Change the name?"));
        mNearby.mPhone.tap("OK");
        mNearby.mPhone.settle(1000);
        assertEquals("Rider", mNearby.mCamera.mState.mName);
        assertTrue(rebooted[0]);
    }

    @Test
    public void photoRefusedInPeripheralModeShowsTheCamerasReason() throws Exception {
        // Set before openHome so the group mode is already peripheral when the Home tab reads the
        // camera.
        mNearby.mCamera.mState.mGroup.put("mode", CameraStandIn.GROUP_MODE_PERIPHERAL);
        openHome();
        mNearby.mPhone.tap("Photo");
        mNearby.mPhone.settle(500);
        // The toast must carry the app's own string for the camera's error code, not a generic
        // failure text.
        assertEquals(mNearby.mApp.getString(R.string.error_code_2010), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sosTextsEveryEmergencyContact() {
        NormalDB.getInstance(mNearby.mApp).getEmergencyCallTable().insertOrUpdate("Ann", "111");
        NormalDB.getInstance(mNearby.mApp).getEmergencyCallTable().insertOrUpdate("Bob", "222");
        openHome();
        mNearby.mPhone.tap("SOS");
        // Only the first intent sent out to other apps is checked; SOS hands the message to an SMS
        // app as a SENDTO intent.
        Intent sms = mNearby.mPhone.otherApps().get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Recipients are joined by ';' after the sms: scheme in the order they were stored, so Ann
        // then Bob gives sms:111;222.
        assertEquals("sms:111;222", sms.getDataString());
        assertEquals(mNearby.mApp.getString(R.string.sos), sms.getStringExtra("sms_body"));
    }

    @Test
    public void failedStatusReadStillShowsTheHome() {
        // Command 4 fails with ERROR_NOT_READY on every call; the Home tab must still come up on
        // top and show the camera's id.
        mNearby.mCamera.putCommand(4, (action, request) -> {
            throw new CameraStandIn.CommandFailed(CameraStandIn.ERROR_NOT_READY);
        });
        openHome();
        assertTrue(mNearby.mPhone.top() instanceof MainActivity);
        assertTrue(mNearby.mPhone.texts().contains(mNearby.mCamera.getId()));
    }
}
