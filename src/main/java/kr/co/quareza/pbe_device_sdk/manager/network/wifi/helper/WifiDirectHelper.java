/*
 * Connects this device over Wi-Fi Direct to a peer whose name matches a target name, and reports
 * progress through a Listener. findAndConnect stores the target and asks for the current group. If
 * no matching group exists, it starts discovery or fetches peers; onPeersAvailable picks the peer
 * and tryToConnect runs connect on the main-thread handler. The receiver registered by init feeds
 * P2P broadcasts back into this flow, and a lost link starts a chain of reconnect checks. init
 * creates the channel the P2P requests use, and destroy tears it down; the mIs* flags decide which
 * step runs next.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.wifi.helper;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class WifiDirectHelper implements WifiP2pManager.PeerListListener,
        WifiP2pManager.ConnectionInfoListener {
    private static final String TAG = "WifiDirectHelper";

    /**
     * Default starting count for the reconnect check chain; findAndConnect replaces it through
     * mMaxtryCnt.
     */
    private static final int CONNECT_MAX_RETRY_CNT = 3;

    private static final int MSG_TRY_TO_CONNECT_WIFI_P2P = 100;
    private static final int MSG_RECONNECTING_WIFI_P2P = 101;
    /**
     * Delay in milliseconds between two reconnect checks, and before the first one.
     */
    private static final int RECONNECT_MAX_DELAY = 5000;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private WifiP2pManager mP2pManager;
    private WifiP2pManager.Channel mChannel;
    private Listener mConnectListener;

    private boolean mIsRegistered;
    private boolean mIsConnected;
    private boolean mIsConnecting;
    private boolean mIsReconnecting;
    private boolean mIsDiscovering;

    /**
     * Starting count handed to makeReconnectMsg when a connected link drops.
     */
    private int mMaxtryCnt = CONNECT_MAX_RETRY_CNT;
    private WifiP2pDevice mTargetDevice;
    private String mTargetDeviceSSID;

    /**
     * MSG_TRY_TO_CONNECT_WIFI_P2P carries the MAC address in obj, and MSG_RECONNECTING_WIFI_P2P
     * carries the remaining check count in arg1. Example with count 3: checks at 5 s, 10 s and 15
     * s each re-query the group and call reconnecting, then re-post with 2, 1 and 0. At 20 s the
     * count is 0 and disconnectedWifiP2p fires. A connection broadcast removes the pending message
     * and so ends the chain.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TRY_TO_CONNECT_WIFI_P2P) {
                String macAddress = (String) msg.obj;
                connect(macAddress);
            } else if (msg.what == MSG_RECONNECTING_WIFI_P2P) {
                if (msg.arg1 != 0) {
                    getGroupInfo();
                    mConnectListener.reconnecting(mTargetDeviceSSID);

                    mMainHandler.sendMessageDelayed(makeReconnectMsg(msg.arg1 - 1), RECONNECT_MAX_DELAY);
                } else {
                    mConnectListener.disconnectedWifiP2p();
                }
            }
        }
    };

    /**
     * The channel is created only once. If mP2pManager is null, the exception is printed and
     * mChannel stays null, which startDiscovery, stopDiscovery, disconnect and destroy check for.
     */
    private void initChannel(Context context) {
        if (mChannel == null) {
            try {
                mChannel = mP2pManager.initialize(context, context.getMainLooper(), null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public interface Listener {

        void onScanStarted();

        void onScanFinished();

        void wifiState(WifiDirectHelper helper, int state);

        void disconnectedWifiP2p();

        void reconnecting(String ssid);

        void connectedWifiP2p(String ssid, String ip);
    }

    public void setListener(Listener listener) {
        this.mConnectListener = listener;
    }

    public WifiDirectHelper(Context context, Listener listener) {
        this.mContext = context;
        this.mConnectListener = listener;

        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
    }

    /**
     * Does nothing when Wi-Fi is already in the requested state; when turning it off, peer
     * discovery is stopped first.
     */
    public void setEnable(boolean enable) {
        if (enable != mWifiManager.isWifiEnabled()) {
            if (!enable) {
                stopDiscovery();
            }
            mWifiManager.setWifiEnabled(enable);
        }
    }

    public boolean isEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * mIsRegistered keeps the receiver from being registered twice, and initChannel skips an
     * existing channel, so repeated calls are harmless.
     */
    public synchronized void init() {
        if (!mIsRegistered) {
            mIsRegistered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

            mContext.registerReceiver(mWifiReceiver, filter);
        }

        initChannel(mContext);
    }

    /**
     * disconnect runs before the channel is closed because it needs the channel for cancelConnect
     * and removeGroup.
     */
    public synchronized void destroy() {
        disconnect();

        if (mChannel != null) {
            mChannel.close();
            mChannel = null;
        }

        if (mIsRegistered) {
            mIsRegistered = false;
            mContext.unregisterReceiver(mWifiReceiver);
        }
    }

    /**
     * maxRetry becomes the starting count of reconnect checks after a drop, not a limit on connect
     * attempts.
     */
    public void findAndConnect(String targetSSId, int maxRetry) {
        mMaxtryCnt = maxRetry;
        setTargetDeviceSSID(targetSSId);
        getGroupInfo();
    }


    /**
     * Called by findAndConnect, by each reconnect check and by a connected broadcast. A matching
     * group leads to onConnectionInfoAvailable; any other result leads to onPeersAvailable, either
     * directly or after discovery reports peers.
     */
    private void getGroupInfo() {
        checkPermission();
        mP2pManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                Log.e(TAG, "on group info available - " + mIsDiscovering + ", " + group);
                // A group counts as the target only when its network name contains the target
                // name (none while no target is set); otherwise discovery starts, or peers are
                // fetched if discovery is already running.
                if (group == null || mTargetDeviceSSID == null || !group.getNetworkName().contains(mTargetDeviceSSID)) {
                    if (!mIsDiscovering) {
                        startDiscovery();
                    } else {
                        checkPermission();
                        mP2pManager.requestPeers(mChannel, WifiDirectHelper.this);
                    }
                } else {
                    // Marking the link connected here makes onPeersAvailable and peer broadcasts
                    // stop starting new connections.
                    mIsConnected = true;
                    mP2pManager.requestConnectionInfo(mChannel, WifiDirectHelper.this);
                }
            }
        });
    }

    /**
     * mIsDiscovering is set both by this callback and by the discovery-changed broadcast,
     * whichever arrives last.
     */
    public void startDiscovery() {
        if (mP2pManager != null && mChannel != null) {
            Log.e(TAG, "start discovery");
            checkPermission();
            mP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    mIsDiscovering = true;
                }

                @Override
                public void onFailure(int i) {
                    mIsDiscovering = false;
                }
            });
        }
    }

    public void stopDiscovery() {
        if (mP2pManager != null && mChannel != null) {
            Log.e(TAG, "stop discovery");
            mP2pManager.stopPeerDiscovery(mChannel, null);
        }
    }

    public WifiDirectHelper setTargetDeviceSSID(String ssid) {
        mTargetDeviceSSID = ssid;
        return this;
    }

    /**
     * Dropping a pending attempt first means several peer lists within 1.5 s lead to one connect,
     * using the latest address.
     */
    private synchronized void tryToConnect(String macAddress) {
        mMainHandler.removeMessages(MSG_TRY_TO_CONNECT_WIFI_P2P);

        Message msg = new Message();
        msg.what = MSG_TRY_TO_CONNECT_WIFI_P2P;
        msg.obj = macAddress;

        mMainHandler.sendMessageDelayed(msg, 1500);
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    private void connect(String macAddress) {
        Log.e(TAG, "connect - " + macAddress);
        // Set before the request so that later peer lists are ignored until the request fails or
        // disconnect resets the flag.
        mIsConnecting = true;

        checkPermission();
        mP2pManager.connect(mChannel, makeConfig(macAddress), new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "connect : request success " + macAddress);
            }

            @Override
            public void onFailure(int i) {
                Log.e(TAG, "connect : request failed - " + macAddress);
                // A refused request lets a later peer list try again.
                mIsConnecting = false;
            }
        });
    }

    /**
     * Clears every connection flag and the chosen device, and cancels pending connect and
     * reconnect messages. mTargetDeviceSSID is kept, so peer broadcasts keep looking for the same
     * name.
     */
    public void disconnect() {
        Log.e(TAG, "disconnect");
        mTargetDevice = null;
        mIsConnected = mIsConnecting = mIsReconnecting = false;

        if (mChannel != null) {
            mP2pManager.cancelConnect(mChannel, null);
            mP2pManager.removeGroup(mChannel, null);
        }

        mMainHandler.removeMessages(MSG_RECONNECTING_WIFI_P2P);
        mMainHandler.removeMessages(MSG_TRY_TO_CONNECT_WIFI_P2P);
        stopDiscovery();
    }

    /**
     * Uses push-button WPS, and group owner intent 0, the lowest value, leaves the group owner
     * role to the peer. The address reported later is therefore the peer's.
     */
    private WifiP2pConfig makeConfig(String macAddress) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = macAddress;
        config.wps.setup = WpsInfo.PBC;
        config.groupOwnerIntent = 0;
        return config;
    }

    /**
     * Peers must match the target name exactly, while getGroupInfo accepts a group whose network
     * name only contains it.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        if (mTargetDeviceSSID == null || mIsConnected || mIsConnecting) {
            return;
        }

        for (WifiP2pDevice device : peers.getDeviceList()) {
            Log.e(TAG, "on peers available - " + device.deviceName);
            if (device.deviceName.equals(mTargetDeviceSSID)) {
                mTargetDevice = device;
                break;
            }
        }

        if (mTargetDevice != null) {
            tryToConnect(mTargetDevice.deviceAddress);
        }
    }

    /**
     * Reports the group owner's host address as the IP, together with the target name.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        Log.e(TAG, "on connection info available - " + info);
        if (info == null || info.groupOwnerAddress == null) {
            return;
        }

        String address = info.groupOwnerAddress.getHostAddress();
        if (mConnectListener != null && address != null) {
            mConnectListener.connectedWifiP2p(mTargetDeviceSSID, address);
        }
    }

    // 리시버
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    Log.e(TAG, "changed wifi p2p state - " + state);
                    if (mConnectListener != null) {
                        mConnectListener.wifiState(WifiDirectHelper.this, state);
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                    // Peers are only fetched while a target is set and no link is up.
                    if (mTargetDeviceSSID != null && !mIsConnected) {
                        Log.e(TAG, "peers changed");
                        checkPermission();
                        mP2pManager.requestPeers(mChannel, WifiDirectHelper.this);
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    // 연결이 끊어졌다가 다시 재연결 - 5초후에 확인
                    // 이전에 이미 연결된 상태면
                    mMainHandler.removeMessages(MSG_RECONNECTING_WIFI_P2P);

                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    Log.e(TAG, "wifi p2p connection changed - " + networkInfo.isConnectedOrConnecting() + " / " + mIsConnected + " / " + mIsReconnecting);
                    // A drop starts reconnect checks only if a link was up or a check chain was
                    // already running, and only while Wi-Fi itself is on.
                    if (!networkInfo.isConnectedOrConnecting()) {
                        if ((mIsConnected || mIsReconnecting) && mWifiManager.isWifiEnabled()) {
                            disconnect();
                            // Set after disconnect, because disconnect clears it.
                            mIsReconnecting = true;
                            mMainHandler.sendMessageDelayed(makeReconnectMsg(mMaxtryCnt), RECONNECT_MAX_DELAY);
                        }
                    } else {
                        mIsConnected = networkInfo.isConnectedOrConnecting();
                        if (mIsConnected) {
                            // A restored link ends reconnecting; getGroupInfo then confirms the
                            // group is the target and reports its IP.
                            mIsReconnecting = false;
                            getGroupInfo();
                        } else {
                            stopDiscovery();
                            if (mConnectListener != null) {
                                disconnect();
                                mConnectListener.disconnectedWifiP2p();
                                mTargetDevice = null;
                            }
                        }
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                    WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    Log.e(TAG, "wifi p2p this device changed - " + device.deviceName);
                    break;
                case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                    int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
                    // Any discovery state other than stopped counts as discovering.
                    mIsDiscovering = discoveryState != WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;
                    break;
            }
        }
    };

    /**
     * On Android 13 and later, a missing NEARBY_WIFI_DEVICES permission throws before any P2P
     * request is sent; older versions skip the check.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permCheckResult = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.NEARBY_WIFI_DEVICES);

            if (permCheckResult != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Need near by devices permission");
            }
        }
    }

    /**
     * Builds a reconnect check message whose arg1 is the number of checks left.
     */
    private Message makeReconnectMsg(int cnt) {
        Message msg = new Message();
        msg.what = MSG_RECONNECTING_WIFI_P2P;
        msg.arg1 = cnt;
        return msg;
    }
}
