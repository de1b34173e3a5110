/*
 * Shows which Wi-Fi access point the BLE-connected device reports, and lets the user send it new
 * network credentials. getApInfo reads the AP details into four text views, or opens the connect
 * dialog if the read fails. Confirming the dialog sends a DHCP connect command; on success a
 * loading dialog covers a fixed wait, and then the handler reads the AP info again.
 * mCalledFromChanged records who opened the dialog, which decides whether cancelling leaves the
 * screen.
 */
package com.quareza.e1000.activity.setting;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.dialog.ConnectAPDialog;
import com.quareza.e1000.dialog.LoadingProgressDialog;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;

import org.json.JSONException;
import org.json.JSONObject;

public class SetConnectAPActivity extends BaseActivity {
    private static final String TAG = "SetConnectAPActivity";

    /**
     * The only message code the handler acts on: the delayed re-check posted after a successful
     * connect command.
     */
    private static final int MSG_CHECK_AP_INFO = 10;

    private TextView mSSIDTv;

    private TextView mIpTv;
    private TextView mGatewayTv;
    private TextView mDnsTv;

    private LoadingProgressDialog mLoadingProgressDialog;

    /**
     * True only while the change button opened the connect dialog. It is false when a failed read
     * in getApInfo opened it, and in that case cancelling closes the activity.
     */
    private boolean mCalledFromChanged;

    private ConnectAPDialog mConnectAPDialog;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_CHECK_AP_INFO) {
                // Closes the loading dialog before reading again; if that read fails, the connect
                // dialog reappears.
                mLoadingProgressDialog.dismissAllowingStateLoss();
                getApInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));

        setHeaderTitle(R.string.setting_ap);
        setBodyView(R.layout.activity_set_connect_ap);

        mLoadingProgressDialog = new LoadingProgressDialog();
        mLoadingProgressDialog.setMessage(getResources().getString(R.string.processing));

        mConnectAPDialog = new ConnectAPDialog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.base_dialog_agree) {
                    final String name = mConnectAPDialog.getName();
                    final String password = mConnectAPDialog.getPassword();

                    // An empty name sends nothing and leaves the dialog open; an empty password is
                    // still sent.
                    if (!name.isEmpty())
                        getBLEManager().commandSetConnectAPDHCPInfo(name, password, new BLEManagerCommander.CommandCallback() {
                            @Override
                            public void completedCommandResponse(boolean isSuccess, JSONObject jsonObject, BluetoothDevice bluetoothDevice) throws JSONException {
                                if (isSuccess) {
                                    // The dialog's job is done, so a later automatic show is not
                                    // taken as coming from the change button.
                                    mCalledFromChanged = false;
                                    mLoadingProgressDialog.show(getSupportFragmentManager(), "loading_progress");

                                    // Waits 5000 ms on the main looper for the device to join the
                                    // network before the AP info is requested again.
                                    mMainHandler.sendEmptyMessageDelayed(MSG_CHECK_AP_INFO, 5000);

                                    mConnectAPDialog.dismissAllowingStateLoss();
                                }
                            }
                        });
                } else {
                    // Any other button just dismisses the dialog. For example, cancelling the
                    // dialog that opened after a failed first read finds the flag false, so the
                    // activity finishes, while cancelling after pressing change keeps the screen.
                    mConnectAPDialog.dismissAllowingStateLoss();

                    if (!mCalledFromChanged)
                        finish();

                    mCalledFromChanged = false;
                }
            }
        });

        mSSIDTv = findViewById(R.id.ssid);

        mIpTv = findViewById(R.id.ip);
        mGatewayTv = findViewById(R.id.gate_way);
        mDnsTv = findViewById(R.id.dns);

        TextView changeBtn = findViewById(R.id.change_btn);
        changeBtn.setOnClickListener(this);

        getApInfo();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending re-check so it cannot touch the dialogs and views of a destroyed
        // activity.
        mMainHandler.removeMessages(MSG_CHECK_AP_INFO);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.change_btn) {
            // The dialog is one fragment instance, so it is shown only when not already added;
            // adding it twice makes the FragmentManager throw.
            if (!mConnectAPDialog.isAdded()) {
                mCalledFromChanged = true;

                mConnectAPDialog.show(getSupportFragmentManager());
            }
        }
    }

    private void getApInfo() {
        getBLEManager().commandGetConnectedAPInfo(new BLEManagerCommander.CommandCallback() {
            @Override
            public void completedCommandResponse(boolean isSuccess, JSONObject jsonObject, BluetoothDevice bluetoothDevice) throws JSONException {
                if (isSuccess) {
                    // The fields come from the nested "result" object, and the ip label shows
                    // "preferIp". A missing key makes getString throw the JSONException that the
                    // callback declares.
                    JSONObject result = jsonObject.getJSONObject("result");

                    final String ssid = result.getString("ssid");
                    final String ip = result.getString("preferIp");
                    final String gateway = result.getString("gateway");
                    final String dns = result.getString("dns");

                    mSSIDTv.setText("ssid : " + ssid);

                    mIpTv.setText("ip : " + ip);
                    mGatewayTv.setText("gateway : " + gateway);
                    mDnsTv.setText("dns : " + dns);

                } else {
                    if (!mConnectAPDialog.isAdded()){
                        mConnectAPDialog.show(getSupportFragmentManager());
                    }
                }
            }
        });
    }
}
