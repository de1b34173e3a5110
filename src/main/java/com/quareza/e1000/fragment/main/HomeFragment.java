/*
 * Home screen for a connected BLE camera device. It shows the device's name, battery and remaining
 * storage, and lets the user take a photo, toggle recording, open a preview, rename the device or
 * send an emergency SMS. Each button sends a command through getBLEManager(), and the command's
 * callback updates the views and, when the stored "enabled_notify" flag is true, pushes the same
 * state to NotificationTopService. One receiver is registered with both the local broadcast
 * manager and the context, so recording, photo and storage events raised elsewhere, and screen-on,
 * keep the screen in step with the device. The fields mIsRecording and mStartedRecordingTime are
 * shared between the click handler, the command callbacks and that receiver.
 */
package com.quareza.e1000.fragment.main;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.PreviewActivity;
import com.quareza.e1000.activity.setting.SetDeviceStorageActivity;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.EmergencyCallTable;
import com.quareza.e1000.dialog.BaseDialogFragment;
import com.quareza.e1000.dialog.ChangeDeviceNameDialog;
import com.quareza.e1000.dialog.ProgressLoadingDialog;
import com.quareza.e1000.dialog.UnionAlertDialog;
import com.quareza.e1000.helper.LocationHelper;
import com.quareza.e1000.helper.TimerHelper;
import com.quareza.e1000.item.EmergencyCallItem;
import com.quareza.e1000.listener.BatteryAndStorageListener;
import com.quareza.e1000.manager.StoredDataManager;
import com.quareza.e1000.service.NotificationTopService;

