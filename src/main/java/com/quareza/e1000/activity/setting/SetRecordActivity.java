/*
 * Shows a connected Bluetooth device's recording settings as a list and writes changes back to the
 * device. onCreate builds the list with placeholder values and shows a loading dialog. Once the
 * connection reports CONNECTED, the record and camera settings are read in turn and the list is
 * rebuilt from them. Switch and tab callbacks from the adapter stage a temporary value on the
 * settings object held by the device manager and send it. The row takes the new value only when
 * the device reports success. The GPS switch and interval live in local stored data instead of on
 * the device, and toggling GPS sends an action to a notification service.
 */
package com.quareza.e1000.activity.setting;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;
import com.quareza.e1000.adapter.main.SettingRecyclerAdapter;
import com.quareza.e1000.dialog.ProgressLoadingDialog;
import com.quareza.e1000.item.SettingItem;
import com.quareza.e1000.manager.StoredDataManager;
import com.quareza.e1000.service.NotificationTopService;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.DeviceManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.CameraSetItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.RecordETCSetItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRecordActivity extends BaseActivity
        implements SettingRecyclerAdapter.ItemClickedListener {

    /**
     * Request code passed when the beacon criteria screen is opened for a result.
     */
    private static final int REQUEST_CODE_BEACON_CRITERIA = 10;

    /**
     * Record durations in milliseconds, indexed by the duration row's tab: tab 0 is 300000 (five
     * minutes), tab 1 ten minutes, tab 2 fifteen minutes, and tab 3 maps to -1. The overwrite
     * logic treats -1 as unable to be combined with overwriting.
     */
    private final long[] mRecord_duration = {5 * 60 * 1000L,
            10 * 60 * 1000L,
            15 * 60 * 1000L,
            -1L};

    /**
     * GPS sync intervals in milliseconds, indexed by tab: 10000, 30000, 60000. The stored default
     * of 30000 therefore shows as tab 1.
     */
    private final int[] mGPS_interval = {10 * 1000,
            30 * 1000,
            60 * 1000};

    private RecyclerView mRecyclerView;
    private SettingRecyclerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.setting_record);
        setBodyView(R.layout.activity_set_record);

        mRecyclerView = findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mAdapter = new SettingRecyclerAdapter(this, this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Built with fetched false because the device settings may not be loaded yet; only the GPS
        // rows, which come from stored data, read real values at this point.
        initAdapter(false);

        // Dismissed in the camera-settings reply inside onBLEConnectState, after both settings
        // reads have completed.
        ProgressLoadingDialog.load().show(getSupportFragmentManager(), getString(R.string.alert_data_fetching));
    }

    @Override
    public void onBLEConnectState(BluetoothDevice device, String macAddress, int deviceType, BLEManagerController.ConnectStateListener.STATE state) {
        super.onBLEConnectState(device, macAddress, deviceType, state);

        if(state == BLEManagerController.ConnectStateListener.STATE.CONNECTED) {

            // Record settings are fetched before camera settings, and the list is rebuilt only
            // after both replies arrive, with the device's values only when it holds both.
            getBLEManager().commandGetRecordETCSettings(new BLEManagerCommander.CommandCallback() {
                @Override
                public void completedCommandResponse(boolean success, JSONObject response, BluetoothDevice device) throws JSONException {
                    getBLEManager().commandGetCameraSettings(new BLEManagerCommander.CommandCallback() {
                        @Override
                        public void completedCommandResponse(boolean success, JSONObject response, BluetoothDevice device) throws JSONException {
                            DeviceManager manager = getBLEManager().getDeviceManager();
                            // Both success flags are ignored here. The choice rests only on
                            // whether the device manager now holds both settings objects; if it
                            // does not, the rows keep their defaults.
                            initAdapter(manager.getCameraSettings() != null && manager.getRecordETCSettings() != null);
                            ProgressLoadingDialog.load().dismissAllowingStateLoss();
                        }
                    });
                }
            });

        } else if(state == BLEManagerController.ConnectStateListener.STATE.DISCONNECTED ||
                state == BLEManagerController.ConnectStateListener.STATE.NONE) {
            // A DISCONNECTED or NONE state closes the screen; other non-CONNECTED states are
            // ignored.
            this.finish();
        }
    }

    /**
     * Clears and rebuilds every row. With fetched false, the device rows get defaults: duration
     * tab 1 and all switches off. With fetched true, each row reads getCurrentPosition, which
     * needs both device settings to be non-null.
     */
    private void initAdapter(boolean fetched) {
        mAdapter.clear();

        int selectedGPSPosition = getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_GPS);
        boolean isEnabledGPS = selectedGPSPosition == 1;
        // Computed once because it sets the overwrite switch and also decides below whether
        // duration tab 3 is disabled.
        boolean enabledOverwrite = fetched && getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_RECORD_OVERWRITE) == 1;

        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_RECORD_DURATION, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_FIVE, R.string.record_duration,
                fetched ? getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_RECORD_DURATION) : 1));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_RECORD_OVERWRITE, SettingBaseRecyclerAdapter.TYPE_SWITCH, R.string.record_overwrite, enabledOverwrite));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_RECORD_OSD, SettingBaseRecyclerAdapter.TYPE_SWITCH, R.string.record_osd,
                fetched && getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_RECORD_OSD) == 1));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_RECORD_MUTE, SettingBaseRecyclerAdapter.TYPE_SWITCH, R.string.record_mute,
                fetched && getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_RECORD_MUTE) == 1));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_BEACON_FIND, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.beacon_reg));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_BEACON_CRITERIA, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.beacon_criteria));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_GPS, SettingBaseRecyclerAdapter.TYPE_SWITCH, R.string.gps_sync, isEnabledGPS));

        // The interval row exists only while GPS sync is on; isCheckedItem later appends or
        // removes it as the switch changes.
        if(isEnabledGPS) {
            mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_GPS_INTERVAL, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_THREE_NO_TITLE, 0,
                    fetched ? getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_GPS_INTERVAL) : 1));
        }

        if(enabledOverwrite) {
            // Same call isCheckedItem makes with !isChecked, so passing false here matches
            // overwrite being on and locks the -1 duration tab.
            mAdapter.setDisabledPosition(SettingBaseRecyclerAdapter.ID.ID_RECORD_DURATION, 3, false);
        }

        mAdapter.notifyItemRangeRemoved(0, mAdapter.getItemCount());
        mAdapter.notifyItemRangeInserted(0, mAdapter.getItemCount());
    }

    @Override
    public void clickedItem(int position) {
        SettingItem item = mAdapter.getItem(position);
        Class<?> cls = null;
        switch (item.getId()) {
            case ID_BEACON_FIND:
                cls = SetBLEActivity.class;
                break;
            case ID_BEACON_CRITERIA:
                cls = SetBeaconCriteriaActivity.class;
                break;
        }
        if (cls != null) {
            if(cls == SetBeaconCriteriaActivity.class) {
                startActivityForResult(new Intent(this, cls), REQUEST_CODE_BEACON_CRITERIA);
            } else {
                startActivity(new Intent(this, cls));
            }
        }
    }

    @Override
    public void isCheckedItem(int position, boolean isChecked) {
        SettingItem item = mAdapter.getItem(position);
        if(item == null) return;
        // The device-backed toggles send nothing while the device's settings were not read.
        DeviceManager manager = getBLEManager().getDeviceManager();
        if(item.getId() != SettingBaseRecyclerAdapter.ID.ID_GPS &&
                (manager.getCameraSettings() == null || manager.getRecordETCSettings() == null)) return;

        switch (item.getId()) {
            case ID_RECORD_OVERWRITE:
                // Tab 3 of the duration row is locked or unlocked at once, before any device reply
                // arrives.
                mAdapter.setDisabledPosition(SettingBaseRecyclerAdapter.ID.ID_RECORD_DURATION, 3, !isChecked);

                RecordETCSetItem recordETCSetItem = getBLEManager().getDeviceManager().getRecordETCSettings();
                // Turning overwrite on while the duration is -1 first sets the duration to tab 0
                // (300000 ms). Overwrite is sent only after that write succeeds; if the write
                // fails, overwrite is never sent.
                if(recordETCSetItem.getRecordDuration() == -1 && isChecked) {
                    SettingItem recordDurationItem = mAdapter.getItem(mAdapter.findPositionById(SettingBaseRecyclerAdapter.ID.ID_RECORD_DURATION));

                    recordETCSetItem.setTempRecordDuration(mRecord_duration[0]);
                    getBLEManager().commandSetRecordETCSettings(recordETCSetItem, new BLEManagerCommander.CommandCallback() {
                        @Override
                        public void completedCommandResponse(boolean success, JSONObject response, BluetoothDevice device) throws JSONException {
                            if(success) {
                                // The duration row is updated directly and notified at position 0,
                                // because initAdapter always adds it first.
                                recordDurationItem.mPosition = 0;
                                mAdapter.notifyItemChanged(0);

                                CameraSetItem cameraSetItem = getBLEManager().getDeviceManager().getCameraSettings();
                                cameraSetItem.setTempOverwrite(true);
                                updateCameraSetItem(item, true, cameraSetItem);
                            }
                        }
                    });

                } else {
                    CameraSetItem cameraSetItem = getBLEManager().getDeviceManager().getCameraSettings();
                    cameraSetItem.setTempOverwrite(isChecked);
                    updateCameraSetItem(item, isChecked, cameraSetItem);
                }

                break;
            case ID_RECORD_OSD:
                CameraSetItem cameraSetItem = getBLEManager().getDeviceManager().getCameraSettings();
                cameraSetItem.setTempOSD(isChecked);
                updateCameraSetItem(item, isChecked, cameraSetItem);

                break;
            case ID_RECORD_MUTE:
                RecordETCSetItem recordETCSetItem2 = getBLEManager().getDeviceManager().getRecordETCSettings();
                // Mute is stored as audio disabled, so a checked switch sends audio false; video
                // is always sent as true alongside it.
                recordETCSetItem2.setTempAudio(!isChecked);

                recordETCSetItem2.setTempVideo(true);

                // Passes 1 or 0, which updateRecordETCSetItem turns back into mIsChecked for a
                // switch row.
                updateRecordETCSetItem(item, isChecked ? 1 : 0, recordETCSetItem2);

                break;
            case ID_GPS:
                // GPS is a local preference, which is why it is exempt from the device-settings
                // guard above and is never sent to the device.
                StoredDataManager.getInstance().setData(this, "enabled_gps", isChecked);

                if(isChecked) {
                    mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_GPS_INTERVAL, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_THREE_NO_TITLE, 0,
                            getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_GPS_INTERVAL)));
                    // The interval row is appended last, so its position is the item count minus
                    // one.
                    mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
                } else {
                    mAdapter.removeItem(mAdapter.findPositionById(SettingBaseRecyclerAdapter.ID.ID_GPS_INTERVAL));
                }

                // The notification service receives the location tracking action on every toggle,
                // whether GPS was turned on or off.
                Intent intent = new Intent(this, NotificationTopService.class);
                intent.setAction("action_location_tracking");
                startService(intent);

                break;
        }
    }

    @Override
    public void selectedTabItem(int position, int tabIndex, boolean enabledGroup, boolean isChecked) {
        SettingItem item = mAdapter.getItem(position);
        if(item == null ||
                item.mPosition == tabIndex) return;

        switch (item.getId()) {
            case ID_RECORD_DURATION:

                RecordETCSetItem recordETCSetItem = getBLEManager().getDeviceManager().getRecordETCSettings();
                // Only the record settings are needed here, so a missing camera reply does not
                // block duration changes.
                if(recordETCSetItem == null) break;
                recordETCSetItem.setTempRecordDuration(mRecord_duration[tabIndex]);
                updateRecordETCSetItem(item, tabIndex, recordETCSetItem);

                break;
            case ID_GPS_INTERVAL:

                // The interval is stored locally and applied to the row at once; no device command
                // is involved.
                StoredDataManager.getInstance().setData(this, "gps_interval", mGPS_interval[tabIndex]);
                item.mPosition = tabIndex;

                break;
        }
    }

    /**
     * Sends the staged record settings. On success it writes position into the row: for a switch,
     * 1 means checked and 0 unchecked; otherwise it is the selected tab. On failure the row keeps
     * its old value.
     */
    private void updateRecordETCSetItem(SettingItem item, int position, RecordETCSetItem recordETCSetItem) {
        getBLEManager().commandSetRecordETCSettings(recordETCSetItem, new BLEManagerCommander.CommandCallback() {
            @Override
            public void completedCommandResponse(boolean success, JSONObject response, BluetoothDevice device) throws JSONException {
                if(success) {
                    if(item.mType == SettingBaseRecyclerAdapter.TYPE_SWITCH) {
                        item.mIsChecked = position == 1;
                    }else {
                        item.mPosition = position;
                    }
                }
            }
        });
    }

    /**
     * Sends the staged camera settings and marks the switch with isChecked only on success;
     * non-switch rows are left unchanged.
     */
    private void updateCameraSetItem(SettingItem item, boolean isChecked, CameraSetItem cameraSetItem) {
        getBLEManager().commandSetCameraSettings(cameraSetItem, new BLEManagerCommander.CommandCallback() {
            @Override
            public void completedCommandResponse(boolean success, JSONObject response, BluetoothDevice device) throws JSONException {
                if(success && item.mType == SettingBaseRecyclerAdapter.TYPE_SWITCH) {
                    item.mIsChecked = isChecked;
                }
            }
        });
    }

    @Override
    public String getCurrentValue(SettingBaseRecyclerAdapter.ID id) {
        return null;
    }

    @Override
    public int getCurrentPosition(SettingBaseRecyclerAdapter.ID id) {
        DeviceManager manager = getBLEManager().getDeviceManager();
        switch (id) {
            case ID_RECORD_OVERWRITE:
                return manager.getCameraSettings().enabledOverwrite() ? 1 : 0;
            case ID_RECORD_OSD:
                return manager.getCameraSettings().getOSD() ? 1 : 0;
            case ID_RECORD_MUTE:
                // Mute is the inverse of the device's audio flag.
                return !manager.getRecordETCSettings().isEnabledAudio() ? 1 : 0;
            case ID_GPS:
                return ((Boolean) StoredDataManager.getInstance().getData(this, "enabled_gps", false)) ? 1 : 0;
            case ID_RECORD_DURATION:
                return findPosition(manager.getRecordETCSettings().getRecordDuration(), mRecord_duration);
            case ID_GPS_INTERVAL:
                return findPosition((int) StoredDataManager.getInstance().getData(this, "gps_interval", 30 * 1000), mGPS_interval);
            default:
                return 0;
        }
    }

    /**
     * Linear search for the first equal entry. An unknown value falls back to 0; for example, a
     * duration of 1200000 ms matches nothing and shows as tab 0.
     */
    private int findPosition(long find, long[] intervals) {
        for(int i=0; i< intervals.length; i++) {
            if(intervals[i] == find) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search for the int GPS intervals, with the same fallback to index 0.
     */
    private int findPosition(int find, int[] intervals) {
        for(int i=0; i< intervals.length; i++) {
            if(intervals[i] == find) {
                return i;
            }
        }
        return 0;
    }

}
