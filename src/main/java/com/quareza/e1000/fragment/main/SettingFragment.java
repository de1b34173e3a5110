/*
 * Shows the settings screen as one list whose rows depend on the Bluetooth link. initAdapter
 * empties the shared mAdapter and refills it: device rows come first only while a device is
 * connected, and the app rows always follow. Three things call it: onViewCreated, the connection
 * callback onBLEConnectState, and a local broadcast receiver. Taps on rows reach clickedItem and
 * isCheckedItem through the adapter, and each opens a screen or changes the notification setting.
 * onCreate must run before onViewCreated, because building the list reads mVersionModel. The
 * receiver stays registered from onCreate until onDestroy.
 */
package com.quareza.e1000.fragment.main;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.quareza.e1000.GlobalApplication;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.BTListActivity;
import com.quareza.e1000.activity.setting.AppVersionActivity;
import com.quareza.e1000.activity.setting.EmergencyCallActivity;
import com.quareza.e1000.activity.setting.FirmwareUpdateActivity;
import com.quareza.e1000.activity.setting.SetCameraActivity;
import com.quareza.e1000.activity.setting.SetConnectAPActivity;
import com.quareza.e1000.activity.setting.SetDeviceStorageActivity;
import com.quareza.e1000.activity.setting.SetETCActivity;
import com.quareza.e1000.activity.setting.SetRecordActivity;
import com.quareza.e1000.activity.setting.SpecActivity;
import com.quareza.e1000.adapter.SettingBaseRecyclerAdapter;
import com.quareza.e1000.adapter.main.SettingRecyclerAdapter;
import com.quareza.e1000.database.table.VersionTable;
import com.quareza.e1000.dialog.DisconnectAlertDialog;
import com.quareza.e1000.item.SettingItem;
import com.quareza.e1000.manager.NotifyManager;
import com.quareza.e1000.manager.StoredDataManager;
import com.quareza.e1000.model.VersionModel;
import com.quareza.e1000.service.NotificationTopService;

import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;

public class SettingFragment extends BaseFragment implements SettingRecyclerAdapter.ItemClickedListener, VersionModel.Listener {
    private static final String TAG = "SettingFragment";

    /**
     * Request code for every screen that clickedItem opens through a target class. The contact-us
     * mail intent uses a plain startActivity and no request code.
     */
    private static final int REQUEST_CHANGED_DATA = 100;
    /**
     * Holds the five row ids that work with no device connected, one for each non-header row that
     * addBaseItems adds. The constructor fills it, and clickedItem checks it.
     */
    private final ArrayList<SettingBaseRecyclerAdapter.ID> mDoesNotNeedBtnList = new ArrayList<>();
    private final Handler mDelayHandler = new Handler(Looper.getMainLooper());

    private SettingRecyclerAdapter mAdapter;
    private LinearLayout mConnectBtn;
    private LinearLayout mConnectedBtn;
    private TextView mConnectReleaseTv;
    private TextView mDeviceNameTv;
    private ImageView mConnectReleaseIv;

    private VersionModel mVersionModel;
    private VersionTable mVersionTable;

    private boolean mIsReleased;
    private boolean mHasLatestVersion;

    /**
     * Name of a local broadcast action. When it arrives, mReceiver rebuilds the list, so the
     * notification switch reads the stored "enabled_notify" value again.
     */
    public static final String ACTION_CLOSE_NOTIFICATION = "close_notification";