import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.helper.PermissionHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.DeviceManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.DeviceStatusItem;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener{
    private final static String TAG = HomeFragment.class.getSimpleName();

    /**
     * Local broadcast actions handled by mNotifiedReceiver; senders put "isRecording" or
     * "take_photo" extras on them.
     */
    public static final String ACTION_RECORDING = "action_recording";
    public static final String ACTION_TAKE_PHOTO = "action_photo";

    /**
     * Photo states are compared with <=, so any value up to ENABLE_TAKE_PHOTO counts as enabled; a
     * missing "take_photo" extra defaults to 0 and therefore also enables the button.
     */
    public static final int ENABLE_TAKE_PHOTO = 100;
    public static final int DISABLE_TAKE_PHOTO = 200;
    /**
     * Both delays are in milliseconds: record taps closer than this to the last start are
     * rejected, and the photo button is re-enabled this long after a successful shot.
     */
    public static final int MAX_RECORDING_DELAY = 1000;
    public static final int MAX_TAKE_PHOTO_DELAY = 1000;

    /**
     * The host activity, cast in onAttach, through which the host asks this fragment to refresh
     * battery and storage.
     */
    private BatteryAndStorageListener mBatteryAndStorageListener;

    private UnionAlertDialog mChangeDeviceNameAlertDialog;
    private ChangeDeviceNameDialog mChangeDeviceNameDialog;
    private RelativeLayout mHomeContainer;
    private PermissionHelper mPermissionHelper;
    private EmergencyCallTable mEmergencyCallTable;
    private TextView mDeviceNameTv;
    private TextView mBatteryValueTv;
    private TextView mStorageValueTv;
    private TextView mStorageTypeTv;
    private Button mPhotoBtn;
    private Button mRecordBtn;
    private LocationHelper mLocationHelper;
    private LinearLayout mRecordingNotify;
    private TimerHelper mTimerHelper;
    private long mNotifiedRecordTime;
    /**
     * Percentage of storage left on the medium last shown, set by updatedDeviceStatus.
     */
    private int mCurrentStorageLevel;
    /**
     * Current photo button state; starts enabled and is changed only through setTakePhotoState.
     */
    private int enableTakePhoto = ENABLE_TAKE_PHOTO;

    /**
     * Record state that was requested by the last record tap, or learned from the device after
     * screen-on; the command callback reads it after the command completes, so it must stay a
     * field.
     */
    private boolean mIsRecording;
    /**
     * Time the last recording change was accepted. It starts at 0, so the first tap always passes
     * the MAX_RECORDING_DELAY check.
     */
    private long mStartedRecordingTime;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement BatteryAndStorageListener, or this cast throws
        // ClassCastException.
        mBatteryAndStorageListener = (BatteryAndStorageListener)context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionHelper = PermissionHelper.getInstance();
        mEmergencyCallTable = NormalDB.getInstance(getContext()).getEmergencyCallTable();
        mChangeDeviceNameAlertDialog = new UnionAlertDialog();
        // Confirmation step of a rename: button index 1 is the confirm choice, and any button
        // closes this alert.
        mChangeDeviceNameAlertDialog.setListener(new BaseDialogFragment.DialogBtnClickListener() {
            @Override
            public void clicked(int clickedBtnIndex) {
                if (clickedBtnIndex == 1) {
                    String newName = mChangeDeviceNameDialog.getDeviceName();
                    // Same three-character minimum as the name dialog applies. A successful rename
                    // is followed by a device reboot.
                    if (newName.length() > 2) {
                        getBLEManager().commandSetDeviceName(newName, new BLEManagerCommander.CommandCallback() {
                            @Override
                            public void completedCommandResponse(boolean isSuccess, JSONObject resultObject, BluetoothDevice deviceItem) throws JSONException {
                                if (isSuccess) {
                                    getBLEManager().requestReboot();
                                    // The rebooting dialog stays up until onBLEConnectState
                                    // reports a state other than CONNECTED, which dismisses it.
                                    ProgressLoadingDialog.load().show(getChildFragmentManager(), getString(R.string.rebooting));
                                }
                            }
                        });
                        mChangeDeviceNameDialog.dismissAllowingStateLoss();
                    }
                }
                mChangeDeviceNameAlertDialog.dismissAllowingStateLoss();
            }
        });
        mChangeDeviceNameDialog = new ChangeDeviceNameDialog();
        mChangeDeviceNameDialog.setListener(new BaseDialogFragment.DialogBtnClickListener() {
            @Override
            public void clicked(int clickedBtnIndex) {
                if (clickedBtnIndex == 1) {
                    String newName = mChangeDeviceNameDialog.getDeviceName();
                    // A name of two characters or fewer, such as "ab", only shows a snackbar and
                    // leaves the dialog open; a longer one goes on to the confirmation alert.
                    if (newName.length() > 2) {
                        mChangeDeviceNameAlertDialog.showWithMessage(getChildFragmentManager(), getString(R.string.device_name_change_alert_msg));
                    }
                    else {
                        Snackbar.make(mChangeDeviceNameDialog.getRootView(),R.string.device_name_short_alert_msg, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_RECORDING);
        intentFilter.addAction(ACTION_TAKE_PHOTO);
        intentFilter.addAction(SetDeviceStorageActivity.ACTION_STORAGE_EVENT);
        // The app's own actions come through the local broadcast manager; the system's screen-on
        // broadcast only reaches a receiver registered on the context.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mNotifiedReceiver, intentFilter);
        // Both registrations use the same receiver object, and onDestroy removes both.
        getContext().registerReceiver(mNotifiedReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        // Created with an empty listener, so location state changes are ignored here.
        mLocationHelper = new LocationHelper(getContext(), new LocationHelper.LocationApplyListener() {
            @Override
            public void locationState(int state) {
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHomeContainer = view.findViewById(R.id.home_container);
        LinearLayout emergencyButton = view.findViewById(R.id.emergency_btn);
        emergencyButton.setOnClickListener(this);
        mDeviceNameTv = view.findViewById(R.id.device_name);
        mBatteryValueTv = view.findViewById(R.id.battery_value);
        mStorageValueTv = view.findViewById(R.id.storage_value);
        mStorageTypeTv = view.findViewById(R.id.storage_type);
        ImageView changeNameBtn = view.findViewById(R.id.change_name_btn);
        changeNameBtn.setOnClickListener(this);
        TextView previewImgBtn = view.findViewById(R.id.preview_btn);
        previewImgBtn.setOnClickListener(this);

        mPhotoBtn = view.findViewById(R.id.photo_btn);
        mRecordBtn = view.findViewById(R.id.record_btn);
        mPhotoBtn.setOnClickListener(this);
        mRecordBtn.setOnClickListener(this);
        mRecordingNotify = view.findViewById(R.id.recording_notify);
        // Blinks the recording indicator on the main looper: an even timeMillis shows it and an
        // odd one hides it, so 4 shows and 5 hides.
        mTimerHelper = new TimerHelper(Looper.getMainLooper(), new TimerHelper.Listener() {
            @Override
            public void updateTime(long timeMillis, String formattedTime) {
                mRecordingNotify.setVisibility(timeMillis % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        LinearLayout remoteContainer = view.findViewById(R.id.remote_container);
        // Runs after layout, when getTop() is valid, and sizes the background gradient to reach
        // the top of the remote controls plus their top margin; a top of 600 px and a margin of 40
        // px give a height of 640 px.
        remoteContainer.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout bgGradient = view.findViewById(R.id.bg_gradient);
                ViewGroup.LayoutParams layoutParams = bgGradient.getLayoutParams();
                layoutParams.height = remoteContainer.getTop() + ((RelativeLayout.LayoutParams)remoteContainer.getLayoutParams()).topMargin;
                bgGradient.requestLayout();
            }
        });
        // The host calls takeBatteryAndStorageLevel, which asks the device for its status and then
        // redraws battery and storage.
        mBatteryAndStorageListener.setBatteryAndStorageListener(new BatteryAndStorageListener.BatteryAndStorageCheckerListener() {
            @Override
            public void takeBatteryAndStorageLevel() {
                getBLEManager().commandGetDeviceStatus(new BLEManagerCommander.CommandCallback() {
                    @Override
                    public void completedCommandResponse(boolean isSuccess, JSONObject resultObject, BluetoothDevice deviceItem) throws JSONException {
                        if (isSuccess) {
                            DeviceStatusItem deviceStatusItem = getBLEManager().getDeviceManager().getDeviceStatus();
                            updatedDeviceStatus(deviceStatusItem);
                            // Starts the notification service only when the user has turned
                            // notifications on.
                            boolean enabledNotify = (boolean) StoredDataManager.getInstance().getData(getContext(), "enabled_notify", false);
                            if (enabledNotify) {
                                if (getContext() != null) {
                                    getContext().startService(new Intent(getContext(), NotificationTopService.class));
                                }
                            }
                            if (mBatteryValueTv != null) {
                                mBatteryValueTv.setText(String.valueOf(deviceStatusItem.mBatteryLevel));
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // mTimerHelper is created in onViewCreated, so this relies on the view having been
        // created.
        mTimerHelper.destroy();
        // The notification service is kept running only while notifications are enabled.
        boolean enabledNotify = (boolean)StoredDataManager.getInstance().getData(getContext(), "enabled_notify", false);
        if (!enabledNotify) {
            getContext().stopService(new Intent(getContext(), NotificationTopService.class));
        }

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNotifiedReceiver);
            getContext().unregisterReceiver(mNotifiedReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBLEConnectState(BluetoothDevice connectedDevice, String macAddress, int deviceType, BLEManagerController.ConnectStateListener.STATE state) {
        super.onBLEConnectState(connectedDevice, macAddress, deviceType, state);
        // On connect, the MAC address is shown in the name view and the status, record button and
        // blink timer are restored from the device's cached state.
        if (state == BLEManagerController.ConnectStateListener.STATE.CONNECTED) {
            DeviceManager deviceManager = getBLEManager().getDeviceManager();
            DeviceStatusItem deviceStatusItem = deviceManager.getDeviceStatus();
            mDeviceNameTv.setText(macAddress);
            updatedDeviceStatus(deviceStatusItem);
            mRecordBtn.setBackgroundResource(deviceManager.isRecording() ? R.drawable.btn_recording : R.drawable.btn_record);
            if (deviceManager.isRecording()) {
                mTimerHelper.start();
            }
        }
        else {
            // On any other state the rebooting dialog is dismissed and the recording indicator is
            // stopped and hidden.
            ProgressLoadingDialog.load().dismissAllowingStateLoss();
            mTimerHelper.stop();
            mRecordingNotify.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int btnId = v.getId();
        if (btnId == R.id.emergency_btn) {
            sendEmergencySMS();
        }
        else if (btnId == R.id.change_name_btn) {
            mChangeDeviceNameDialog.show(getChildFragmentManager());
        }
        else if (btnId == R.id.preview_btn) {
            // Preview can only be opened while the device is not recording.
            if (!getBLEManager().getDeviceManager().isRecording())
                startActivity(new Intent(getContext(), PreviewActivity.class));
            else
                Snackbar.make(mHomeContainer, R.string.preview_start_alert, Snackbar.LENGTH_SHORT).show();
        }
        else if (btnId == R.id.photo_btn) {
            // A photo command is sent only while the button is in the enabled range; otherwise a
            // snackbar is shown.
            if (enableTakePhoto <= ENABLE_TAKE_PHOTO) {
                getBLEManager().commandTakeAPhoto(new BLEManagerCommander.CommandCallback() {
                    @Override
                    public void completedCommandResponse(boolean isSuccess, JSONObject resultObject, BluetoothDevice deviceItem) throws JSONException {
                        if (isSuccess) {
                            // After a successful shot the button is disabled and re-enabled
                            // MAX_TAKE_PHOTO_DELAY later by a Handler bound to the current
                            // thread's looper.
                            setTakePhotoState(DISABLE_TAKE_PHOTO);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setTakePhotoState(ENABLE_TAKE_PHOTO);
                                }
                            }, MAX_TAKE_PHOTO_DELAY);
                        }
                        else {
                            // A failure carries a nested "result" object; a toast is shown only
                            // when it holds an "error_code".
                            resultObject = resultObject.getJSONObject("result");
                            if (resultObject.has("error_code")) {
                                Toast.makeText(getContext(), kr.co.quareza.pbe_device_sdk.manager.Error.getErrorMessage(resultObject.getInt("error_code")), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
            else {
                Snackbar.make(mHomeContainer, R.string.alert_record_safe, Snackbar.LENGTH_SHORT).show();
            }
        }
        else if (btnId == R.id.record_btn) {
            // Rate-limits record toggles: with the last start at 5000 ms, a tap at 5800 ms (800 ms
            // later) is rejected and a tap at 6000 ms is accepted.
            if (System.currentTimeMillis() - mStartedRecordingTime >= MAX_RECORDING_DELAY) {
                mStartedRecordingTime = System.currentTimeMillis();
                // The requested state is the opposite of what the device manager reports.
                mIsRecording = !getBLEManager().getDeviceManager().isRecording();
                getBLEManager().commandSetRecordState(mIsRecording, new BLEManagerCommander.CommandCallback() {
                    @Override
                    public void completedCommandResponse(boolean isSuccess, JSONObject resultObject, BluetoothDevice deviceItem) throws JSONException {
                        if (isSuccess) {
                            // The cached device state and the UI change only after the device
                            // confirms the command.
                            getBLEManager().getDeviceManager().setRecordStatus(mIsRecording);
                            changeRecordState(mIsRecording);
                        }
                        else {
                            resultObject = resultObject.getJSONObject("result");
                            if (resultObject.has("error_code")) {
                                Toast.makeText(getContext(), kr.co.quareza.pbe_device_sdk.manager.Error.getErrorMessage(resultObject.getInt("error_code")), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
            else {
                Snackbar.make(mHomeContainer, R.string.alert_record_safe, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    private void setTakePhotoState(int state) {
        enableTakePhoto = state;
        // The button image follows the same <= ENABLE_TAKE_PHOTO rule used by the click handler.
        mPhotoBtn.setBackgroundResource(state <= ENABLE_TAKE_PHOTO ? R.drawable.btn_photo_default : R.drawable.btn_photo_clicked);
        syncNotifyTakePhotoState();
    }

    private void updatedDeviceStatus(DeviceStatusItem deviceStatus) {
        if (deviceStatus != null) {
            // Internal storage is used by default. External storage replaces it whenever its used
            // value is not -1, and the storage label then changes to match.
            int leftStorage = deviceStatus.mInternalStorage[DeviceStatusItem.STORAGE_MAX] - deviceStatus.mInternalStorage[DeviceStatusItem.STORAGE_USED];
            int maxStorage = deviceStatus.mInternalStorage[DeviceStatusItem.STORAGE_MAX];
            int storageTypeIdRes = R.string.internal;
            if (deviceStatus.mExternalStorage[DeviceStatusItem.STORAGE_USED] != -1) {
                leftStorage = deviceStatus.mExternalStorage[DeviceStatusItem.STORAGE_MAX] - deviceStatus.mExternalStorage[DeviceStatusItem.STORAGE_USED];
                maxStorage = deviceStatus.mExternalStorage[DeviceStatusItem.STORAGE_MAX];
                storageTypeIdRes = R.string.external;
            }
            // Percentage left, rounded: a maximum of 32000 with 8000 used leaves 24000, and 24000
            // / 32000 * 100 rounds to 75.
            mCurrentStorageLevel = Math.round(((float)leftStorage / (float) maxStorage) * 100);

            mStorageValueTv.setText(String.valueOf(mCurrentStorageLevel));
            // getString needs an attached context, so the label is only set while one exists.
            if (getContext() != null) {
                mStorageTypeTv.setText(getString(R.string.storage_title, getString(storageTypeIdRes)));
            }
            mBatteryValueTv.setText(String.valueOf(deviceStatus.mBatteryLevel));
        }
    }

    private void sendEmergencySMS() {
        // A null list shows a toast. An empty list still opens the SMS app, with "sms:" and no
        // recipient.
        ArrayList<EmergencyCallItem> emergencyCallList = mEmergencyCallTable.getItems();
        if (emergencyCallList != null) {
            // Builds one URI with all numbers separated by semicolons, so two contacts A and B
            // give "sms:A;B".
            StringBuilder smsUri = new StringBuilder();
            smsUri.append("sms:");
            int emergencyCallSize = emergencyCallList.size();
            if (emergencyCallSize > 0) {
                smsUri.append(emergencyCallList.get(0).mPhoneNumber);
            }
            for (int idx = 1; idx < emergencyCallSize; idx++) {
                smsUri.append(";").append(emergencyCallList.get(idx).mPhoneNumber);
            }
            Uri uri = Uri.parse(smsUri.toString());
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", getString(R.string.sos));
            startActivity(smsIntent);
        }
        else {
            Toast.makeText(getContext(), R.string.emergency_call_empty, Toast.LENGTH_SHORT).show();
        }
    }

    private void syncNotifyRecordState() {
        // Pushes a record update to the notification service only when notifications are enabled
        // and the fragment has a context.
        if (getContext() != null && enabledNotify()) {
            Intent intent = new Intent(getContext(), NotificationTopService.class);
            intent.putExtra("update_record", true);
            getContext().startForegroundService(intent);
        }
    }

    private void syncNotifyTakePhotoState() {
        if (getContext() != null && enabledNotify()) {
            Intent intent = new Intent(getContext(), NotificationTopService.class);
            // Sends the current enableTakePhoto value so the notification can mirror the button.
            intent.putExtra("update_photo", enableTakePhoto);
            getContext().startForegroundService(intent);
        }
    }

    private void changeRecordState(boolean isRecording) {
        // Keeps the record button, the notification and the blinking indicator in agreement.
        mRecordBtn.setBackgroundResource(isRecording ? R.drawable.btn_recording : R.drawable.btn_record);
        syncNotifyRecordState();
        if (isRecording) {
            mTimerHelper.start();
        }
        else {
            mTimerHelper.stop();
            // The indicator is hidden explicitly because stopping the timer would leave it in
            // whatever state the last tick set.
            mRecordingNotify.setVisibility(View.GONE);
        }
    }

    private boolean enabledNotify() {
        return (boolean)StoredDataManager.getInstance().getData(getContext(), "enabled_notify", false);
    }

    /**
     * Handles both local app actions and the system screen-on broadcast.
     */
    private final BroadcastReceiver mNotifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events that arrive while the fragment is not added are dropped, because the handling
            // below needs the fragment's BLE manager and views.
            if (!isAdded()) {
                return;
            }

            // After screen-on the record state is queried again while connected, since it may have
            // changed while the screen was off; the UI changes only if the device disagrees with
            // mIsRecording.
            if (action.equals(Intent.ACTION_SCREEN_ON) && getBLEManager().isConnected()) {
                getBLEManager().commandGetRecordState(new BLEManagerCommander.CommandCallback() {
                    @Override
                    public void completedCommandResponse(boolean isSuccess, JSONObject resultObject, BluetoothDevice deviceItem) throws JSONException {
                        if (isSuccess) {
                            boolean isRecording = getBLEManager().getDeviceManager().isRecording();
                            if (mIsRecording != isRecording) {
                                mIsRecording = isRecording;
                                changeRecordState(mIsRecording);
                            }
                        }
                    }
                });
            }
            else if (action.equals(ACTION_RECORDING)){
                // A recording change made elsewhere also restarts the MAX_RECORDING_DELAY window
                // for the record button. A missing "isRecording" extra means stopped.
                mStartedRecordingTime = System.currentTimeMillis();
                boolean isRecording = intent.getBooleanExtra("isRecording", false);
                changeRecordState(isRecording);
            }
            else if (action.equals(ACTION_TAKE_PHOTO)) {
                int photoState = intent.getIntExtra("take_photo", 0);
                setTakePhotoState(photoState);
            }
            else if (action.equals(SetDeviceStorageActivity.ACTION_STORAGE_EVENT)) {
                boolean mounted = intent.getBooleanExtra("mounted", false);
                // Asks the device for fresh status after a storage event, so the view can switch
                // between internal and external storage.
                getBLEManager().commandGetDeviceStatus(new BLEManagerCommander.CommandCallback() {
                    @Override
                    public void completedCommandResponse(boolean isSuccess, JSONObject resultObject, BluetoothDevice deviceItem) throws JSONException {
                        if (isSuccess) {
                            DeviceStatusItem deviceStatus = getBLEManager().getDeviceManager().getDeviceStatus();
                            updatedDeviceStatus(deviceStatus);
                        }
                    }
                });
            }
        }
    };
}
