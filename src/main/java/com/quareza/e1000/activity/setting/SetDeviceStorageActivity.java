/*
 * Lets the user erase internal storage or format external storage on the BLE-connected device. A
 * button press, allowed only while connected, stores the target in mIsInternal and opens a
 * confirmation. Agreeing sends the format command, unless media is downloading over Wi-Fi or the
 * device is recording. Internal deletion is completed by the command's own response. External
 * formatting keeps the loading dialog up until a local ACTION_STORAGE_EVENT broadcast reports the
 * storage as mounted, and the receiver then completes it. Both paths broadcast "refresh_gallery"
 * after a successful status read.
 */
package com.quareza.e1000.activity.setting;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.dialog.FormatAlertDialog;
import com.quareza.e1000.dialog.LoadingProgressDialog;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDeviceStorageActivity extends BaseActivity {
    /**
     * Action of the local broadcast handled here; its boolean "mounted" extra defaults to false
     * when absent.
     */
    public static final String ACTION_STORAGE_EVENT = "action_storage_event";

    private final FormatAlertDialog mFormatAlertDialog;
    private final LoadingProgressDialog mLoadingProgressDialog;

    /**
     * Target of the pending confirmation. onClick sets it, and the agree handler and the format
     * response read it later, the latter only when the response arrives.
     */
    private boolean mIsInternal;

    /**
     * Completes an external format. It acts only on a mounted event while the loading dialog is
     * visible, so a mount with no format in progress does nothing.
     */
    private final BroadcastReceiver mStorageEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null)
                return;

            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_STORAGE_EVENT)) {
                final boolean mounted = intent.getBooleanExtra("mounted", false);

                if (mounted) {
                    if (mLoadingProgressDialog.isVisible()) {
                        getBLEManager().commandGetDeviceStatus(new BLEManagerCommander.CommandCallback() {
                            @Override
                            public void completedCommandResponse(boolean isSuccess, JSONObject jsonObject, BluetoothDevice bluetoothDevice) throws JSONException {
                                // Closes the loading dialog whatever the status result; the
                                // gallery refresh is sent only on success.
                                mLoadingProgressDialog.dismissAllowingStateLoss();

                                if (isSuccess) {
                                    Intent intent = new Intent("refresh_gallery");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }
                            }
                        });

                        // Shown as soon as the status request is sent, without waiting for its
                        // response.
                        Toast.makeText(SetDeviceStorageActivity.this, R.string.formatted, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Building the dialogs with the activity object, before onCreate, lets both fields be final.
     */
    public SetDeviceStorageActivity() {
        mFormatAlertDialog = new FormatAlertDialog();
        mLoadingProgressDialog = new LoadingProgressDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));

        setHeaderTitle(R.string.storage_management);
        setBodyView(R.layout.activity_set_device_storage);

        Button internalDeleteBtn = findViewById(R.id.internal_delete);
        Button externalFormatBtn = findViewById(R.id.external_format);

        internalDeleteBtn.setOnClickListener(this);
        externalFormatBtn.setOnClickListener(this);

        // Registered in onCreate and unregistered in onDestroy, so events arrive for the
        // activity's whole life, not only while it is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStorageEventReceiver, new IntentFilter(ACTION_STORAGE_EVENT));

        mFormatAlertDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.base_dialog_agree) {
                    // A download in progress refuses the format first, then recording does; in
                    // both cases the confirmation still closes at the end.
                    if (getWifiManager().isDownloadingMediaFile()) {
                        Toast.makeText(SetDeviceStorageActivity.this, R.string.format_prohibit_during_downloading, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!getBLEManager().getDeviceManager().isRecording()) {
                            // Sets a 10 s delay, and passes mIsInternal as the auto-close flag, so
                            // internal and external runs set up the dialog differently.
                            mLoadingProgressDialog.enableAutoClose(mIsInternal);
                            mLoadingProgressDialog.setDelay(10 * 1000);
                            mLoadingProgressDialog.setMessage(getResources().getString(R.string.processing));
                            mLoadingProgressDialog.show(getSupportFragmentManager(), "loading_progress");

                            // 0:internal, 1:external
                            getBLEManager().commandSetFormatStorage(mIsInternal ? 0 : 1, new BLEManagerCommander.CommandCallback() {
                                @Override
                                public void completedCommandResponse(boolean isSuccess, JSONObject jsonObject, BluetoothDevice bluetoothDevice) throws JSONException {
                                    if (mIsInternal) {
                                        // Internal case: the toast reports the command result,
                                        // then a status read closes the loading dialog and, on
                                        // success, refreshes the gallery.
                                        Toast.makeText(SetDeviceStorageActivity.this, isSuccess ? R.string.deleted : R.string.try_again_later, Toast.LENGTH_SHORT).show();

                                        getBLEManager().commandGetDeviceStatus(new BLEManagerCommander.CommandCallback() {
                                            @Override
                                            public void completedCommandResponse(boolean isSuccess, JSONObject jsonObject, BluetoothDevice bluetoothDevice) throws JSONException {
                                                mLoadingProgressDialog.dismissAllowingStateLoss();

                                                if (isSuccess) {
                                                    Intent intent = new Intent("refresh_gallery");
                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                }
                                            }
                                        });

                                    } else {
                                        // External success leaves the loading dialog up for
                                        // mStorageEventReceiver to close on the mount event; only
                                        // a failure closes it here.
                                        if (!isSuccess) {
                                            mLoadingProgressDialog.dismissAllowingStateLoss();

                                            Toast.makeText(SetDeviceStorageActivity.this, R.string.formatted_alert, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(SetDeviceStorageActivity.this, R.string.format_prohibit_during_recording, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                mFormatAlertDialog.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStorageEventReceiver);
        super.onDestroy();
    }

    @Override
    public void onBLEConnectState(BluetoothDevice device, String macAddress, int deviceType, BLEManagerController.ConnectStateListener.STATE state) {
        super.onBLEConnectState(device, macAddress, deviceType, state);

        // A lost or absent connection ends the screen: the loading dialog is dismissed only if it
        // is shown, then the activity finishes.
        if (state == BLEManagerController.ConnectStateListener.STATE.DISCONNECTED ||
                state == BLEManagerController.ConnectStateListener.STATE.NONE) {

            if (mLoadingProgressDialog.isAdded())
                mLoadingProgressDialog.dismissAllowingStateLoss();

            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Checked before either button is handled, so no confirmation opens while disconnected.
        if (!getBLEManager().isConnected()) {
            Toast.makeText(this, R.string.try_after_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        if (v.getId() == R.id.internal_delete) {
            mIsInternal = true;

            mFormatAlertDialog.show(getSupportFragmentManager());
        } else if (v.getId() == R.id.external_format) {
            mIsInternal = false;

            mFormatAlertDialog.show(getSupportFragmentManager());
        }
    }
}
