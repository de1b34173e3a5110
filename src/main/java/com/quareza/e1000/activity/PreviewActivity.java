/*
 * Shows a live RTSP preview from a device reached over BLE and Wi-Fi Direct, played with libVLC
 * into a VLCVideoLayout. Once the Wi-Fi P2P link reports connected, the record settings are read
 * over BLE. readyReload then asks the device over BLE to start RTSP, and if the device answers
 * activated, the main handler builds the stream Media, plays it and polls until playback passes
 * three seconds before hiding the status overlay. When the link is not connected,
 * requestToChangeWifiP2pStatus asks the device to turn on Wi-Fi P2P and drives the enable and
 * connecting dialogs, and local broadcasts tagged with this screen's request code feed back into
 * the same flow. Leaving goes through releaseWait, which cancels pending handler work, tells the
 * device over BLE to stop RTSP and finishes the activity two seconds later.
 */
package com.quareza.e1000.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.quareza.e1000.GlobalApplication;
import com.quareza.e1000.R;
import com.quareza.e1000.dialog.WifiEnableDialog;
import com.quareza.e1000.dialog.WifiP2pConnectingDialog;

import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Acts as the VLC output callback and as the Wi-Fi P2P connection listener; the listener is
 * installed in onResume, not onCreate.
 */
public class PreviewActivity extends BaseActivity implements IVLCVout.Callback, WIFIManager.ConnectStateListener{
    private static final String TAG = "PreviewActivity";

    // requestCode
    private static final int REQUEST_CODE_PREVIEW_SETTING = 10;

    // Handler message codes
    private static final int MSG_CHECK_RTSP = 100;
    private static final int MSG_CHECK_RTSP_PLAYING = 101;
    private static final int MSG_READY_RTSP = 102;
    private static final int MSG_FPS = 1000;

    private static final int CHECK_FPS_PERIOD = 1000;

    /**
     * Codes for mRTSPCheckHandler, which has its own queue separate from mMainHandler's codes
     * above.
     */
    private static final int RTSP_CHECK_STARTED = 10;
    private static final int MSG_RTSP_RELEASED = 11;
    private static final int RTSP_RELOAD = 12;
    
    /**
     * Passed to commandSetWifiStatusAsDelay with each request asking the device to enable Wi-Fi
     * P2P.
     */
    private static final int MAX_WIFI_TIMEOUT = 900000;

    private boolean mPassWifiP2pConnectRequest;
    private boolean mPassWifiTimeoutRequest;

    private VLCVideoLayout mSurfaceView;

    private WifiEnableDialog        mWifiEnableDialog;
    private WifiP2pConnectingDialog mWifiP2pConnectingDialog;

    private LibVLC mVLC;
    private MediaPlayer mMediaPlayer;

    private LinearLayout mRTSPStateContainer;
    private TextView mStateMessageTv;

    private int mRecordWidth;
    private int mRecordHeight;
    private int mBitValue;

    private ImageView mMuteBtn;

    /**
     * Playing state captured in onPause so onResume reattaches the video views only if the stream
     * was running.
     */
    private boolean mBeforePlaying;

    // RTSP Stream name.
    private String mStreamName;

    private boolean mIsMuted = false;
    private boolean mExitingRTSP = false;
    private boolean mIsStartedRTSP;

