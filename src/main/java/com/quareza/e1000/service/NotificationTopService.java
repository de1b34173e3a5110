/*
 * Foreground service that keeps a device status notification up to date and relays events from the
 * paired Bluetooth device while the app runs. It enables BLE auto-connect, listens for connection
 * changes and device messages, and polls the device battery every minute. It rebuilds the top
 * notification whenever connection, recording or photo state changes, as long as the
 * enabled_notify preference holds. Intents from notification actions trigger photo capture, record
 * toggling, location tracking or closing. Device events go to the UI as local broadcasts, and
 * location fixes are sent to the device when GPS sharing is enabled.
 */
package com.quareza.e1000.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quareza.e1000.GlobalApplication;
import com.quareza.e1000.R;
import com.quareza.e1000.helper.LocationHelper;
import com.quareza.e1000.manager.NotifyManager;
import com.quareza.e1000.manager.StoredDataManager;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.ConstantHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTopService extends Service implements BLEManagerController.ConnectStateListener {
    private final String TAG = "NotificationTopService";
    private BLEManager mBLEManager;
    private NotifyManager mNotifyManager;
    /**
     * Time of the last accepted record toggle or update_record start. ACTION_RECORD is refused
     * until 3000 ms after it.
     */
    private long mRecordStartTime;
    private static final int MSG_CHECK_BATTERY_STORAGE = 10;
    /**
     * Battery poll loop on the main thread. Each run removes any queued poll and schedules the
     * next one 60 seconds later, whether or not the device is connected, so at most one poll stays
     * pending until onDestroy removes it.
     */
    private final Handler mPollingHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHECK_BATTERY_STORAGE: {
                    mPollingHandler.removeMessages(MSG_CHECK_BATTERY_STORAGE);
                    if (mBLEManager.isConnected()) {
                        mBLEManager.commandGetBatteryStatus(new BLEManagerCommander.CommandCallback() {
                            @Override
                            public void completedCommandResponse(boolean isSuccess, JSONObject response, BluetoothDevice device) throws JSONException {
                                // The notification is rebuilt only on a successful reply, and only
                                // when notifications are enabled.
                                if (isSuccess && enabledNotify()) {
                                    DeviceManager dm = mBLEManager.getDeviceManager();
                                    startForeground(NotifyManager.NOTIFICATION_TOP_ID, mNotifyManager.notificationTop(NotificationTopService.this, mBLEManager.isConnected(), dm.getDeviceStatus(), dm.isRecording(), enableTakePhoto));
                                }
                            }
                        });
                    }
                    mPollingHandler.sendEmptyMessageDelayed(MSG_CHECK_BATTERY_STORAGE, 60000);
                    break;
                }
            }
        }
    };

    private LocationHelper mLocationHelper;

    public static final String ACTION_TAKE_PHOTO = "action_take_photo";
    public static final String ACTION_RECORD = "action_record";
    public static final String ACTION_CLOSE = "action_close";

    /**
     * Photo button state passed to the notification and broadcast to the UI. 100 allows a capture;
     * 200 blocks it for MAX_TAKE_PHOTO_DELAY after each capture reply.
     */
    private static final int ENABLE_TAKE_PHOTO = 100;
    private static final int DISABLE_TAKE_PHOTO = 200;
    private static final int MAX_TAKE_PHOTO_DELAY = 2000; //----- millisecond;
    private int enableTakePhoto = ENABLE_TAKE_PHOTO;

    public static final String ACTION_LOCATION_TRACKING = "action_location_tracking";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any notification is built, so resources read through this service use a
        // fixed font scale.
        adjustFontScale(getResources().getConfiguration());
        mLocationHelper = new LocationHelper(this, null);
        mNotifyManager = NotifyManager.getInstance().init(getApplicationContext());
        mBLEManager = BLEManager.getInstance(getApplicationContext());
        // The listener registered here is removed in onDestroy. The poll loop does not start here;
        // it starts on a start command with notifications enabled, or on connection.
        mBLEManager.setAutoConnect(true);
        mBLEManager.addConnectStateListener(this);
        if (enabledNotify()) {
            startForeground(NotifyManager.NOTIFICATION_TOP_ID, mNotifyManager.notificationTop(this, mBLEManager.isConnected(), mBLEManager.getDeviceManager().getDeviceStatus(), mBLEManager.getDeviceManager().isRecording(), enableTakePhoto));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering and clearing the poll stop the BLE manager and the handler from calling
        // back into the destroyed service.
        mBLEManager.removeConnectStateListener(this);
        mPollingHandler.removeMessages(MSG_CHECK_BATTERY_STORAGE);
        stopTracking();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // update_photo lets a caller set the photo state; when it is absent, the current state
            // is kept.
            enableTakePhoto = intent.getIntExtra("update_photo", enableTakePhoto);
            if (enabledNotify()) {
                // Restarting the timer here keeps a single pending poll and pushes the next check
                // a full minute out.
                mPollingHandler.removeMessages(MSG_CHECK_BATTERY_STORAGE);
                mPollingHandler.sendEmptyMessageDelayed(MSG_CHECK_BATTERY_STORAGE, 60000);

                DeviceManager dm = mBLEManager.getDeviceManager();
                startForeground(NotifyManager.NOTIFICATION_TOP_ID, mNotifyManager.notificationTop(NotificationTopService.this, mBLEManager.isConnected(), dm.getDeviceStatus(), dm.isRecording(), enableTakePhoto));
            } else {
                stopForeground(true);
            }

            // update_record resets the debounce clock, so a record toggle within 3000 ms of it is
            // refused.
            if (intent.getBooleanExtra("update_record", false)) {
                mRecordStartTime = System.currentTimeMillis();
            }

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_LOCATION_TRACKING: {
                        startTracking();
                        break;
                    }
                    case ACTION_TAKE_PHOTO: {
                        if (mBLEManager.isConnected()) {
                            startTracking();

                            // Values up to ENABLE_TAKE_PHOTO pass; the disabled value 200 shows a
                            // toast instead.
                            if (enableTakePhoto <= ENABLE_TAKE_PHOTO) {
                                mBLEManager.commandTakeAPhoto(new BLEManagerCommander.CommandCallback() {
                                    @Override
                                    public void completedCommandResponse(boolean isSuccess, JSONObject response, BluetoothDevice device) throws JSONException {
                                        stopTracking();
                                        // Whether or not the reply succeeded, capture is blocked
                                        // for 2000 ms and then re-enabled. Each change refreshes
                                        // the notification and broadcasts action_photo.
                                        setTakePhotoState(DISABLE_TAKE_PHOTO);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setTakePhotoState(ENABLE_TAKE_PHOTO);
                                            }
                                        }, MAX_TAKE_PHOTO_DELAY);
                                    }
                                });
                            } else {
                                Toast.makeText(NotificationTopService.this, R.string.alert_record_safe, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                    case ACTION_RECORD: {
                        if (mBLEManager.isConnected()) {
                            // Debounce example: with the last toggle at t=10000 ms, a press at
                            // 12500 ms (2500 ms later) shows the toast, while a press at 13000 ms
                            // is sent.
                            if (System.currentTimeMillis() - mRecordStartTime >= 3000) {
                                mRecordStartTime = System.currentTimeMillis();

                                // The requested state is the inverse of the cached one. The cache
                                // is updated only after the device confirms, using the value
                                // captured here.
                                boolean record = !mBLEManager.getDeviceManager().isRecording();
                                mBLEManager.commandSetRecordState(record, new BLEManagerCommander.CommandCallback() {
                                    @Override
                                    public void completedCommandResponse(boolean isSuccess, JSONObject response, BluetoothDevice device) throws JSONException {
                                        if (isSuccess) {
                                            startTracking();
                                            mBLEManager.getDeviceManager().setRecordStatus(record);
                                            if (enabledNotify()) {
                                                startForeground(NotifyManager.NOTIFICATION_TOP_ID, mNotifyManager.notificationTop(NotificationTopService.this, mBLEManager.isConnected(), mBLEManager.getDeviceManager().getDeviceStatus(), mBLEManager.getDeviceManager().isRecording(), enableTakePhoto));
                                            }
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(NotificationTopService.this, R.string.alert_record_safe, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                    case ACTION_CLOSE: {
                        // Storing enabled_notify as false makes every later refresh path skip the
                        // notification until the preference is set again.
                        stopForeground(true);
                        StoredDataManager.getInstance().setData(this, "enabled_notify", false);

                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("close_notification"));

                        // With no current activity, the device link is dropped and the service
                        // stops. With one open, the service keeps running without a notification.
                        if (GlobalApplication.getGlobalApplicationContext().getCurrentActivity() == null) {
                            if (mBLEManager.isConnected()) {
                                mBLEManager.disconnect();
                            }
                            stopSelf();
                        }
                        break;
                    }
                }
            }
        }
        // Returns the base Service restart mode rather than choosing one here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Applies a photo state to the notification, if notifications are enabled. It always tells the
     * UI through an action_photo broadcast with the take_photo extra.
     */
    private void setTakePhotoState(int state) {
        enableTakePhoto = state;
        if (enabledNotify()) {
            DeviceManager dm = mBLEManager.getDeviceManager();
            startForeground(NotifyManager.NOTIFICATION_TOP_ID, mNotifyManager.notificationTop(NotificationTopService.this, mBLEManager.isConnected(), dm.getDeviceStatus(), dm.isRecording(), enableTakePhoto));
        }

        Intent intent = new Intent("action_photo");
        intent.putExtra("take_photo", enableTakePhoto);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBLEConnectState(BluetoothDevice device, String macAddress, int deviceType, STATE connectState) {
        // A new connection restarts the battery poll and location tracking. The notification is
        // refreshed for every state change, not only on connection.
        if (connectState == STATE.CONNECTED) {
            mPollingHandler.removeMessages(MSG_CHECK_BATTERY_STORAGE);
            mPollingHandler.sendEmptyMessageDelayed(MSG_CHECK_BATTERY_STORAGE, 60000);
            startTracking();
        }

        if (enabledNotify()) {
            DeviceManager dm = mBLEManager.getDeviceManager();
            startForeground(NotifyManager.NOTIFICATION_TOP_ID, mNotifyManager.notificationTop(NotificationTopService.this, mBLEManager.isConnected(), dm.getDeviceStatus(), dm.isRecording(), enableTakePhoto));
        }
    }

    @Override
    public void onBLEAlert(ALERT alert) {

    }

    @Override
    public void receivedMessage(BluetoothDevice device, ConstantHelper.CommandCode commandCode, JSONObject message) throws JSONException {
        // The device itself changed record state. The cached status is updated first, so the
        // notification or broadcast reflects it.
        if (commandCode == ConstantHelper.CommandCode.RECORD_STATE) {
            boolean isRecording = message.getBoolean("activate");
            mBLEManager.getDeviceManager().setRecordStatus(isRecording);

            startTracking();

            // Without a current activity the notification is refreshed. With one, only the
            // action_recording broadcast is sent and the notification is left as it is.
            if (GlobalApplication.getGlobalApplicationContext().getCurrentActivity() == null) {
                if (enabledNotify()) {
                    DeviceManager dm = mBLEManager.getDeviceManager();
                    startForeground(NotifyManager.NOTIFICATION_TOP_ID, mNotifyManager.notificationTop(NotificationTopService.this, mBLEManager.isConnected(), dm.getDeviceStatus(), dm.isRecording(), enableTakePhoto));
                }
            } else {
                Intent intent = new Intent("action_recording");
                intent.putExtra("isRecording", isRecording);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else if (commandCode == ConstantHelper.CommandCode.SDCARD_MOUNT) {
            boolean isMounted = message.getBoolean("mounted");
            Intent intent = new Intent("action_storage_event");
            intent.putExtra("mounted", isMounted);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else if (commandCode == ConstantHelper.CommandCode.WIFI_STATUS) {
            // ssid is forwarded only when present. from carries whatever the application recorded
            // as the origin of the Wi-Fi change request.
            Intent intent = new Intent("changed_wifi_p2p_status");
            intent.putExtra("enabled", message.getBoolean("enabled"));
            if (message.has("ssid")) {
                intent.putExtra("ssid", message.getString("ssid"));
            }

            intent.putExtra("from", GlobalApplication.getGlobalApplicationContext().getRequestWifiChangedFrom());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        } else if (commandCode == ConstantHelper.CommandCode.SOS){
            // SOS and group state events are only logged.
            Log.e(TAG, "received sos");

        } else if(commandCode == ConstantHelper.CommandCode.GROUP_STATE_CHANGED){
            Log.e(TAG, "received group state changed - " + message);
        }
    }

    /**
     * When enabled_gps is set, starts forced location tracking at the stored gps_interval (default
     * 30000 ms); otherwise stops tracking. Callers can therefore invoke it on any event to apply
     * the current preference.
     */
    private void startTracking() {
        boolean enabledGPS = (boolean) StoredDataManager.getInstance().getData(this, "enabled_gps", false);
        if(enabledGPS){
            mLocationHelper.trackingLocationAsForce((int) StoredDataManager.getInstance().getData(this, "gps_interval", 30 * 1000), new LocationHelper.LocationChangeListener() {
                @Override
                public void changedLocation(Location location) {
                    // Fixes are sent to the device only while it is connected; null fixes are
                    // ignored.
                    if(location != null){
                        if(mBLEManager.isConnected()) {
                            Log.e(TAG, "changed location - " + location.getLatitude() + ", " + location.getLongitude());
                            mBLEManager.commandSetGPSData(location.getLatitude(), location.getLongitude(), null);
                        }
                    }
                }
            });
        } else {
            stopTracking();
        }
    }

    private void stopTracking(){
        mLocationHelper.stopTracking();
    }

    /**
     * Defaults to true, so the notification shows until ACTION_CLOSE stores false.
     */
    private boolean enabledNotify() {
        return (boolean) StoredDataManager.getInstance().getData(this, "enabled_notify", true);
    }

    /**
     * Forces a font scale of 1.0 and sets scaledDensity equal to density, so sp sizes resolve like
     * dp. Example: density 2.0 gives scaledDensity 2.0, whatever the system font setting.
     */
    private void adjustFontScale(Configuration configuration) {
        configuration.fontScale = (float) 1.0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
}
