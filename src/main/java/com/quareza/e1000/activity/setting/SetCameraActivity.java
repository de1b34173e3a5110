/*
 * Shows the connected camera's video and camera options as tab rows and sends each change to the
 * device over BLE. Until the device answers, the list holds fixed defaults behind a loading
 * dialog. Once the connection reports CONNECTED, camera settings and then record settings are
 * fetched, and the list is rebuilt from them. A tab choice edits a temp field on the device
 * manager's CameraSetItem or RecordSetItem and sends that whole item; the row keeps the new tab
 * only if the device reports success. While recording, a dialog asks to stop first, and after a
 * successful stop the same choice runs again one second later.
 */
package com.quareza.e1000.activity.setting;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;
import com.quareza.e1000.adapter.main.SettingRecyclerAdapter;
import com.quareza.e1000.dialog.ProgressLoadingDialog;
import com.quareza.e1000.dialog.RecordStopDialog;
import com.quareza.e1000.item.SettingItem;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController.ConnectStateListener.STATE;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.DeviceManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.CameraSetItem;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.RecordSetItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCameraActivity extends BaseActivity implements SettingRecyclerAdapter.ItemClickedListener {
    private static final String TAG = "SetCameraActivity";

    private SettingRecyclerAdapter mAdapter;
    private RecordStopDialog mRecordStopDialog;
    /**
     * Set as soon as a change is about to be sent, whatever the reply is. onBackPressed reads it
     * to report RESULT_OK.
     */
    private boolean mIsChangedSetting;

    /**
     * The index in this array is the resolution tab position. The device's resolution string is
     * matched against these entries, and mVideoResolutionValues holds the same sizes in the same
     * order as width and height.
     */
    private final String[] mVideoResolutions = { "1280x720", "1920x1080", "2560x1440", "3840x2160" };
    private final int[][] mVideoResolutionValues = {
            { 1280, 720 },
            { 1920, 1080 },
            { 2560, 1440 },
            { 3840, 2160 }
    };
    /**
     * FPS tab 0 is 30 and tab 1 is 60.
     */
    private final int[] mVideoFPS = { 30, 60 };
    /**
     * Indexed as [resolution tab][fps tab][bitrate tab]. For example, 1920x1080 at 60 fps with
     * bitrate tab 2 gives 20000000. The 3840x2160 entry has only a 30 fps row, which is why FPS
     * tab 1 is disabled at that resolution.
     */
    private final int[][][] mVideoBitrate = {
            { { 4000000, 8000000, 12000000 },
              { 8000000, 12000000, 20000000 } },
            { { 8000000, 12000000, 20000000 },
              { 10000000, 20000000, 30000000 } },
            { { 10000000, 20000000, 30000000 },
              { 15000000, 30000000, 45000000 } },
            { { 15000000, 30000000, 45000000 } }
    };
    /**
     * Flip tab 0 maps to device value 3 and tab 1 to 0, the same mapping setTempFlip uses when
     * sending.
     */
    private final int[] mCameraFlip = { 3, 0 };
    /**
     * QPlus tab 0 means the device flag is true.
     */
    private final boolean[] mCameraQPlus = { true, false };

    /**
     * Runs the delayed retry on the main thread after recording has been stopped.
     */
    private final Handler mRecordStopAfterWorkHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.setting_camera);
        setBodyView(R.layout.activity_set_camera);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mAdapter = new SettingRecyclerAdapter(this, this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        mRecordStopDialog = new RecordStopDialog();
        // On agree, recording is stopped on the device, and if a retry callback is set, it runs
        // 1000 ms after a successful reply. A cancel or a failed stop redraws the list so the tab
        // shows its old position again. The dialog closes right after the click, without waiting
        // for the reply.
        mRecordStopDialog.setListener(new RecordStopDialog.Listener() {
            @Override
            public void clicked(View view, final int layoutPosition, final RecordStopDialog.Callback callback) {
                if (view.getId() == R.id.base_dialog_agree) {
                    getBLEManager().commandSetRecordState(false, new BLEManagerCommander.CommandCallback() {
                        @Override
                        public void completedCommandResponse(boolean success, JSONObject root, BluetoothDevice bleDevice) throws JSONException {
                            if (success && callback != null) {
                                mRecordStopAfterWorkHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.afterWork();
                                    }
                                }, 1000);
                            } else if (layoutPosition != RecyclerView.NO_POSITION) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else if (layoutPosition != RecyclerView.NO_POSITION) {
                    mAdapter.notifyDataSetChanged();
                }

                mRecordStopDialog.dismissAllowingStateLoss();
            }
        });

        // Starts with the default positions, because the device's settings may not have arrived
        // yet and getCurrentPosition reads them without null checks.
        initAdapter(false);

        // Closed when the record settings reply arrives in onBLEConnectState.
        ProgressLoadingDialog.load().show(getSupportFragmentManager(), getString(R.string.alert_data_fetching));
    }

    /**
     * With isInitialize true, each row's tab comes from the device through getCurrentPosition, so
     * it needs both settings objects. With false, the defaults are used: resolution 3 (3840x2160),
     * FPS 1, bitrate 2, mode 0, flip 1 and QPlus 1.
     */
    private void initAdapter(boolean isInitialize) {
        mAdapter.clear();
        int resolutionPosition = isInitialize ?
                getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_VIDEO_RESOLUTION) : 3;
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_VIDEO_RESOLUTION, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_FOUR, R.string.resolution, resolutionPosition));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_VIDEO_FPS, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_THREE, R.string.fps,
                isInitialize ? getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_VIDEO_FPS) : 1));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_VIDEO_BITRATE, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_THREE, R.string.bitrate,
                isInitialize ? getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_VIDEO_BITRATE) : 2));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_CAMERA_MODE, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_FOUR, R.string.mode,
                isInitialize ? getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_CAMERA_MODE) : 0));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_CAMERA_FLIP, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_THREE, R.string.camera_flip,
                isInitialize ? getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_CAMERA_FLIP) : 1));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_CAMERA_QPLUS, SettingBaseRecyclerAdapter.TYPE_BUTTON_TAB_THREE, R.string.camera_qplus,
                isInitialize ? getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_CAMERA_QPLUS) : 1));

        // At 4K, FPS position 1 (60) is disabled because no 4K bitrate row exists for it; any
        // other resolution enables it again, since the disabled list outlives the rebuild.
        mAdapter.setDisabledPosition(SettingBaseRecyclerAdapter.ID.ID_VIDEO_FPS, 1, resolutionPosition != (mVideoResolutions.length-1));

        // Both ranges use the count after rebuilding, six rows, which equals the old count because
        // every rebuild adds the same six rows.
        mAdapter.notifyItemRangeRemoved(0, mAdapter.getItemCount());
        mAdapter.notifyItemRangeInserted(0, mAdapter.getItemCount());
    }

    @Override
    public void onBackPressed() {
        // Tells the caller whether any setting change was sent from this screen.
        setResult(mIsChangedSetting ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onBLEConnectState(BluetoothDevice bleDevice, String macAddress, int deviceType, STATE bleStatus) {
        super.onBLEConnectState(bleDevice, macAddress, deviceType, bleStatus);

        // Without a connection, settings can be neither read nor sent, so the screen closes.
        if (bleStatus == STATE.NONE || bleStatus == STATE.DISCONNECTED) {
            finish();
        } else if (bleStatus == STATE.CONNECTED) {
            // Record settings are requested only after the camera settings reply arrives. The list
            // is rebuilt after both replies, with the device's values only when it holds both.
            getBLEManager().commandGetCameraSettings(new BLEManagerCommander.CommandCallback() {
                @Override
                public void completedCommandResponse(boolean success, JSONObject root, BluetoothDevice bleDevice) throws JSONException {
                    getBLEManager().commandGetRecordSettings(new BLEManagerCommander.CommandCallback() {
                        @Override
                        public void completedCommandResponse(boolean success, JSONObject root, BluetoothDevice bleDevice) throws JSONException {
                            // The loading dialog is closed whether or not either fetch succeeded.
                            ProgressLoadingDialog.load().dismissAllowingStateLoss();
                            DeviceManager dm = getBLEManager().getDeviceManager();
                            initAdapter(dm.getCameraSettings() != null && dm.getRecordSettings() != null);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void clickedItem(int layoutPosition) {
    }

    /**
     * layoutPosition is the row and position is the chosen tab. forceSet sends even when the tab
     * is unchanged, and isThisValue suppresses the result snackbar.
     */
    @Override
    public void selectedTabItem(final int layoutPosition, final int position, final boolean forceSet, final boolean isThisValue) {
        final SettingItem settingItem = mAdapter.getItem(layoutPosition);
        DeviceManager dm = getBLEManager().getDeviceManager();
        // While recording, the row and a callback that repeats this exact call are handed to the
        // dialog; the change is sent only on that second pass.
        if (dm.isRecording()) {
            mRecordStopDialog.setLayoutPosition(layoutPosition);
            mRecordStopDialog.setCallback(new RecordStopDialog.Callback() {
                @Override
                public void afterWork() {
                    selectedTabItem(layoutPosition, position, forceSet, isThisValue);
                }
            });
            mRecordStopDialog.show(getSupportFragmentManager());
        } else if (settingItem.mPosition != position || forceSet) {
            mIsChangedSetting = true;
            // Mode, flip and QPlus go through the camera settings command; the other rows go
            // through the record settings command.
            if (settingItem.getId() == SettingBaseRecyclerAdapter.ID.ID_CAMERA_MODE ||
                    settingItem.getId() == SettingBaseRecyclerAdapter.ID.ID_CAMERA_FLIP ||
                    settingItem.getId() == SettingBaseRecyclerAdapter.ID.ID_CAMERA_QPLUS) {
                final CameraSetItem cameraSetItem = dm.getCameraSettings();
                // If the camera settings were never fetched, nothing is sent and the row keeps its
                // position.
                if (cameraSetItem != null) {
                    if (settingItem.getId() == SettingBaseRecyclerAdapter.ID.ID_CAMERA_MODE) {
                        // The mode tabs are exclusive: 0 clears all three flags, 1 sets EIS, 2
                        // sets flat and 3 sets night, matching the decode in getCurrentPosition.
                        cameraSetItem.setTempEIS(position == 1);
                        cameraSetItem.setTempFlat(position == 2);
                        cameraSetItem.setTempNight(position == 3);
                    } else if (settingItem.getId() == SettingBaseRecyclerAdapter.ID.ID_CAMERA_FLIP) {
                        cameraSetItem.setTempFlip(position == 0 ? 3 : 0);
                    } else if (settingItem.getId() == SettingBaseRecyclerAdapter.ID.ID_CAMERA_QPLUS) {
                        cameraSetItem.setTempQPlus(position == 0);
                    }

                    getBLEManager().commandSetCameraSettings(cameraSetItem, new BLEManagerCommander.CommandCallback() {
                        @Override
                        public void completedCommandResponse(boolean success, JSONObject root, BluetoothDevice bleDevice) throws JSONException {
                            if (success) {
                                // The row takes the new tab only once the device confirms, so a
                                // failure leaves the old position.
                                settingItem.mPosition = position;
                            }
                            showMessage(isThisValue, success, new int[]{ R.string.applied_need_restart, R.string.not_applied });
                        }
                    });
                }
            } else {
                RecordSetItem recordSetItem = dm.getRecordSettings();
                if (recordSetItem != null) {
                    switch (settingItem.getId()) {
                        case ID_VIDEO_RESOLUTION:
                            // position indexes the resolution values, and the height check below
                            // treats 2160 as the 4K case.
                            int[] resolution = mVideoResolutionValues[position];
                            recordSetItem.setTempResolution(resolution[0], resolution[1]);

                            int camQPlusPosition = mAdapter.findPositionById(SettingBaseRecyclerAdapter.ID.ID_CAMERA_QPLUS);
                            SettingItem camQPlusItem = mAdapter.getItem(camQPlusPosition);
                            boolean camQPlusEnabled = camQPlusItem.mEnabled;

                            // At 4K, 30 fps is forced in the same record item, and the FPS row
                            // moves to tab 0, because findPosition(30) is 0. QPlus and FPS tab 1
                            // are disabled. Any other resolution enables both again.
                            if (resolution[1] == 2160) {
                                recordSetItem.setTempFPS(30);
                                mAdapter.getItem(mAdapter.findPositionById(SettingBaseRecyclerAdapter.ID.ID_VIDEO_FPS)).mPosition = findPosition(30, mVideoFPS);
                                camQPlusItem.mEnabled = false;
                                mAdapter.setDisabledPosition(SettingBaseRecyclerAdapter.ID.ID_VIDEO_FPS, 1, false);
                            } else {
                                camQPlusItem.mEnabled = true;
                                mAdapter.setDisabledPosition(SettingBaseRecyclerAdapter.ID.ID_VIDEO_FPS, 1, true);
                            }

                            // The QPlus row is redrawn only when its enabled flag actually
                            // changed.
                            if (camQPlusEnabled != camQPlusItem.mEnabled) {
                                mAdapter.notifyItemChanged(camQPlusPosition);
                            }
                            break;
                        case ID_VIDEO_FPS:
                            recordSetItem.setTempFPS(mVideoFPS[position]);
                            break;
                        case ID_VIDEO_BITRATE:
                            // The bitrate row is chosen from the device's current resolution and
                            // fps, not from the rows. For example, 2560x1440 (2) at 30 fps (0)
                            // with tab 1 sends 20000000.
                            int resolutionPosition = getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_VIDEO_RESOLUTION);
                            int fpsPosition = getCurrentPosition(SettingBaseRecyclerAdapter.ID.ID_VIDEO_FPS);
                            recordSetItem.setTempBitrate(mVideoBitrate[resolutionPosition][fpsPosition][position]);
                            break;
                    }
                    // Sends the whole record item, including any temp values set in the switch
                    // above.
                    getBLEManager().commandSetRecordSettings(recordSetItem, new BLEManagerCommander.CommandCallback() {
                        @Override
                        public void completedCommandResponse(boolean success, JSONObject root, BluetoothDevice bleDevice) throws JSONException {
                            if (success) {
                                settingItem.mPosition = position;
                            }
                            showMessage(isThisValue, success, new int[]{ R.string.applied_need_restart, R.string.not_applied });
                        }
                    });
                }
            }
        }
    }

    @Override
    public String getCurrentValue(SettingBaseRecyclerAdapter.ID settingBaseRecyclerAdapterID) {
        return null;
    }

    @Override
    public int getCurrentPosition(SettingBaseRecyclerAdapter.ID id) {
        DeviceManager dm = getBLEManager().getDeviceManager();
        switch (id) {
            case ID_VIDEO_RESOLUTION:
                return findPosition(dm.getRecordSettings().getResolution(), mVideoResolutions);
            case ID_VIDEO_FPS:
                return findPosition(dm.getRecordSettings().getFPS(), mVideoFPS);
            case ID_VIDEO_BITRATE:
                int resolutionPosition = findPosition(dm.getRecordSettings().getResolution(), mVideoResolutions);
                int fpsPosition = findPosition(dm.getRecordSettings().getFPS(), mVideoFPS);
                // For example, 1920x1080 at 60 fps selects {10000000, 20000000, 30000000}, so a
                // bitrate of 20000000 gives tab 1.
                return findPosition(dm.getRecordSettings().getBitrate(), mVideoBitrate[resolutionPosition][fpsPosition]);
            case ID_CAMERA_MODE:
                boolean cameraEIS = dm.getCameraSettings().getEIS();
                boolean cameraFlat = dm.getCameraSettings().getFlat();
                boolean cameraNight = dm.getCameraSettings().getNight();
                // Only exactly one flag set picks tab 1, 2 or 3. No flag, or more than one, shows
                // as tab 0.
                if (cameraEIS && !cameraFlat && !cameraNight) {
                    return 1;
                } else if (!cameraEIS && cameraFlat && !cameraNight) {
                    return 2;
                } else if (!cameraEIS && !cameraFlat && cameraNight) {
                    return 3;
                }
                return 0;
            case ID_CAMERA_FLIP:
                return findPosition(dm.getCameraSettings().getFlip(), mCameraFlip);
            case ID_CAMERA_QPLUS:
                return findPosition(dm.getCameraSettings().getQPlus(), mCameraQPlus);
        }
        return 0;
    }

    @Override
    public void isCheckedItem(int layoutPosition, boolean isChecked) {

    }

    private void showMessage(boolean isThisValue, boolean success, int[] messageIDs) {
        // messageIDs[0] is shown on success and messageIDs[1] on failure. With isThisValue true,
        // no message appears.
        if (!isThisValue) {
            Snackbar.make(getBodyView(), success ? messageIDs[0] : messageIDs[1],
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first matching index, or 0 when none matches, so an unknown device value shows
     * as the first tab.
     */
    private int findPosition(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    private int findPosition(boolean value, boolean[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    private int findPosition(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {

            // Calling equals on the table entry means a null value finds no match and returns 0.
            if (values[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }
}
