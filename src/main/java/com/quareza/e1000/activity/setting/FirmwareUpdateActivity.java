/*
 * Runs firmware updating for a BLE-paired device in two steps: downloading the newest firmware
 * through FOTADownloadService, then uploading the stored file with FOTAModel and starting the
 * update by a BLE command. Both steps require getWifiManager().isConnected(). When it is false,
 * requestToChangeWifiP2pStatus asks the device over BLE to turn its Wi-Fi on, changeWifiP2pStatus
 * then enables phone Wi-Fi or connects to the returned ssid, and the WIFIManager callbacks retry
 * on other states. Progress lives in the modes of dialogs created once in initDialog, so a dialog
 * reopened later keeps the mode it last held. A switch stores a Wi-Fi-only preference that is
 * checked before a download starts.
 */
package com.quareza.e1000.activity.setting;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quareza.e1000.GlobalApplication;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;
import com.quareza.e1000.adapter.main.SettingRecyclerAdapter;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.FirmwareTable;
import com.quareza.e1000.dialog.FOTADownloadDialog;
import com.quareza.e1000.dialog.FOTAUploadDialog;
import com.quareza.e1000.dialog.WifiEnableDialog;
import com.quareza.e1000.dialog.WifiP2pConnectingDialog;
import com.quareza.e1000.helper.Util;
import com.quareza.e1000.item.SettingItem;
import com.quareza.e1000.manager.NotifyManager;
import com.quareza.e1000.manager.StoredDataManager;
import com.quareza.e1000.model.FirmwareCheckModel;
import com.quareza.e1000.service.FOTADownloadService;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;
import kr.co.quareza.pbe_device_sdk.manager.restApi.FOTAModel;

import org.json.JSONObject;

public class FirmwareUpdateActivity extends BaseActivity implements SettingRecyclerAdapter.ItemClickedListener, CompoundButton.OnCheckedChangeListener, WIFIManager.ConnectStateListener, FirmwareCheckModel.Listener {

    /**
     * 15 × 60 × 1000 = 900000, sent with every Wi-Fi-on command by both
     * requestToChangeWifiP2pStatus and updateWifiTimeout.
     */
    private final static int MAX_WIFI_TIMEOUT = 1000 * 60 * 15; // ms * 15min

    private SettingRecyclerAdapter mAdapter;

    private FirmwareTable mFirmwareTable;
    private WifiP2pConnectingDialog mWifiP2pConnectingDialog;
    private WifiEnableDialog mWifiEnableDialog;
    private Switch mWifiSwitch;

    private FOTAUploadDialog mFOTAUploadDialog;
    private FOTADownloadDialog mFOTADownloadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#000000"));
        setHeaderTitleColor(Color.parseColor("#ffffff"));
        setHeaderTitle(R.string.fota_update);
        setBodyView(R.layout.activity_firmware_update);

        mFirmwareTable = NormalDB.getInstance(this).getFirmwareTable();

