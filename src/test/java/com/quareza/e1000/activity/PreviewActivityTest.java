/*
 * Drives the live preview through the real screens, with the CameraRig camera paired over BLE and
 * Wi-Fi Direct routed through the CameraWifiDirect shadows. Each test gets a new rig in its own
 * temporary folder and closes it afterwards. Tests change the camera's state or commands before
 * the screen opens, then wait or idle and check the camera-side state in mRig.mCamera.mState
 * alongside the screen. The last test calls WIFIManager and WifiDirectHelper directly to cover the
 * connect retries outside any screen.
 */
package com.quareza.e1000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.TextView;

import com.quareza.e1000.R;
import com.quareza.e1000.service.NotificationTopService;

import java.lang.reflect.Field;

import host.camera.CameraWifiDirect;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.helper.WifiDirectHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.videolan.libvlc.MediaPlayer;

import standin.camera.CameraStandIn;
import testsupport.CameraRig;

/**
 * Live preview job from Home: the camera's Wi-Fi goes on over BLE, the phone joins its Wi-Fi Direct
 * group, RTSP is switched on and the stream the camera names plays; back switches RTSP off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})
public class PreviewActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CameraRig mRig;

    @Before
    public void setUp() throws Exception {
        // The rig is built and paired before each test runs, so every screen below starts with a
        // camera that is already known.
        mRig = new CameraRig(mFolder.newFolder("camera"));
        mRig.pair();
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void playsTheStreamTheCameraNamesAndBackSwitchesItOff() throws Exception {
        // The RTSP name is set before MainActivity opens; the URI checked later ends in this same
        // name.
        mRig.mCamera.mState.mRtspName = "stream1";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.preview_btn).performClick();
        // Robolectric only records the start request, so the test reads the Intent back and builds
        // PreviewActivity from it to get the same extras Home sent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        // Hiding rtsp_stop_view is the signal that playback has begun; the player is read only
        // after this.
        CameraRig.until(() -> preview.findViewById(R.id.rtsp_stop_view).getVisibility() == View.GONE);

        MediaPlayer player = player(preview);
        assertTrue(player.isPlaying());
        assertEquals("rtsp://127.0.0.1:8554/stream1", player.getMedia().getUri().toString());
        assertTrue(mRig.mCamera.mState.mRtspActive);
        assertTrue(CameraWifiDirect.isJoined());

        preview.findViewById(R.id.back).performClick();
        // The closing message shows as soon as back is pressed, before RTSP is switched off; the
        // 3000 ms idle gives the switch-off time to reach the camera.
        assertEquals(preview.getString(R.string.close_preview), ((TextView) preview.findViewById(R.id.state_message)).getText().toString());
        CameraRig.idle(3000);
        assertFalse(mRig.mCamera.mState.mRtspActive);
        assertFalse(player.isPlaying());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void backBeforeTheStreamIsReadyLeavesRtspOff() {
        // Built without an Intent, as Android would start it with no extras.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        CameraRig.until(CameraWifiDirect::isJoined);
        // Back is pressed 300 ms after the join, before the stream can be shown; after a further
        // 3000 ms RTSP must still be off.
        CameraRig.idle(300);
        preview.findViewById(R.id.back).performClick();
        CameraRig.idle(3000);
        assertFalse(mRig.mCamera.mState.mRtspActive);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void recordSettingsTheCameraDoesNotGiveLeaveThePreviewOpen() {
        // Command 13 always fails with ERROR_NOT_READY. The screen must then neither finish nor
        // switch RTSP on.
        mRig.mCamera.putCommand(13, (action, request) -> {
            throw new CameraStandIn.CommandFailed(CameraStandIn.ERROR_NOT_READY);
        });
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        CameraRig.until(CameraWifiDirect::isJoined);
        CameraRig.idle(3000);
        assertFalse(preview.isFinishing());
        assertFalse(mRig.mCamera.mState.mRtspActive);
    }

    @Test
    public void cameraWifiTimingOutIsShownAndClosesThePreview() {
        // NotificationTopService is created before the preview opens, ahead of the Wi-Fi timeout
        // notice this test triggers.
        Robolectric.buildService(NotificationTopService.class).create();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        CameraRig.until(() -> preview.findViewById(R.id.rtsp_stop_view).getVisibility() == View.GONE);

        // the camera reports that its Wi-Fi went off (its timeout)
        mRig.mCamera.notifyPhone(17, wifiOff(mRig.mCamera.getId()));
        CameraRig.idle(500);

        // The message is searched for across the whole decor view, so it is found wherever in the
        // window it is drawn.
        assertTrue(shows(preview.getWindow().getDecorView(), preview.getString(R.string.wifi_disconnected_time_out)));
        CameraRig.idle(3000);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void wifiDirectConnectStopsOnDisconnectAndIsTriedAgainAfterARefusal() {
        String ssid = mRig.mCamera.getId();
        WIFIManager wifi = WIFIManager.getInstance(mRig.mApp);
        CameraWifiDirect.cameraWifiOn(ssid);
        // disconnected while the connect to the matched camera waits: it never joins
        wifi.connect(ssid, 3);
        CameraRig.idle(1000);
        wifi.disconnect();
        CameraRig.idle(2000);
        assertFalse(CameraWifiDirect.isJoined());

        // the connect is refused (the camera's group is gone for a moment); its next peer list joins
        wifi.connect(ssid, 3);
        CameraRig.idle(1000);
        CameraWifiDirect.cameraWifiOff();
        CameraRig.idle(1000);
        CameraWifiDirect.cameraWifiOn(ssid);
        CameraRig.idle(3000);
        assertTrue(wifi.isConnected());

        // a helper started while the phone is in the group hears of it before it is given a target
        new WifiDirectHelper(mRig.mApp, wifi).init();
        // A CONNECTED Wi-Fi P2P NetworkInfo is built by hand so the broadcast carries a live
        // group. The helper must take it as joined even though connect was never called on it.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        mRig.mApp.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        CameraRig.idle(500);
        assertTrue(wifi.isConnected());
    }

    // Builds {"enabled":false,"ssid":<id>}. JSONObject.put declares a checked JSONException, which
    // is rethrown unchecked so callers need no try.
    private static org.json.JSONObject wifiOff(String ssid) {
        try {
            return new org.json.JSONObject().put("enabled", false).put("ssid", ssid);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Depth-first search for a visible TextView whose text equals the given string. Any view that
    // is not VISIBLE cuts off its whole subtree, so text inside a GONE parent counts as not shown.
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    // Reads PreviewActivity's private mMediaPlayer field by reflection. Renaming that field makes
    // getDeclaredField throw NoSuchFieldException and fails the first test.
    private static MediaPlayer player(PreviewActivity preview) throws ReflectiveOperationException {
        Field field = PreviewActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(preview);
    }
}