    /**
     * Android recreates fragments through this public no-argument constructor, so the list is
     * refilled on every recreation.
     */
    public SettingFragment() {
        mDoesNotNeedBtnList.add(SettingBaseRecyclerAdapter.ID.ID_EMERGENCY_CALL);
        mDoesNotNeedBtnList.add(SettingBaseRecyclerAdapter.ID.ID_CONTACT_US);
        mDoesNotNeedBtnList.add(SettingBaseRecyclerAdapter.ID.ID_VERSION);
        mDoesNotNeedBtnList.add(SettingBaseRecyclerAdapter.ID.ID_SETTING_NOTIFY);
        mDoesNotNeedBtnList.add(SettingBaseRecyclerAdapter.ID.ID_OSS);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this fragment as the VersionModel.Listener, which makes completedGetVersion its
        // callback. addBaseItems calls getAppVersionName on this object during onViewCreated, so
        // it must exist before then.
        mVersionModel = new VersionModel(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CLOSE_NOTIFICATION);
        // Registered here and removed in onDestroy, so the receiver lives as long as the fragment
        // and not just its view. LocalBroadcastManager delivers only broadcasts sent inside this
        // app's process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mConnectBtn = view.findViewById(R.id.connect_btn);
        mConnectedBtn = view.findViewById(R.id.connected_btn);

        mConnectReleaseTv = view.findViewById(R.id.connect_release_btn);
        mConnectReleaseIv = view.findViewById(R.id.connect_release_img);

        // All four views send their clicks to onClick below, and the view id picks the branch
        // there.
        mConnectBtn.setOnClickListener(this);
        mConnectedBtn.setOnClickListener(this);
        mConnectReleaseTv.setOnClickListener(this);
        mConnectReleaseIv.setOnClickListener(this);

        mDeviceNameTv = view.findViewById(R.id.device_name);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        // Gives this fragment to the adapter as its ItemClickedListener, which makes clickedItem,
        // isCheckedItem, getCurrentPosition and getCurrentValue its callbacks.
        mAdapter = new SettingRecyclerAdapter(getContext(), this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        // Builds the list as if no device were connected, six rows in all. The adapter was
        // attached just above and has not been laid out yet, so no change notification is needed.
        // Nothing here checks the current link, so the device rows appear only when
        // onBLEConnectState reports CONNECTED.
        initAdapter(false, false);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void selectedTabItem(int position, int subPosition, boolean isInit, boolean isSelected) {

    }

    @Override
    public void onClick(View v) {
        // BaseFragment handles the click first, and only then does this fragment look at the view
        // id.
        super.onClick(v);

        // connected_btn has no action of its own
        if (v.getId() == R.id.connect_btn) {
            startActivity(new Intent(getContext(), BTListActivity.class));
        } else if (v.getId() == R.id.connect_release_btn || v.getId() == R.id.connect_release_img) {
            DisconnectAlertDialog dialog = new DisconnectAlertDialog();
            dialog.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the agree button acts. Any other click in the dialog just closes it.
                    if (v.getId() == R.id.base_dialog_agree) {
                        // Unpairs the device, stops the notification service, and then tells other
                        // screens by sending GalleryFragment.ACTION_UNPAIRED_DEVICE. The "from"
                        // extra is copied from the global application object.
                        getBLEManager().makeUnPaired();

                        getContext().stopService(new Intent(getContext(), NotificationTopService.class));
                        Intent unpaired = new Intent(GalleryFragment.ACTION_UNPAIRED_DEVICE);
                        unpaired.putExtra("from", GlobalApplication.getGlobalApplicationContext().getRequestWifiChangedFrom());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(unpaired);
                    }
                    // dismissAllowingStateLoss does not throw if the activity has already saved
                    // its state, which can happen when the click arrives late.
                    dialog.dismissAllowingStateLoss();
                }
            });
            dialog.show(getFragmentManager());
        }
    }

    @Override
    public void completedGetVersion(boolean isSuccess, int errorCode, String errorMessage) {

    }

    @Override
    public void onBLEConnectState(BluetoothDevice device, String deviceAddress, int deviceType, BLEManagerController.ConnectStateListener.STATE state) {
        super.onBLEConnectState(device, deviceAddress, deviceType, state);

        Log.e(TAG, "on ble connect state - " + state);
        // Stops here when the fragment is not attached. initAdapter reads stored data and the app
        // version through getContext(), which would fail with no context.
        if (getContext() == null) {
            return;
        }

        // Any state other than CONNECTED is treated as disconnected. The device rows are dropped
        // and the connect button shows again. The device name text is set only on connect, so it
        // keeps its old value after a disconnect.
        if (state == BLEManagerController.ConnectStateListener.STATE.CONNECTED) {
            initAdapter(true, true);
            mDeviceNameTv.setText(getDeviceName());
            initConnectView(true);
        } else {
            initAdapter(false, true);
            initConnectView(false);
        }
    }

    @Override
    public void clickedItem(int position) {
        SettingItem item = mAdapter.getItem(position);
        // Items outside mDoesNotNeedBtnList open device screens, so a tap on them does nothing
        // while no device is connected. The listed ones work without a connection. Header rows
        // (null id) are panels that take no taps, so they never come here.
        if (!mDoesNotNeedBtnList.contains(item.getId()) && !getBLEManager().isConnected()) {
            return;
        }

        // target stays null for contact-us, which starts its own intent, and for ids with no case
        // here, such as the notification switch row. In both cases no screen opens through the
        // request code below.
        Class target = null;
        switch (item.getId()) {
            case ID_SPEC:
                target = SpecActivity.class;
                break;

            case ID_EMERGENCY_CALL:
                target = EmergencyCallActivity.class;
                break;

            case ID_MANAGEMENT_STORAGE:
                target = SetDeviceStorageActivity.class;
                break;

            case ID_SETTING_CAMERA:
                target = SetCameraActivity.class;
                break;

            case ID_SETTING_RECORD:
                target = SetRecordActivity.class;
                break;

            case ID_AP_SETTING:
                target = SetConnectAPActivity.class;
                break;

            case ID_OSS:
                target = OssLicensesMenuActivity.class;
                // The title is set on the library's activity class before it starts, so the screen
                // opened next shows it.
                OssLicensesMenuActivity.setActivityTitle(getString(R.string.oss_title));
                break;

            case ID_FIRMWARE_UPDATE:
                target = FirmwareUpdateActivity.class;
                break;

            case ID_VERSION:
                target = AppVersionActivity.class;
                break;

            case ID_SETTING_ETC:
                target = SetETCActivity.class;
                break;

            case ID_CONTACT_US:
                // Builds a send intent aimed only at the Gmail package. resolveActivity returns
                // null when that app is missing, and then the tap does nothing.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@vendor.example"});
                intent.setType("text/html");
                intent.setPackage("com.google.android.gm");

                Log.e("setting", "" + intent.resolveActivity(getContext().getPackageManager()));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
        }

        if (target != null) {
            startActivityForResult(new Intent(getContext(), target), REQUEST_CHANGED_DATA);
        }
    }

    @Override
    public void isCheckedItem(int position, boolean isActivated) {
        // Only the notification switch row is handled here, and any other switch id is ignored.
        // The choice is saved first, so later list rebuilds in addBaseItems show the same switch
        // state.
        if (mAdapter.getItem(position).getId() == SettingBaseRecyclerAdapter.ID.ID_SETTING_NOTIFY) {
            StoredDataManager.getInstance().setData(getContext(), "enabled_notify", isActivated);

            if (isActivated) {
                // When the switch is turned on, the service is started as a foreground service.
                getContext().startForegroundService(new Intent(getContext(), NotificationTopService.class));
            } else {
                // When the switch is turned off, the notification with NOTIFICATION_TOP_ID is
                // cancelled and the service is then started with a plain startService.
                NotifyManager.getInstance().cancelNotification(NotifyManager.NOTIFICATION_TOP_ID);
                getContext().startService(new Intent(getContext(), NotificationTopService.class));
            }
        }
    }

    @Override
    public int getCurrentPosition(SettingBaseRecyclerAdapter.ID id) {
        // Returns 0 for every id, because this screen has no rows that need a selected position.
        return 0;
    }

    @Override
    public String getCurrentValue(SettingBaseRecyclerAdapter.ID id) {
        return null;
    }

    /**
     * Exactly one of the two buttons is visible at a time. For example, isConnect true hides the
     * connect button and shows the connected one.
     */
    private void initConnectView(boolean isConnect) {
        mConnectBtn.setVisibility(isConnect ? View.GONE : View.VISIBLE);
        mConnectedBtn.setVisibility(isConnect ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the adapter and then adds the device section before the app section, so the device
     * rows sit on top. For example, a connected list has 8 device rows and 6 app rows, 14 in all,
     * and a disconnected list has only the 6 app rows. isChanged is false only for the first build
     * in onViewCreated.
     */
    public void initAdapter(boolean isConnect, boolean isChanged) {
        mAdapter.clear();
        if (isConnect) {
            addConnectedItems();
        }
        addBaseItems(isConnect);

        if (isChanged) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void addBaseItems(boolean isConnected) {
        // A missing "enabled_notify" key reads as true, so notifications count as on until the
        // user turns the switch off.
        boolean isEnabledNotification = (boolean) StoredDataManager.getInstance().getData(getContext(), "enabled_notify", true);

        // This header uses the narrow panel type when connected, because it then follows the
        // device section. It uses the full panel type when it is the top row. Its null id marks it
        // as a header.
        mAdapter.addItem(new SettingItem(null, isConnected ? SettingBaseRecyclerAdapter.TYPE_PANEL_NARROW : SettingBaseRecyclerAdapter.TYPE_PANEL, R.string.setting_app_info));
        // The row's value text is the app's version name, read from VersionModel each time the
        // list is rebuilt.
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_VERSION, SettingBaseRecyclerAdapter.TYPE_BUTTON_VALUE, R.string.version_title, mVersionModel.getAppVersionName(getContext())));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_CONTACT_US, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.setting_contact_us));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_OSS, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.oss_title));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_SETTING_NOTIFY, SettingBaseRecyclerAdapter.TYPE_SWITCH_DESCRIPTION, R.string.setting_notify, R.string.setting_notify_description, isEnabledNotification));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_EMERGENCY_CALL, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.call_emergency_management));
    }

    private void addConnectedItems() {
        // This header has a null id like the app-section header, so clickedItem never receives it.
        mAdapter.addItem(new SettingItem(null, SettingBaseRecyclerAdapter.TYPE_PANEL, R.string.setting_black_box_setting));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_SPEC, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.setting_spec_info));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_MANAGEMENT_STORAGE, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.storage_management));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_SETTING_CAMERA, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.setting_camera));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_SETTING_RECORD, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.setting_record));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_AP_SETTING, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.setting_ap));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_FIRMWARE_UPDATE, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.fota_update));
        mAdapter.addItem(new SettingItem(SettingBaseRecyclerAdapter.ID.ID_SETTING_ETC, SettingBaseRecyclerAdapter.TYPE_BUTTON, R.string.setting_etc));
    }

    /**
     * Created as a field, so it exists before onCreate registers it. It rebuilds the rows from the
     * live link state, but it does not change which connect button is shown.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (action != null && action.equals(ACTION_CLOSE_NOTIFICATION)) {
                    initAdapter(getBLEManager().isConnected(), true);
                }
            }
        }
    };
}