        mWifiSwitch = findViewById(R.id.wifi_switch);
        // Defaults to false when nothing is stored yet; the listener is attached afterward so
        // restoring the state does not write it back.
        mWifiSwitch.setChecked((boolean)StoredDataManager.getInstance().getData(this, "checked_wifi_only", false));
        mWifiSwitch.setOnCheckedChangeListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        mAdapter = new SettingRecyclerAdapter(this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        // The two rows are told apart in clickedItem by their ID, not by their position.
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_FOTA_DOWNLOAD, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.fota_download));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_FOTA_UPGRADE, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.fota_update));

        initDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on every resume so connection state changes reach this screen while it is
        // in front.
        getWifiManager().setConnectStateListener(this);
        GlobalApplication.getGlobalApplicationContext().setCurrentActivity(this);
    }

    private void initDialog() {
        mWifiP2pConnectingDialog = new WifiP2pConnectingDialog();
        mWifiP2pConnectingDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the connecting dialog also drops any link in progress.
                mWifiP2pConnectingDialog.dismissAllowingStateLoss();
                getWifiManager().disconnect();
            }
        });

        mWifiEnableDialog = new WifiEnableDialog();
        mWifiEnableDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.base_dialog_agree) {
                    // From Android 10 on, apps cannot switch Wi-Fi on themselves, so the system
                    // Wi-Fi panel is opened for the user; earlier versions turn it on directly
                    // through the helper.
                    if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){
                        Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                        startActivity(panelIntent);
                    }
                    else {
                        getWifiManager().getWifiDirectHelper().setEnable(true);
                    }
                }
                mWifiEnableDialog.dismissAllowingStateLoss();
            }
        });

        mFOTAUploadDialog = new FOTAUploadDialog();
        mFOTAUploadDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.base_dialog_agree) {
                    uploadFirmware();
                }
                else if(v.getId() == R.id.base_dialog_disagree) {
                    mFOTAUploadDialog.getMode();
                    // Reset to MODE_UPLOAD only if the dialog is showing, so its next opening
                    // starts from the upload prompt.
                    if(mFOTAUploadDialog.isAdded()) {
                        mFOTAUploadDialog.setMode(FOTAUploadDialog.MODE_UPLOAD);
                        mFOTAUploadDialog.dismissAllowingStateLoss();
                    }
                }
            }
        });

        mFOTADownloadDialog = new FOTADownloadDialog();
        mFOTADownloadDialog.setMessage(getString(R.string.fota_download));
        mFOTADownloadDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.base_dialog_agree) {
                     // Even a download needs the connection checked by isConnected; without it the
                     // device is asked to enable its Wi-Fi and the press does nothing else.
                     if(getWifiManager().isConnected()) {
                         // Each press while connected re-sends the Wi-Fi-on command with a fresh
                         // 15-minute value.
                         updateWifiTimeout();
                         // The press acts by mode: READY checks for the newest version,
                         // DOWNLOADING or DOWNLOAD_WAITING closes the dialog without stopping the
                         // service, and DOWNLOAD_STOP stops the service; any other mode does
                         // nothing.
                         if(mFOTADownloadDialog.getMode() == FOTADownloadDialog.MODE_READY) {
                             // "Wi-Fi only": no download while the phone is on mobile data alone.
                             if((boolean) StoredDataManager.getInstance().getData(FirmwareUpdateActivity.this, "checked_wifi_only", false)
                                     && !Util.getNetworkStatus(FirmwareUpdateActivity.this)[Util.NETWORK_STATUS_WIFI]) {
                                 Snackbar.make(getBodyView(), R.string.wifi_disconnected, Snackbar.LENGTH_SHORT).show();
                                 return;
                             }
                             // Marked as requested before the check, so a second press in this
                             // mode matches no branch; completedGetLatestFirmwareVersion moves the
                             // mode on.
                             mFOTADownloadDialog.setMode(FOTADownloadDialog.MODE_DOWNLOAD_REQUESTED);
                             new FirmwareCheckModel(FirmwareUpdateActivity.this).checkLatestVersion();
                         }
                         else if(mFOTADownloadDialog.getMode() == FOTADownloadDialog.MODE_DOWNLOADING || mFOTADownloadDialog.getMode() == FOTADownloadDialog.MODE_DOWNLOAD_WAITING) {
                             if(mFOTADownloadDialog.isAdded()) {
                                 mFOTADownloadDialog.setMode(FOTADownloadDialog.MODE_READY);
                                 mFOTADownloadDialog.dismissAllowingStateLoss();
                             }
                             Snackbar.make(getBodyView(), R.string.fota_download_with_notify, Snackbar.LENGTH_SHORT).show();
                         }
                         else if(mFOTADownloadDialog.getMode() == FOTADownloadDialog.MODE_DOWNLOAD_STOP) {
                             // The service is stopped either way; the dialog is reset to READY
                             // only when it is showing.
                             stopService(new Intent(FirmwareUpdateActivity.this, FOTADownloadService.class));
                             if(mFOTADownloadDialog.isAdded()) {
                                 mFOTADownloadDialog.setMode(FOTADownloadDialog.MODE_READY);
                                 mFOTADownloadDialog.dismissAllowingStateLoss();
                             }
                         }
                    }
                    else {
                        requestToChangeWifiP2pStatus();
                    }
                }
                else if( v.getId() == R.id.base_dialog_disagree) {
                     // Declining resets the mode to READY even when the dialog is not attached.
                     mFOTADownloadDialog.setMode(FOTADownloadDialog.MODE_READY);
                    if(mFOTADownloadDialog.isAdded()) {
                        mFOTADownloadDialog.dismissAllowingStateLoss();
                    }
                 }
            }
        });
    }

    /** 펌웨어 업로드 시작 */
    private void uploadFirmware()  {
        // A null info row stops the upload with the need-download message.
        if(mFirmwareTable.getInfo() == null) {
            Snackbar.make(getBodyView(), R.string.fota_need_download, Snackbar.LENGTH_SHORT).show();
        }
        else if(!getWifiManager().isConnected()) {
            requestToChangeWifiP2pStatus();
        }
        else {
            // Steps run in order: refresh the Wi-Fi timeout, upload mFilename with the BLE access
            // token, then, only after a successful upload, send the firmware update command over
            // BLE; the dialog mode follows each step from UPLOADING through UPDATING to
            // DONE_SUCCESS or DONE_FAILED.
            updateWifiTimeout();
            mFOTAUploadDialog.setMode(FOTAUploadDialog.MODE_UPLOADING);
            new FOTAModel().upload(getBLEManager().getAccessToken(), mFirmwareTable.getInfo().mFilename, new FOTAModel.Listener() {
                @Override
                public void completedFileUpload(boolean result) {
                    if(!result) {
                        mFOTAUploadDialog.setMode(FOTAUploadDialog.MODE_DONE_FAILED);
                        return;
                    }
                    mFOTAUploadDialog.setMode(FOTAUploadDialog.MODE_UPDATING);
                    getBLEManager().commandSetFirmwareUpdate(new BLEManagerCommander.CommandCallback() {
                        @Override
                        public void completedCommandResponse(boolean success, JSONObject response, BluetoothDevice device) {
                            mFOTAUploadDialog.setMode(success ? FOTAUploadDialog.MODE_DONE_SUCCESS : FOTAUploadDialog.MODE_DONE_FAILED);
                        }
                    });
                }
            });
        }
    }

    /** Same steps as PreviewActivity: the camera's Wi-Fi on over BLE, then Wi-Fi Direct to its ssid. */
    private void requestToChangeWifiP2pStatus() {
        getBLEManager().commandSetWifiStatusAsDelay(true, MAX_WIFI_TIMEOUT, new BLEManagerCommander.CommandCallback() {
            @Override
            public void completedCommandResponse(boolean result, JSONObject response, BluetoothDevice device) throws org.json.JSONException {
                // A failed command or a reply without a "result" object is ignored; a missing ssid
                // becomes null, which keeps changeWifiP2pStatus from connecting.
                if(result && response.has("result")) {
                    JSONObject json = response.getJSONObject("result");
                    changeWifiP2pStatus(FirmwareUpdateActivity.this, json.getBoolean("enabled"), json.optString("ssid", null));
                }
            }
        });
    }

    private void updateWifiTimeout() {
        // The same 15-minute Wi-Fi-on command without a callback, sent before downloading and
        // before uploading.
        getBLEManager().commandSetWifiStatusAsDelay(true, MAX_WIFI_TIMEOUT);
    }

    @Override
    public void completedGetLatestFirmwareVersion(boolean isSuccess, int code, String version) {
        // Only a version code above the device's firmware version starts a download: with device 5
        // and latest 7 named "1.0.7", the pair is stored and the service is given
        // "pb/firmware/1.0.7/update.zip".
        if(isSuccess && code > getBLEManager().getDeviceManager().getFirmwareVersion()) {
            NormalDB.getInstance(this).getFirmwareCheckTable().insertOrUpdate(code, version);
            Intent intent = new Intent(this, FOTADownloadService.class);
            intent.putExtra("url", "pb/firmware/" + version + "/update.zip");
            startService(intent);
            mFOTADownloadDialog.setMode(FOTADownloadDialog.MODE_DOWNLOADING);
        }
        else if(isSuccess) {
            mFOTADownloadDialog.setMode(FOTADownloadDialog.MODE_READY);
            if(mFOTADownloadDialog.isAdded()) {
                mFOTADownloadDialog.dismissAllowingStateLoss();
            }
            Snackbar.make(getBodyView(), R.string.fota_latest, Snackbar.LENGTH_SHORT).show();
        }
        else {
            // On a failed check the dialog is left in the failed mode.
            mFOTADownloadDialog.setMode(FOTADownloadDialog.MODE_DOWNLOAD_FAILED);
        }
    }

    /**
     * Handles the device's reply: when Wi-Fi should be on and phone Wi-Fi is off, the enable
     * dialog is shown; if phone Wi-Fi is on but there is no connection and an ssid was given, the
     * connecting dialog is shown and a connection is attempted; if already connected, nothing
     * happens. A false flag drops the link and shows the time-out message.
     */
    public void changeWifiP2pStatus(Context context, boolean isEnable, String serverDeviceName) {
        if(isEnable) {
            if(!getWifiManager().enabledWifi()) {
                mWifiEnableDialog.show(getSupportFragmentManager());
            }
            else if(!getWifiManager().isConnected() && serverDeviceName != null) {
                // Guarded so that repeated retries do not show the dialog twice.
                if(!mWifiP2pConnectingDialog.isAdded()) {
                    mWifiP2pConnectingDialog.doShow(getSupportFragmentManager());
                }
                getWifiManager().connect(serverDeviceName, 5);
            }
        }
        else {
            getWifiManager().disconnect();
            Snackbar.make(getBodyView(), R.string.wifi_disconnected_time_out, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Both rows are buttons with no selection or value, so 0 and null are returned for every id.
     */
    @Override
    public int getCurrentPosition(SettingBaseRecyclerAdapter.ID id) {
        return 0;
    }

    @Override
    public String getCurrentValue(SettingBaseRecyclerAdapter.ID id) {
        return null;
    }

    @Override
    public void clickedItem(int position) {
        SettingItem item = mAdapter.getItem(position);
        if (item.getId() == SettingBaseRecyclerAdapter.ID.ID_FOTA_DOWNLOAD) {
            // While notification 102 is posted, the dialog opens in DOWNLOAD_STOP mode so agreeing
            // stops the service; otherwise it opens in whatever mode it last held.
            if (!NotifyManager.getInstance().init(this).hasNotification(102)) {
                if (mFOTADownloadDialog.isAdded() == false) {
                    mFOTADownloadDialog.setMessage(getString(R.string.fota_download));
                    mFOTADownloadDialog.show(getSupportFragmentManager());
                }
            }
            else {
                if (mFOTADownloadDialog.isAdded() == false) {
                    mFOTADownloadDialog.setMode(FOTADownloadDialog.MODE_DOWNLOAD_STOP);
                    mFOTADownloadDialog.show(getSupportFragmentManager());
                }
            }
        }
        else if (item.getId() == SettingBaseRecyclerAdapter.ID.ID_FOTA_UPGRADE) {
            // The isAdded checks keep a second tap from showing a dialog that is already up.
            if(mFOTAUploadDialog.isAdded() == false) {
                mFOTAUploadDialog.show(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void isCheckedItem(int position, boolean isChecked) {

    }

    @Override
    public void selectedTabItem(int position, int count, boolean isChecked, boolean isCheck) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId() == R.id.wifi_switch) {
            // Saved at once on every toggle; read when a download is agreed.
            StoredDataManager.getInstance().setData(this, "checked_wifi_only", isChecked);
        }
    }

    @Override
    public void onWifiP2pConnectState(WIFIManager.ConnectStateListener.STATE state) {
        if(state == WIFIManager.ConnectStateListener.STATE.CONNECTED) {
            mWifiP2pConnectingDialog.dismissAllowingStateLoss();
        }
        else {
            // Any state other than CONNECTED asks the device over BLE again, which leads back
            // through changeWifiP2pStatus to another connect attempt.
            requestToChangeWifiP2pStatus();
        }
    }

    @Override
    public void onWifiP2pAlert(WIFIManager.ConnectStateListener.ALERT type) {
        // On the Wi-Fi-on alert, for instance after the user uses the settings panel, the enable
        // dialog closes and the request is sent again so the link setup continues.
        if(type == WIFIManager.ConnectStateListener.ALERT.ALERT_WIFI_ON) {
            mWifiEnableDialog.dismissAllowingStateLoss();
            requestToChangeWifiP2pStatus();
        }
    }
}
