/*
 * Manages a Wi-Fi Direct link through a singleton that owns a WifiDirectHelper and receives its
 * callbacks. When the helper reports a connection, the group owner's address becomes the host for
 * a static Retrofit client on port 8080. The same host also serves the thumbnail and download
 * URLs, and RTSP on port 8554. Connection progress is stored in mCurrentStep and passed to one
 * ConnectStateListener. The static URL helpers and getRestApiClient depend on an earlier
 * connectedWifiP2p call to set the host.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.wifi;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.concurrent.TimeUnit;

import kr.co.quareza.pbe_device_sdk.manager.network.wifi.helper.WifiDirectHelper;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WIFIManager implements WifiDirectHelper.Listener {

    @SuppressWarnings("unused")
    public interface ConnectStateListener {
        enum STATE {
            NONE,
            FINDING,
            CONNECTING,
            CONNECTED,
            DISCONNECTED,
            RECONNECTING
        }
        enum ALERT {
            ALERT_GPS_ENABLED,
            ALERT_GPS_DISABLED,
            ALERT_WIFI_OFF,
            ALERT_WIFI_ON
        }
        void onWifiP2pConnectState(STATE state);
        void onWifiP2pAlert(ALERT state);
    }

    private static final String TAG = "kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager";

    /**
     * Created by the first getInstance call; only the first Context given is used, and later calls
     * return the same instance.
     */
    private static WIFIManager mInstance;
    private final WifiDirectHelper mWifiDirectHelper;

    /**
     * Static client and host values, shared by all callers and set by connectedWifiP2p.
     */
    private static Retrofit RETROFIT;
    private static String BASE_URL;
    private static String IP;

    /**
     * A flag set by callers; nothing in this class reads it apart from the getter.
     */
    private boolean mIsDownloadingMediaFile;
    private ConnectStateListener mConnectStateListener;
    private ConnectStateListener.STATE mCurrentStep = ConnectStateListener.STATE.NONE;

    private WIFIManager(Context context) {
        mWifiDirectHelper = new WifiDirectHelper(context, this);
    }

    public static WIFIManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WIFIManager(context);
        }
        return mInstance;
    }

    /**
     * Reports the current state at once, so a listener registered late still learns whether the
     * link is up.
     */
    public void setConnectStateListener(ConnectStateListener connectStateListener) {
        mConnectStateListener = connectStateListener;
        changeConnectState(mCurrentStep);
    }

    public WifiDirectHelper getWifiDirectHelper() {
        return mWifiDirectHelper;
    }

    public void setDownloadingMediaFile(boolean downloading) {
        mIsDownloadingMediaFile = downloading;
    }

    public boolean isDownloadingMediaFile() {
        return mIsDownloadingMediaFile;
    }

    public boolean enabledWifi() {
        return getWifiDirectHelper().isEnabled();
    }

    public boolean isConnected() {
        // True only from connectedWifiP2p until the next reconnecting or disconnect callback
        // changes the state.
        return mCurrentStep == ConnectStateListener.STATE.CONNECTED;
    }

    /**
     * Builds the client lazily from BASE_URL, and throws if no connection has set the host yet.
     */
    public static Retrofit getRestApiClient() throws Exception {
        if (RETROFIT == null) {
            if (BASE_URL == null)
                throw new Exception("base url is empty");
            makeRestApiClient(BASE_URL);
        }

        return RETROFIT;
    }

    private static void makeRestApiClient(String baseUrl) {
        // Connect, read and write each time out after 30 seconds.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        RETROFIT = new Retrofit.Builder().baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private void changeConnectState(ConnectStateListener.STATE state) {
        mCurrentStep = state;
        if (mConnectStateListener != null) {
            mConnectStateListener.onWifiP2pConnectState(state);
        }
    }

    /**
     * Before any connection BASE_URL is null, so Java string concatenation makes this URL start
     * with the text null.
     */
    public static String getThumbnailUrl(long mediaFileId) {
        return BASE_URL + "/media/thumbnail/" + mediaFileId;
    }

    public static String getRTSPUrl(String RTSPMode) {
        // The RTSP stream uses port 8554 on the group owner, and RTSPMode becomes the path.
        return "rtsp://" + IP + ":8554/" + RTSPMode;
    }

    public static String getDownloadUrl(long mediaFileId) {
        return BASE_URL + "/media/download/" + mediaFileId;
    }

    public void connect(String deviceName, int maxRetry) {
        // init runs before every search; maxRetry is passed on to the helper.
        getWifiDirectHelper().init();
        getWifiDirectHelper().findAndConnect(deviceName, maxRetry);
    }

    public void disconnect() {
        getWifiDirectHelper().disconnect();
    }

    public void destroy() {
        getWifiDirectHelper().destroy();
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanFinished() {
    }

    @Override
    public void wifiState(WifiDirectHelper whd, int state) {
        if (mConnectStateListener != null) {
            // Only WIFI_P2P_STATE_ENABLED maps to ALERT_WIFI_ON; any other state reports
            // ALERT_WIFI_OFF.
            mConnectStateListener.onWifiP2pAlert(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED ? ConnectStateListener.ALERT.ALERT_WIFI_ON : ConnectStateListener.ALERT.ALERT_WIFI_OFF);
        }
    }

    @Override
    public void connectedWifiP2p(String ssid, String groupOwnerAddress) {
        IP = groupOwnerAddress;
        BASE_URL = "http://" + groupOwnerAddress + ":8080";
        // The client is rebuilt on every connection, replacing the old one, so it always targets
        // the current group owner address.
        makeRestApiClient(BASE_URL);
        changeConnectState(ConnectStateListener.STATE.CONNECTED);
    }

    @Override
    public void reconnecting(String deviceName) {
        changeConnectState(ConnectStateListener.STATE.RECONNECTING);
    }

    @Override
    public void disconnectedWifiP2p() {
        changeConnectState(ConnectStateListener.STATE.DISCONNECTED);
    }
}
