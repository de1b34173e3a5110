package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.quareza.pbe_device_sdk.manager.database.DB;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController.ConnectStateListener;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.ConstantHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.DeviceManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.RecordSetItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraStandIn;
import testsupport.Singletons;

/**
 * Pairing job through the SDK as the app joins it (BTListActivity): scan, connect with the
 * password, token in UserTable, init chain to CONNECTED, status in DeviceManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {

    private Application mContext;
    private CameraStandIn mCamera;
    private BLEManager mBLEManager;
    private final List<ConnectStateListener.STATE> mSteps = new ArrayList<>();
    private final List<JSONObject> mMessages = new ArrayList<>();

    @Before
    public void setUp() {
        Singletons.reset(BLEManager.class, DB.class);
        mContext = RuntimeEnvironment.getApplication();
        mCamera = new CameraStandIn(mContext);
        mCamera.setPhoneBluetooth(true);
        mCamera.switchOn();

        mBLEManager = BLEManager.getInstance(mContext);
        mBLEManager.addConnectStateListener(new ConnectStateListener() {
            @Override
            public void onBLEAlert(ALERT alert) {
            }

            @Override
            public void onBLEConnectState(BluetoothDevice device, String macAddress, int deviceType, STATE step) {
                mSteps.add(step);
            }

            @Override
            public void receivedMessage(BluetoothDevice device, ConstantHelper.CommandCode code, JSONObject result) {
                mMessages.add(result);
            }
        });
    }

    @Test
    public void pairsWithPasswordAndReadsTheCameraStatus() {
        String[] found = new String[1];
        BluetoothDevice[] device = new BluetoothDevice[1];
        mBLEManager.startScan((scanned, id, type) -> {
            device[0] = scanned;
            found[0] = id;
        });
        idle(1);
        assertEquals(mCamera.getId(), found[0]);

        mBLEManager.stopScan();
        mBLEManager.connect(device[0], found[0], 3, callback -> callback.setPassword("0000"));
        idle(2);

        assertEquals(ConnectStateListener.STATE.CONNECTED, mBLEManager.getCurrentStep());
        assertTrue(mSteps.containsAll(List.of(ConnectStateListener.STATE.FINDING, ConnectStateListener.STATE.CONNECTING)));
        String token = DB.getInstance(mContext).getUserTable().getAccessToken(mCamera.getId());
        assertNotNull(token);
        assertEquals(mCamera.mState.mTokens.get(BLEManager.DEFAULT_MAC_ADDRESS), token);
        assertNotNull(mCamera.mState.mTimeZone);

        DeviceManager dm = mBLEManager.getDeviceManager();
        assertEquals(mCamera.mState.mBatteryLevel, dm.getDeviceStatus().mBatteryLevel);
        assertEquals(mCamera.mState.mInternalTotal, dm.getDeviceStatus().mInternalStorage[1]);
        assertEquals(mCamera.mState.mVersion, dm.getSoftwareState().mVersion);
        assertFalse(dm.isRecording());
    }

    @Test
    public void wrongPasswordIsRefusedAndReportedDisconnected() {
        mCamera.mState.mPassword = "1234";

        mBLEManager.connect(mCamera.getDevice(), mCamera.getId(), 3, callback -> callback.setPassword("0000"));
        idle(2);

        assertEquals(ConnectStateListener.STATE.DISCONNECTED, mBLEManager.getCurrentStep());
        assertFalse(mBLEManager.isConnected());
        assertFalse(mCamera.isLinked());
        assertNull(DB.getInstance(mContext).getUserTable().getAccessToken(mCamera.getId()));
    }

    @Test
    public void lostLinkIsRetriedThenReportedDisconnected() {
        mBLEManager.connect(mCamera.getDevice(), mCamera.getId(), 2, callback -> callback.setPassword("0000"));
        idle(2);
        assertEquals(ConnectStateListener.STATE.CONNECTED, mBLEManager.getCurrentStep());

        mCamera.switchOff();
        idle(1);
        assertEquals(ConnectStateListener.STATE.RECONNECTING, mBLEManager.getCurrentStep());

        idle(10);
        assertEquals(ConnectStateListener.STATE.DISCONNECTED, mBLEManager.getCurrentStep());
        assertFalse(mBLEManager.isReconnecting());
    }

    @Test
    public void autoConnectFindsTheCameraAgainAfterTheRetriesRanOut() {
        mBLEManager.setAutoConnect(true);
        mBLEManager.connect(mCamera.getDevice(), mCamera.getId(), 1, callback -> callback.setPassword("0000"));
        idle(2);
        mCamera.switchOff();
        idle(5);
        assertEquals(ConnectStateListener.STATE.DISCONNECTED, mBLEManager.getCurrentStep());

        mCamera.switchOn();
        idle(5);
        assertEquals(ConnectStateListener.STATE.CONNECTED, mBLEManager.getCurrentStep());
    }

    @Test
    public void repliesAndNotificationsLongerThanOnePacketArriveWhole() throws Exception {
        String name = "Camera on the north gate ".repeat(30);
        mCamera.mState.mName = name;
        mBLEManager.connect(mCamera.getDevice(), mCamera.getId(), 3, callback -> callback.setPassword("0000"));
        idle(2);
        assertEquals(ConnectStateListener.STATE.CONNECTED, mBLEManager.getCurrentStep());
        assertEquals(name, mBLEManager.getDeviceManager().getSoftwareState().mName);

        mCamera.notifyPhone(17, new JSONObject().put("enabled", true).put("ssid", name));
        idle(1);
        assertEquals(name, mMessages.get(mMessages.size() - 1).getString("ssid"));
    }

    @Test
    public void aCallbackAskingAgainGetsItsOwnReply() {
        mBLEManager.connect(mCamera.getDevice(), mCamera.getId(), 3, callback -> callback.setPassword("0000"));
        idle(2);
        List<Boolean> replies = new ArrayList<>();
        mBLEManager.commandGetDeviceStatus((success, response, device) -> {
            replies.add(success);
            mBLEManager.commandGetDeviceStatus((again, response2, device2) -> replies.add(again));
        });
        idle(2);
        assertEquals(List.of(true, true), replies);
    }

    @Test
    public void lettersAfterTheVersionAndACopiedRecordSettingLeaveTheCamerasValues() {
        mCamera.mState.mVersion = "1.0.3rc";
        mBLEManager.connect(mCamera.getDevice(), mCamera.getId(), 3, callback -> callback.setPassword("0000"));
        idle(2);
        DeviceManager dm = mBLEManager.getDeviceManager();
        assertEquals(103, dm.getFirmwareVersion());

        mBLEManager.commandGetRecordSettings((success, response, device) -> { });
        idle(1);
        int fps = dm.getRecordSettings().getFPS();
        RecordSetItem copy = dm.getRecordSettings().copy();
        copy.setTempResolution(640, 480);
        copy.appliedTemp();
        copy.setFPS(fps + 30);
        assertEquals(fps, dm.getRecordSettings().getFPS());
        assertEquals(mCamera.mState.mRecordSettings.optInt("width"), dm.getRecordSettings().getWidth());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