    /**
     * Drives the playback sequence on the main looper: MSG_READY_RTSP runs readyReload,
     * MSG_CHECK_RTSP opens and plays the stream, and MSG_CHECK_RTSP_PLAYING polls until it is
     * really playing. releaseWait and onDestroy clear this queue.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if(msg.what == MSG_CHECK_RTSP){
                try {
                    // mStreamName comes from the device's reply to the RTSP start command in
                    // readyReload, so this message is only posted after that reply.
                    Media media = new Media(mVLC, Uri.parse(WIFIManager.getRTSPUrl(mStreamName)));
                    media.setHWDecoderEnabled(true, true);

                    // Per-media options repeat the instance options from onCreate: 500 ms network
                    // caching, RTSP over TCP, no clock jitter or synchro, and any codec.
                    media.addOption(":network-caching=500");
                    media.addOption(":clock-jitter=0");
                    media.addOption(":clock-synchro=0");
                    media.addOption(":codec=all");
                    media.addOption(":rtsp-tcp");

                    mMediaPlayer.setMedia(media);
                    // Drops the local Media handle once it has been handed to the player.
                    media.release();

                    mMediaPlayer.play();
                }catch (Exception ignore){}

                // Posted after the catch, so polling starts even when building or playing the
                // media threw.
                mMainHandler.sendEmptyMessageDelayed(MSG_CHECK_RTSP_PLAYING, 1000);
            }else if(msg.what == MSG_CHECK_RTSP_PLAYING){
                try{
                    // Hides the overlay only once it is visible and the player clock has passed
                    // 3000 ms; for example, a first poll at time 900 re-posts, and a poll at 3100
                    // hides it. An exception here ends the polling chain because no re-post
                    // follows.
                    if(mRTSPStateContainer.getVisibility() == View.VISIBLE && mMediaPlayer.getTime() > 3000){
                        mRTSPStateContainer.setVisibility(View.GONE);
                    }else
                        mMainHandler.sendEmptyMessageDelayed(MSG_CHECK_RTSP_PLAYING, 1000);
                }catch (Exception ignore){}
            }else if(msg.what == MSG_READY_RTSP){
                readyReload();
            }
        }

    };

    private int mReadyReloadDelay = 1000;
    private int mTotalFrames = 0;

    /**
     * No looper is given, so it binds to the thread constructing the activity, which is the main
     * thread.
     */
    private final Handler mRTSPCheckHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if(msg.what == MSG_FPS) {

                // Re-posts itself every CHECK_FPS_PERIOD ms (1000 ms) and so keeps ticking until
                // MSG_FPS is removed in releaseWait or by the connecting dialog's cancel button.
                mRTSPCheckHandler.sendEmptyMessageDelayed(MSG_FPS, CHECK_FPS_PERIOD);
            }else if(msg.what == RTSP_CHECK_STARTED){
                // Repeats readyReload and re-checks every 8000 ms for as long as mIsStartedRTSP
                // stays false.
                if(!mIsStartedRTSP) {
                    readyReload();

                    mRTSPCheckHandler.sendEmptyMessageDelayed(RTSP_CHECK_STARTED, 8000);
                }
            }else if(msg.what == MSG_RTSP_RELEASED){
                // RTSP Screen closed.
                release();
            }else if(msg.what == RTSP_RELOAD){
                // Drops queued duplicates so a burst of RTSP_RELOAD messages runs reload once.
                mRTSPCheckHandler.removeMessages(RTSP_RELOAD);
                reload();
            }
        }
    };


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBodyView(R.layout.activity_preview);

        mSurfaceView = findViewById(R.id.surface);
        mRTSPStateContainer = findViewById(R.id.rtsp_stop_view);

        mStateMessageTv = findViewById(R.id.state_message);

        // LibVLC instance options, applied to every media: hardware decoding where available,
        // frame skipping, 500 ms network caching and RTSP over TCP.
        final ArrayList<String> args = new ArrayList<>();
        args.add("--audio-time-stretch");
        args.add("-vvv");
        args.add("--no-sub-autodetect-file");
        args.add("--swscale-mode=0");
        args.add("--network-caching=500");
        args.add("--avcodec-skip-frame");
        args.add("--avcodec-hw=any");           // H/W 가속
        args.add("--no-lua");
        args.add("--rtsp-tcp");                 // RTSP TCP 전용

        mVLC = new LibVLC(this, args);

        mMediaPlayer = new MediaPlayer(mVLC);

        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        // Attaches video output to the layout with no display manager, no subtitle surface and no
        // TextureView.
        mMediaPlayer.attachViews(mSurfaceView, null, false, false);

        vlcVout.addCallback(this);

        mMuteBtn = findViewById(R.id.mute_btn);
        mMuteBtn.setOnClickListener(this);
        findViewById(R.id.setting_btn).setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);

        initDialog();

        // Local broadcasts only reach receivers in this process; all three actions are filtered by
        // the "from" extra in the receiver.
        final IntentFilter intentFilter = new IntentFilter("changed_wifi_p2p_status");
        intentFilter.addAction("change_wifi_p2p_status");
        intentFilter.addAction("unpaired_device");

        LocalBroadcastManager.getInstance(this).registerReceiver(wifiP2pChangedReceiver, intentFilter);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.back){
            // A connected link must be told to stop streaming before closing; without a link the
            // screen just finishes.
            if(getWifiManager().isConnected()){
                releaseWait(true);
            }else {
                finish();
            }
        }else if(id == R.id.mute_btn){
            // Muting toggles only while playing, switching volume between 0 and 100 and swapping
            // the icon to match.
            if (mMediaPlayer.isPlaying()) {

                mIsMuted = !mIsMuted;

                mMediaPlayer.setVolume(mIsMuted ? 0 : 100);

                mMuteBtn.setImageResource(mIsMuted ? R.drawable.ic_sound_inactive_w : R.drawable.ic_sound_active_w);
            }
        }else if(id == R.id.setting_btn){
            // Opens another app's launcher activity by explicit component; if it cannot be
            // started, the exception is swallowed and nothing happens.
            try {
                ComponentName cn=new ComponentName("linkflow.nexcon.lxrss","linkflow.nexcon.lxrss.MainActivity");
                Intent intent=new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(cn);
                startActivity(intent);
            } catch (Exception e) {
                // 앱이 설치되지 않음
            }
        }
    }

    @Override
    public void onBLEConnectState(BluetoothDevice device, final String macAddress, final int deviceType, final BLEManagerController.ConnectStateListener.STATE currentState) {
        super.onBLEConnectState(device, macAddress, deviceType, currentState);
    }

    /**
     * Wifi P2p state change listener.
     * If wifi p2p.STATE == CONNECTED -> Send BLE Command for get record settings.
     */
    @Override
    public void onWifiP2pConnectState(WIFIManager.ConnectStateListener.STATE currentState) {
        if(currentState == WIFIManager.ConnectStateListener.STATE.CONNECTED) {
            // Record settings are read into fields and RTSP setup is queued 2 s later only on
            // success.
            mWifiP2pConnectingDialog.dismissAllowingStateLoss();

            // Get record settings.
            getBLEManager().commandGetRecordSettings(new BLEManagerCommander.CommandCallback() {
                @Override
                public void completedCommandResponse(boolean result, JSONObject response, BluetoothDevice device) throws JSONException {
                    if(result){
                        mRecordWidth = getBLEManager().getDeviceManager().getRecordSettings().getWidth();
                        mRecordHeight = getBLEManager().getDeviceManager().getRecordSettings().getHeight();

                        mBitValue = getBLEManager().getDeviceManager().getRecordSettings().getBitrate();

                        // readyReload runs 2000 ms after the settings arrive; a failed settings
                        // reply leaves the preview waiting.
                        mMainHandler.sendEmptyMessageDelayed(MSG_READY_RTSP, 2000);
                    }
                }
            });
        }else{
            // Any other state, including a dropped link, asks the device again to enable Wi-Fi
            // P2P.
            requestToChangeWifiP2pStatus();
        }
    }


    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registered on every resume so this screen, not an earlier one, receives connection
        // callbacks.
        getWifiManager().setConnectStateListener(this);
        GlobalApplication.getGlobalApplicationContext().setCurrentActivity(this);

        // Views are reattached only if playback was running when the activity was paused.
        if(mBeforePlaying)
            mMediaPlayer.attachViews(mSurfaceView, null, false, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // By this point release() may already have released the player before finish; any
            // exception leaves mBeforePlaying unchanged.
            mBeforePlaying = mMediaPlayer.isPlaying();
        }catch (Exception ignore){}
    }

    @Override
    protected void onDestroy() {
        // Detach and stop are guarded for the same reason, a player already released by release().
        try {
            mMediaPlayer.detachViews();
            mMediaPlayer.stop();

        }catch (Exception ignore){}

        mMediaPlayer.release();
        mVLC.release();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiP2pChangedReceiver);
        // Drops pending playback checks and Wi-Fi retries so none touch the released player.
        mMainHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key always goes through releaseWait(true), even without a link, unlike
        // the on-screen back button.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            releaseWait(true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wifi P2p alert listener.
     * @param alert
     */
    @Override
    public void onWifiP2pAlert(WIFIManager.ConnectStateListener.ALERT alert) {
        // Only ALERT_WIFI_ON is handled: the enable dialog closes and the P2P request resumes.
        if(alert == WIFIManager.ConnectStateListener.ALERT.ALERT_WIFI_ON){
            mWifiEnableDialog.dismissAllowingStateLoss();

            // Resume here....
            requestToChangeWifiP2pStatus();
        }
    }


    private void requestToChangeWifiP2pStatus(){
        Log.e(TAG, "request to change wifi p2p status - ");

        // Asks the device over BLE to enable Wi-Fi P2P; the reply drives the next step through
        // changeWifiP2pStatus, a retry or a dialog.
        getBLEManager().commandSetWifiStatusAsDelay(true, MAX_WIFI_TIMEOUT, new BLEManagerCommander.CommandCallback() {
            @Override
            public void completedCommandResponse(boolean result, JSONObject response, BluetoothDevice device) throws JSONException {
                Log.e(TAG, "request to change wifi p2p status - " + response);

                if (result && response.has("result")) {
                    // Marks this screen as the requester so the receiver accepts later broadcasts
                    // whose "from" extra equals REQUEST_CODE_PREVIEW_SETTING (10).
                    GlobalApplication.getGlobalApplicationContext().setRequestWifiChangedFrom(REQUEST_CODE_PREVIEW_SETTING);

                    final JSONObject json = response.getJSONObject("result");
                    final boolean enabled = json.getBoolean("enabled");

                    if(enabled){
                        // With an SSID, it connects at once; without one, it asks again after 2000
                        // ms. The retry goes through mMainHandler, so releaseWait and onDestroy
                        // cancel it.
                        if(json.has("ssid")){
                            final String ssid = json.getString("ssid");
                            changeWifiP2pStatus(PreviewActivity.this, enabled, ssid);
                        }else{
                            // Wait 2 sec for enabled Wifi p2p.
                            mMainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestToChangeWifiP2pStatus();
                                }
                            }, 2000);

                        }
                    }else{
                        // If the device reports disabled, the enable dialog shows when local Wi-Fi
                        // Direct is off; otherwise the connecting dialog shows, once, while it is
                        // not already added.
                        if(!getWifiManager().getWifiDirectHelper().isEnabled())
                            mWifiEnableDialog.show(getSupportFragmentManager());
                        else{
                            if(!mWifiP2pConnectingDialog.isAdded())
                                mWifiP2pConnectingDialog.doShow(getSupportFragmentManager());
                        }
                    }
                }
            }
        });
    }

    private final BroadcastReceiver wifiP2pChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A broadcast without the extra yields -1 and is ignored like one meant for another
            // screen.
            int from = intent.getIntExtra("from", -1);
            if(from != REQUEST_CODE_PREVIEW_SETTING)
                return;

            if (action != null) {
                switch (action) {
                    case "changed_wifi_p2p_status":
                        final boolean enabled = intent.getBooleanExtra("enabled", false);
                        final String ssid = intent.getStringExtra("ssid");

                        // A status change with no SSID cannot be connected to, so the device is
                        // asked again.
                        if (ssid != null) {
                            changeWifiP2pStatus(context, enabled, ssid);
                        } else {
                            requestToChangeWifiP2pStatus();
                        }

                        break;

                    case "change_wifi_p2p_status":
                        // An explicit change request clears both pass flags before asking the
                        // device again.
                        mPassWifiTimeoutRequest = false;
                        mPassWifiP2pConnectRequest = false;
                        requestToChangeWifiP2pStatus();
                        break;

                    case "unpaired_device":
                        // Unpairing drops the Wi-Fi link; the resulting state callback then
                        // re-requests P2P through onWifiP2pConnectState.
                        getWifiManager().disconnect();
                        break;
                }
            }
        }
    };

    /**
     * Init dialogs.
     */
    private void initDialog(){
        // Cancelling the connecting dialog abandons the preview: it drops the link, stops the
        // periodic checks and calls release directly, so no BLE stop command is sent.
        mWifiP2pConnectingDialog = new WifiP2pConnectingDialog();
        mWifiP2pConnectingDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWifiP2pConnectingDialog.dismissAllowingStateLoss();

                getWifiManager().disconnect();

                mRTSPCheckHandler.removeMessages(RTSP_CHECK_STARTED);
                mRTSPCheckHandler.removeMessages(RTSP_RELOAD);
                mRTSPCheckHandler.removeMessages(MSG_FPS);

                release();
            }
        });

        mWifiEnableDialog = new WifiEnableDialog();
        mWifiEnableDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android 10 and later, the agree button opens the system Wi-Fi panel; earlier
                // versions enable Wi-Fi through the manager. Either button closes the dialog.
                if(view.getId() == R.id.base_dialog_agree){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                    else
                        getWifiManager().enabledWifi();
                }
                mWifiEnableDialog.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Handles a device-side P2P status: if enabled, it ensures local Wi-Fi Direct is on and
     * connects to the SSID; if disabled, it tears the preview down.
     */
    public void changeWifiP2pStatus(Context context, boolean enabled, String ssid) {
        if (enabled) {

            if(!getWifiManager().getWifiDirectHelper().isEnabled())
                mWifiEnableDialog.show(getSupportFragmentManager());
            else{
                // When already connected, it does nothing; a null SSID also skips connecting.
                if(!getWifiManager().isConnected() && ssid != null) {

                    if(!mWifiP2pConnectingDialog.isAdded())
                        mWifiP2pConnectingDialog.doShow(getSupportFragmentManager());

                    getWifiManager().connect(ssid, 5);
                }
            }
        } else {
            // A disabled report shows the time-out message and closes the preview with force.
            getWifiManager().disconnect();

            Snackbar.make(getBodyView(), R.string.wifi_disconnected_time_out, Snackbar.LENGTH_LONG).show();

            releaseWait(true);
        }
    }

    /**
     * Stops the periodic checks and the pending ready-to-play and Wi-Fi retries first so none
     * re-queue work while closing. With force false, it does nothing when the overlay is already
     * visible.
     */
    private synchronized void releaseWait(boolean force){
        mExitingRTSP = true;

        // Clearing the main queue cancels MSG_READY_RTSP, MSG_CHECK_RTSP, polling and posted Wi-Fi
        // retry runnables; MSG_RTSP_RELEASED on the other handler is left alone.
        mMainHandler.removeCallbacksAndMessages(null);
        mRTSPCheckHandler.removeMessages(RTSP_CHECK_STARTED);
        mRTSPCheckHandler.removeMessages(RTSP_RELOAD);
        mRTSPCheckHandler.removeMessages(MSG_FPS);

        // For example, force true always closes; force false with the overlay already showing
        // "preview ready" only cancels the pending work above.
        if(mRTSPStateContainer.getVisibility() != View.VISIBLE || force) {
            // Close rtsp.
            mStateMessageTv.setText(R.string.close_preview);

            getBLEManager().commandSetRTSPState(false, new BLEManagerCommander.CommandCallback() {
                @Override
                public void completedCommandResponse(boolean result, JSONObject response, BluetoothDevice device) throws JSONException {
                    Log.e(TAG, "command set rtsp state - " + response);
                }
            });

            // The overlay stays up with the closing message until the activity finishes.
            mRTSPStateContainer.setVisibility(View.VISIBLE);

            // release runs 2000 ms later through mRTSPCheckHandler, whose MSG_RTSP_RELEASED is not
            // cleared by this method.
            mRTSPCheckHandler.sendEmptyMessageDelayed(MSG_RTSP_RELEASED, 2000);
        }
    }

    /**
     * Synchronized on the activity, as releaseWait is; it frees the player and finishes, and
     * onDestroy then performs the remaining cleanup.
     */
    private synchronized void release(){
        mMediaPlayer.release();
        finish();
    }

    private void reload(){

    }

    /**
     * Ready to play.
     */
    private void readyReload(){
        // Removes any queued MSG_READY_RTSP so direct calls and timed ones don't run it twice.
        mMainHandler.removeMessages(MSG_READY_RTSP);

        if(getWifiManager().isConnected()) {
            mRTSPStateContainer.setVisibility(View.VISIBLE);
            mStateMessageTv.setText(R.string.preview_ready);

            getBLEManager().commandSetRTSPState(true, new BLEManagerCommander.CommandCallback() {
                @Override
                public void completedCommandResponse(boolean result, JSONObject response, BluetoothDevice device) throws JSONException {
                    if (result) {
                        final JSONObject json = response.getJSONObject("result");
                        final boolean activate = json.getBoolean("activate");
                        // The stream name is stored even when activate is false, but playback is
                        // queued only when it is true, 1500 ms later.
                        mStreamName = json.getString("name");

                        if (activate) {
                            // activate -> play
                            mMainHandler.sendEmptyMessageDelayed(MSG_CHECK_RTSP, 1500);
                        }
                    }
                }
            });
        }else {
            // Without a link, it tries again every 2000 ms until connected or cancelled by
            // releaseWait.
            mMainHandler.sendEmptyMessageDelayed(MSG_READY_RTSP, 2000);
        }
    }
}
