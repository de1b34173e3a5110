/*
 * Stand-in for the camera's Wi-Fi Direct side, seen from the phone under Robolectric: a shadow of
 * WifiP2pManager (use with @Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})).
 * While the camera's Wi-Fi is on (cameraWifiOn(ssid), which the camera's BLE stand-in calls when it
 * answers command 18 with that ssid), discovery finds one peer whose device name is that ssid;
 * connecting to it joins the camera's group "DIRECT-E1-<ssid>", whose owner address is loopback
 * 127.0.0.1 (where CameraHttpServer listens), never an outside address. Discovery, peers, group and
 * connection changes reach the app as the system's WIFI_P2P_* broadcasts. Switching the camera's
 * Wi-Fi off (cameraWifiOff) or removing the group ends the connection.
 */
package host.camera;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;

@Implements(WifiP2pManager.class)
public class CameraWifiDirect {
    public static final String CAMERA_DEVICE_ADDRESS = "02:00:00:e1:00:01";
    public static final String GROUP_OWNER_ADDRESS = "127.0.0.1";

    private static String sCameraSsid;
    private static WifiP2pGroup sGroup;
    private static boolean sDiscovering;

    /** The camera switched its Wi-Fi Direct on and named its network ssid (BLE command 18). */
    public static synchronized void cameraWifiOn(String ssid) {
        sCameraSsid = ssid;
        if (sDiscovering) {
            main().post(() -> broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)));
        }
    }

    /** The camera switched its Wi-Fi Direct off: the group, if any, ends. */
    public static synchronized void cameraWifiOff() {
        sCameraSsid = null;
        if (sGroup != null) {
            sGroup = null;
            main().post(() -> broadcastConnection(false));
        }
    }

    public static synchronized String cameraSsid() {
        return sCameraSsid;
    }

    public static synchronized boolean isJoined() {
        return sGroup != null;
    }

    @Resetter
    public static synchronized void reset() {
        sCameraSsid = null;
        sGroup = null;
        sDiscovering = false;
    }

    /**
     * Ignores the looper and channel listener: unlike the real manager, which runs a channel's
     * callbacks on the looper given here, this stub posts every listener callback to the main
     * looper (see main()).
     */
    @Implementation
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        return ReflectionHelpers.newInstance(WifiP2pManager.Channel.class);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        synchronized (CameraWifiDirect.class) {
            sDiscovering = true;
        }
        main().post(() -> {
            if (listener != null) listener.onSuccess();
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
            if (cameraSsid() != null) {
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            }
        });
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        synchronized (CameraWifiDirect.class) {
            sDiscovering = false;
        }
        main().post(() -> {
            if (listener != null) listener.onSuccess();
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));
        });
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        main().post(() -> {
            ArrayList<WifiP2pDevice> devices = new ArrayList<>();
            String ssid = cameraSsid();
            if (ssid != null) {
                devices.add(cameraDevice(ssid, isJoined() ? WifiP2pDevice.CONNECTED : WifiP2pDevice.AVAILABLE));
            }
            if (listener != null) listener.onPeersAvailable(new WifiP2pDeviceList(devices));
        });
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        main().post(() -> {
            String ssid = cameraSsid();
            if (ssid == null || config == null || !CAMERA_DEVICE_ADDRESS.equals(config.deviceAddress)) {
                if (listener != null) listener.onFailure(WifiP2pManager.ERROR);
                return;
            }
            if (listener != null) listener.onSuccess();

            WifiP2pGroup group = new WifiP2pGroup();
            group.setNetworkName("DIRECT-E1-" + ssid);
            group.setOwner(cameraDevice(ssid, WifiP2pDevice.CONNECTED));
            group.setIsGroupOwner(false);
            synchronized (CameraWifiDirect.class) {
                sGroup = group;
                sDiscovering = false;
            }
            broadcastConnection(true);
        });
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Only reports success and changes no state, unlike the real manager, which asks the
        // system service to cancel a pending connect.
        if (listener != null) main().post(listener::onSuccess);
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        boolean removed;
        synchronized (CameraWifiDirect.class) {
            removed = sGroup != null;
            sGroup = null;
        }
        main().post(() -> {
            if (listener != null) {
                if (removed) listener.onSuccess();
                else listener.onFailure(WifiP2pManager.ERROR);
            }
            if (removed) broadcastConnection(false);
        });
    }

    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel channel, WifiP2pManager.GroupInfoListener listener) {
        main().post(() -> {
            WifiP2pGroup group;
            synchronized (CameraWifiDirect.class) {
                group = sGroup;
            }
            if (listener != null) listener.onGroupInfoAvailable(group);
        });
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        main().post(() -> {
            if (listener != null) listener.onConnectionInfoAvailable(connectionInfo());
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static WifiP2pDevice cameraDevice(String ssid, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = ssid;
        device.deviceAddress = CAMERA_DEVICE_ADDRESS;
        device.status = status;
        return device;
    }

    private static WifiP2pInfo connectionInfo() {
        WifiP2pInfo info = new WifiP2pInfo();
        if (isJoined()) {
            info.groupFormed = true;
            info.isGroupOwner = false;
            try {
                info.groupOwnerAddress = InetAddress.getByName(GROUP_OWNER_ADDRESS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return info;
    }

    private static void broadcastConnection(boolean connected) {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, connectionInfo());
        WifiP2pGroup group;
        synchronized (CameraWifiDirect.class) {
            group = sGroup;
        }
        if (group != null) intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
        broadcast(intent);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The app's channel: closing it has no system service to tell under Robolectric. */
    @Implements(WifiP2pManager.Channel.class)
    public static class ShadowChannel {
        @Implementation
        protected void close() {
        }
    }
}
