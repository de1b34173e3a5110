/*
 * Shows a three-tab media gallery in a view pager and keeps a Wi-Fi Direct link to a paired device
 * in step with commands sent over Bluetooth LE. Wi-Fi events arrive as local broadcasts, BLE
 * WIFI_STATUS messages, WIFIManager connect-state callbacks and screen touches. Each of these
 * paths ends in requestToChangeWifiP2pStatus or changeWifiP2pStatus, which ask the device to turn
 * its Wi-Fi on, connect to the SSID it reports, and show the enable or connecting dialog when
 * needed. Two opt-out flags, set from the dialogs' buttons, stop further prompts and connects
 * until an ACTION_CHANGE_WIFI_P2P_STATUS broadcast clears them. The action buttons put the media
 * pages into a selection mode and pass the current page to the host through BottomSheetListener.
 */
package com.quareza.e1000.fragment.main;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.quareza.e1000.GlobalApplication;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.MainActivity;
import com.quareza.e1000.adapter.main.ContentsRecyclerAdapter;
import com.quareza.e1000.adapter.main.DeviceSpinnerAdapter;
import com.quareza.e1000.adapter.main.GalleryViewPagerAdapter;
import com.quareza.e1000.dialog.WifiEnableDialog;
import com.quareza.e1000.dialog.WifiP2pConnectingDialog;
import com.quareza.e1000.fragment.gallery.MediaBaseFragment;
import com.quareza.e1000.view.CustomViewPager;
import com.quareza.e1000.view.TabContainerView;
import com.quareza.e1000.view.TouchLayout;

import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerCommander;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.ConstantHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from its own buttons, pager page changes, tab selections, callbacks from the
 * media pages, and connection events once it is registered with WIFIManager in onResume.
 */
public class GalleryFragment extends BaseFragment implements WIFIManager.ConnectStateListener, ViewPager.OnPageChangeListener, MediaBaseFragment.Listener, TabContainerView.TabContainerSelectListener {
    /**
     * Action strings for the local broadcasts handled by wifiP2pChangedReceiver. Only
     * ACTION_REFRESH_GALLERY is acted on whatever the "from" extra holds; the other actions also
     * need "from" to equal 11.
     */
    public final static String ACTION_CHANGE_WIFI_P2P_STATUS = "change_wifi_p2p_status";
    public final static String ACTION_CHANGED_WIFI_P2P_STATUS = "changed_wifi_p2p_status";
    public final static String ACTION_UNPAIRED_DEVICE = "unpaired_device";
    public final static String ACTION_REFRESH_GALLERY = "refresh_gallery";
    public final static String ACTION_CLOSE_WIFI_DIALOG = "close_dialog";

    /**
     * 10 * 60 * 60 * 1000 is 36,000,000 ms, ten hours. It is passed as the duration with every BLE
     * request to turn the device's Wi-Fi on.
     */
    public final static int WIFI_CONNECT_TIME_OUT = 10 * 60 * 60 * 1000;

    private static final String TAG = "GalleryFragment";
    /**
     * The what code of the delayed message that decides whether to show the disconnect toast.
     */
    private static final int MSG_DISCONNECTED_BY_FORCE = 10;
    /**
     * Minimum gap, 10,000 ms, after the last Wi-Fi command before a screen touch may send another
     * request.
     */
    private static final int WIFI_COMMAND_DELAY = 10 * 1000;

    /**
     * Runs the 2,000 ms re-requests that are posted when the device reports Wi-Fi on but gives no
     * SSID.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs 500 ms after a DISCONNECTED state. It shows the generic toast unless the drop followed
     * a timeout notice or the user cancelled connecting. The timeout flag is then cleared for any
     * message, so the next disconnect is judged on its own.
     */
    private final Handler mP2PDisconnectAlertHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_DISCONNECTED_BY_FORCE) {
                if (!mIsP2PDisconnectedByTimeout && !mPassWifiP2pConnectRequest) {
                    Toast.makeText(GlobalApplication.getGlobalApplicationContext(), R.string.wifi_disconnected, Toast.LENGTH_SHORT).show();
                }
            }

            mIsP2PDisconnectedByTimeout = false;
        }
    };

    private WifiEnableDialog mWifiEnableDialog;
    private Spinner mContentsSpinner;
    private CustomViewPager mViewPager;
    private GalleryViewPagerAdapter mAdapter;
    private BottomSheetListener mBottomSheetListener;
    /**
     * Last spinner position that was applied. It starts at -1, so the first selection, even
     * position 0, always reaches contentsMode. It is also written to the saved state.
     */
    private int mBeforePosition = -1;
    private boolean mIsSelectMode;
    private TextView mContentSelectCntTv;
    private ImageView mDownloadBtn, mShareBtn;

    /**
     * mPassWifiTimeoutRequest is set when the enable dialog is closed by any button other than
     * agree, and it suppresses that dialog. mPassWifiP2pConnectRequest is set when the user
     * cancels the connecting dialog, and it blocks BLE requests and connects.
     * mIsP2PDisconnectedByTimeout marks a disconnect ordered by a disabled status.
     */
    private boolean mPassWifiTimeoutRequest, mPassWifiP2pConnectRequest, mIsP2PDisconnectedByTimeout;
    private TabContainerView mTabContainer;
    private TextView mSelectAllBtn;
    private LinearLayout mBtnContainer;
    private WifiP2pConnectingDialog mWifiP2pConnectingDialog;
    /**
     * Wall-clock time of the last successful Wi-Fi command or connect attempt, used to throttle
     * requests made by touch. It starts at 0, so the first touch always sends a request.
     */
    private long mLastCalledWifiCommandTime;

    private final BroadcastReceiver wifiP2pChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // mAdapter is built with the view, so a refresh before that finds no pages.
            if (action != null && action.equals(GalleryFragment.ACTION_REFRESH_GALLERY) && mAdapter != null) {
                mAdapter.refreshFragment();
            }

            // The extra defaults to -1 when absent, which fails the check below.
            int requestedFrom = intent.getIntExtra("from", -1);

            // Only broadcasts tagged with from = 11 continue to the Wi-Fi actions. This is the
            // same value requestToChangeWifiP2pStatus records on the application.
            if (requestedFrom != 11) {
                return;
            }

            if (action != null) {
                switch (action) {
                    case ACTION_CHANGED_WIFI_P2P_STATUS:
                        boolean enabled = intent.getBooleanExtra("enabled", false);
                        String networkName = intent.getStringExtra("ssid");

                        // With no SSID there is nothing to connect to, so the whole request is
                        // repeated after 2,000 ms. This can repeat each time until an SSID
                        // arrives.
                        if (networkName != null) {
                            changeWifiP2pStatus(context, enabled, networkName);
                        } else {
                            mMainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestToChangeWifiP2pStatus();
                                }
                            }, 1000 * 2);
                        }
                        break;

                    case ACTION_UNPAIRED_DEVICE:
                        getWifiManager().disconnect();
                        break;

                    case ACTION_CHANGE_WIFI_P2P_STATUS:
                        // Clears both opt-outs, so this explicit request can show the dialogs and
                        // connect again.
                        mPassWifiTimeoutRequest = false;
                        mPassWifiP2pConnectRequest = false;

                        requestToChangeWifiP2pStatus();
                        break;

                    case ACTION_CLOSE_WIFI_DIALOG:
                        // Dismissed only if it is currently shown.
                        if (mWifiP2pConnectingDialog.isAdded()) {
                            mWifiP2pConnectingDialog.dismissAllowingStateLoss();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host context must implement BottomSheetListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mBottomSheetListener = (BottomSheetListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(ACTION_CHANGED_WIFI_P2P_STATUS);
        filter.addAction(ACTION_CHANGE_WIFI_P2P_STATUS);
        filter.addAction(ACTION_UNPAIRED_DEVICE);
        filter.addAction(ACTION_REFRESH_GALLERY);
        filter.addAction(ACTION_CLOSE_WIFI_DIALOG);

        // Registered in onCreate and removed in onDestroy, so broadcasts are received even while
        // the view does not exist.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(wifiP2pChangedReceiver, filter);

        // Both dialogs are built once per fragment and reused. Every show path checks isAdded or
        // goes through show and doShow on the child fragment manager.
        mWifiP2pConnectingDialog = new WifiP2pConnectingDialog();
        mWifiP2pConnectingDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pass flag is set before disconnecting. As a result, the toast from the
                // DISCONNECTED alert is skipped, and no BLE request or connect runs until
                // ACTION_CHANGE_WIFI_P2P_STATUS clears the flag.
                mWifiP2pConnectingDialog.dismissAllowingStateLoss();

                mPassWifiP2pConnectRequest = true;
                getWifiManager().disconnect();
            }
        });

        mWifiEnableDialog = new WifiEnableDialog();
        mWifiEnableDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button first sets the opt-out; only the agree button clears it again.
                mPassWifiTimeoutRequest = true;

                if (v.getId() == R.id.base_dialog_agree) {
                    mPassWifiTimeoutRequest = false;

                    // From Android 10 an app cannot switch Wi-Fi on by itself, so the system Wi-Fi
                    // panel is opened. Older versions enable it through the helper instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                    } else {
                        getWifiManager().getWifiDirectHelper().setEnable(true);
                    }
                }

                mWifiEnableDialog.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wifiP2pChangedReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TouchLayout touchLayout = view.findViewById(R.id.touch_layout);
        // A touch-down sends a request only if more than WIFI_COMMAND_DELAY has passed. For
        // example, with the last command at t=0, a touch at 9 s does nothing and a touch at 11 s
        // sends.
        touchLayout.setListener(new TouchLayout.Listener() {
            @Override
            public void touchedScreen(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (System.currentTimeMillis() - mLastCalledWifiCommandTime > WIFI_COMMAND_DELAY) {
                        requestToChangeWifiP2pStatus();
                    }
                }
            }
        });

        // Each entry ends with a label string. The list order sets tab indices 0 all, 1 phone and
        // 2 camera. These indices match the pager pages through onPageSelected and selected, and
        // initButtonList relies on them.
        ArrayList<int[]> tabItems = new ArrayList<>();
        tabItems.add(new int[]{0, 0, R.string.all});
        tabItems.add(new int[]{0, 0, R.string.phone});
        tabItems.add(new int[]{0, 0, R.string.camera});

        mBtnContainer = view.findViewById(R.id.gallery_btn_container);
        mContentSelectCntTv = view.findViewById(R.id.content_select_cnt);
        mSelectAllBtn = view.findViewById(R.id.select_all_btn);
        // The select-all, download, share and delete buttons all go to this fragment's onClick.
        mSelectAllBtn.setOnClickListener(this);

        mDownloadBtn = view.findViewById(R.id.download_btn);
        mShareBtn = view.findViewById(R.id.share_btn);
        ImageView deleteBtn = view.findViewById(R.id.delete_btn);

        mDownloadBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        mTabContainer = view.findViewById(R.id.tab_container);
        mTabContainer.setListener(this);
        mTabContainer.setItems(tabItems);

        mContentsSpinner = view.findViewById(R.id.content_selector);
        mContentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // A callback repeated for the position already applied does not reload the pages.
                if (mBeforePosition != position) {
                    mAdapter.contentsMode(position);
                }

                mBeforePosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        DeviceSpinnerAdapter deviceSpinnerAdapter = new DeviceSpinnerAdapter(getContext());

        mContentsSpinner.setAdapter(deviceSpinnerAdapter);

        mViewPager = view.findViewById(R.id.view_pager);
        // With three pages and a limit of 3, every tab stays built while the user switches between
        // them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(this);

        // The child fragment manager makes the media pages children of this fragment. This
        // fragment is passed to the adapter as its callback target.
        mAdapter = new GalleryViewPagerAdapter(getChildFragmentManager(), this);
        mViewPager.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume, so connect-state changes reach this fragment once it is
        // visible.
        getWifiManager().setConnectStateListener(this);
    }

    @Override
    public void receivedMessage(BluetoothDevice device, ConstantHelper.CommandCode commandCode, JSONObject receivedData) throws JSONException {
        super.receivedMessage(device, commandCode, receivedData);

        // Only an enabled WIFI_STATUS starts a new request, after 2,000 ms; a disabled status is
        // ignored here.
        if (commandCode == ConstantHelper.CommandCode.WIFI_STATUS) {
            boolean enabled = receivedData.getBoolean("enabled");

            if (enabled) {
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestToChangeWifiP2pStatus();
                    }
                }, 1000 * 2);
            }
        }
    }

    @Override
    public void onWifiP2pConnectState(WIFIManager.ConnectStateListener.STATE state) {
        Log.e(TAG, "on wifiP2p connect state - " + state);

        // A connection clears the timeout mark and reloads every page so the remote media can be
        // listed.
        if (state == WIFIManager.ConnectStateListener.STATE.CONNECTED) {
            mIsP2PDisconnectedByTimeout = false;
            mAdapter.refreshFragment();
        } else if (state == WIFIManager.ConnectStateListener.STATE.DISCONNECTED) {
            // Pending downloads are cleared and the pages reloaded before the alert is scheduled.
            if (mAdapter != null) {
                mAdapter.clearDownload();
                mAdapter.refreshFragment();
            }

            // Removing the pending message first restarts the 500 ms wait, so a burst of
            // disconnects gives at most one toast.
            mP2PDisconnectAlertHandler.removeMessages(MSG_DISCONNECTED_BY_FORCE);
            mP2PDisconnectAlertHandler.sendEmptyMessageDelayed(MSG_DISCONNECTED_BY_FORCE, 500);
        } else if (state == WIFIManager.ConnectStateListener.STATE.RECONNECTING) {
            // Shown once while the link is being restored; loadedMediaList or the close broadcast
            // dismisses it.
            if (!mWifiP2pConnectingDialog.isAdded()) {
                mWifiP2pConnectingDialog.doShow(getChildFragmentManager());
            }
        }
    }

    @Override
    public void onWifiP2pAlert(WIFIManager.ConnectStateListener.ALERT alert) {
        // The user switched Wi-Fi on, so the prompt closes and the device request resumes.
        if (alert == WIFIManager.ConnectStateListener.ALERT.ALERT_WIFI_ON) {
            mWifiEnableDialog.dismissAllowingStateLoss();
            requestToChangeWifiP2pStatus();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The spinner position is saved together with a fixed ignore_gallery flag.
        outState.putInt("spinner_position", mBeforePosition);
        outState.putBoolean("ignore_gallery", true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // While a download is running, every button is refused with a toast.
        if (mAdapter.isDownloading()) {
            Toast.makeText(getContext(), R.string.downloading_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
            case R.id.select_all_btn:
                // selectAllContents returns the new all-selected state, and the label changes to
                // cancel or select accordingly.
                boolean isSelectedAll = mAdapter.selectAllContents(mViewPager.getCurrentItem());
                mSelectAllBtn.setText(isSelectedAll ? R.string.select_cancel_all : R.string.select_all);
                break;

            case R.id.delete_btn:
                // Each action puts the pages into its matching selection mode first, then hands
                // the current page to the host.
                selectMode(ContentsRecyclerAdapter.MODE_SELECT_DELETE);
                mBottomSheetListener.clickedAction(BottomSheetListener.ACTION_DELETE, mAdapter.getItem(mViewPager.getCurrentItem()));
                break;

            case R.id.download_btn:
                // Download is refused when the current page has no media, and selection mode is
                // not entered.
                if (mAdapter.getMediaCount(mViewPager.getCurrentItem()) == 0) {
                    Toast.makeText(getContext(), R.string.empty_data, Toast.LENGTH_SHORT).show();
                    return;
                }

                selectMode(ContentsRecyclerAdapter.MODE_SELECT_DOWNLOAD);
                mBottomSheetListener.clickedAction(BottomSheetListener.ACTION_DOWNLOAD, mAdapter.getItem(mViewPager.getCurrentItem()));
                break;

            case R.id.share_btn:
                selectMode(ContentsRecyclerAdapter.MODE_SELECT_SHARE);
                mBottomSheetListener.clickedAction(BottomSheetListener.ACTION_SHARE, mAdapter.getItem(mViewPager.getCurrentItem()));
                break;
        }
    }

    /**
     * Reads the Wi-Fi Direct state from the WIFIManager singleton. When Wi-Fi Direct is off, it
     * shows the enable dialog unless the user opted out; when it is on, it closes the dialog and
     * starts the BLE request.
     */
    public void checkWifiState() {
        WIFIManager wifiP2PManager = WIFIManager.getInstance(getContext());
        boolean isEnabled = wifiP2PManager.getWifiDirectHelper().isEnabled();

        if (!isEnabled) {
            if (!mPassWifiTimeoutRequest) {
                mWifiEnableDialog.show(getChildFragmentManager());
            }
        } else {
            mWifiEnableDialog.dismissAllowingStateLoss();
            requestToChangeWifiP2pStatus();
        }
    }

    @Override
    public void updateSelectedCnt(int selectedCnt) {
        // Zero shows the title text and leaves the select-all label unchanged. Otherwise the label
        // follows whether the current page is fully selected.
        if (selectedCnt == 0) {
            mContentSelectCntTv.setText(R.string.select_cnt_title);
        } else {
            mSelectAllBtn.setText(mAdapter.isSelectedAll(mViewPager.getCurrentItem()) ? R.string.select_cancel_all : R.string.select_all);
            mContentSelectCntTv.setText(getString(R.string.select_cnt, selectedCnt));
        }

    }

    /**
     * MODE_NONE ends selection: paging, tab clicks, the action buttons and the spinner come back.
     * Any other mode locks paging, hides those views and shows select-all and the count. The pages
     * are updated last.
     */
    public void selectMode(int mode) {
        mIsSelectMode = mode != ContentsRecyclerAdapter.MODE_NONE;
        mViewPager.stopScroll(mIsSelectMode);

        mTabContainer.enableClick(!mIsSelectMode);

        mBtnContainer.setVisibility(mIsSelectMode ? View.GONE : View.VISIBLE);
        mSelectAllBtn.setVisibility(mIsSelectMode ? View.VISIBLE : View.GONE);

        if (mIsSelectMode) {
            // Entering a mode always resets the label to select all.
            mSelectAllBtn.setText(R.string.select_all);
        }

        mContentsSpinner.setVisibility(mIsSelectMode ? View.GONE : View.VISIBLE);
        mContentSelectCntTv.setVisibility(!mIsSelectMode ? View.GONE : View.VISIBLE);

        mAdapter.selectMode(mode);
    }

    /**
     * Both buttons are shown first, then page 1 hides download and page 2 hides share; page 0
     * keeps both.
     */
    private void initButtonList(int position) {
        mDownloadBtn.setVisibility(View.VISIBLE);
        mShareBtn.setVisibility(View.VISIBLE);

        if (position == 1) {
            mDownloadBtn.setVisibility(View.GONE);
        } else if (position == 2) {
            mShareBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void longClicked() {

    }

    @Override
    public void deletedItem(int tabType, long dateTime, String fileName) {
        // The tab type codes map to the all, local and remote fragments. Any other code is
        // ignored.
        switch (tabType) {
            case DELETE_ALL:
                mAdapter.getAllMediaFragment().deleteAsRange(dateTime, fileName);
                break;

            case DELETE_LOCAL:
                mAdapter.getLocalMediaFragment().deleteAsRange(dateTime, fileName);
                break;

            case DELETE_REMOTE:
                mAdapter.getRemoteMediaFragment().deleteAsRange(dateTime, fileName);
                break;
        }
    }

    @Override
    public void downloadedItem(int tabType, int mediaType, String parentDate, String filename) {
        // Only the all and local codes are handled. Other values are ignored.
        if (tabType == REFRESH_ALL) {
            mAdapter.getAllMediaFragment().downloadedMedia(mediaType, parentDate, filename);
        } else if (tabType == REFRESH_LOCAL) {
            mAdapter.getLocalMediaFragment().downloadedMedia(mediaType, parentDate, filename);
        }
    }

    @Override
    public void refreshByDownloaded(int tabType) {
        if (tabType == REFRESH_ALL) {
            mAdapter.getAllMediaFragment().refresh();
        } else if (tabType == REFRESH_LOCAL) {
            mAdapter.getLocalMediaFragment().refresh();
        }
    }

    @Override
    public void loadedMediaList() {
        mWifiP2pConnectingDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the buttons and tab highlight in step with swipes. selected below does the reverse
        // and moves the pager when a tab is tapped.
        initButtonList(position);
        mTabContainer.setCurrentPosition(position);
    }

    @Override
    public void selected(int position) {
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Handles a Wi-Fi status reported by the device. An enabled status shows the enable dialog if
     * local Wi-Fi Direct is off. Otherwise it connects to the SSID, unless the user opted out or
     * the fragment is detached. A disabled status disconnects with a timeout toast.
     */
    public void changeWifiP2pStatus(Context context, boolean enabled, String ssid) {
        Log.e(TAG, "change wifi p2p status - " + enabled + " / " + ssid + " / " + getWifiManager().getWifiDirectHelper().isEnabled() + " / " + mPassWifiP2pConnectRequest + " / " + isAdded());

        if (enabled) {
            if (!getWifiManager().getWifiDirectHelper().isEnabled()) {
                mWifiEnableDialog.show(getChildFragmentManager());
            } else if (!mPassWifiP2pConnectRequest) {
                if (isAdded()) {
                    // The time is stamped even when no connect follows, which still throttles
                    // touch requests.
                    mLastCalledWifiCommandTime = System.currentTimeMillis();

                    if (ssid != null) {
                        // A connect is attempted only while MainActivity is the application's
                        // current activity.
                        if (GlobalApplication.getGlobalApplicationContext().getCurrentActivity() instanceof MainActivity) {
                            if (!mWifiP2pConnectingDialog.isAdded()) {
                                mWifiP2pConnectingDialog.doShow(getChildFragmentManager());
                            }

                            Log.e(TAG, "change wifi p2p status - " + ssid + "");

                            getWifiManager().connect(ssid, 5);
                        }
                    }
                }
            }
        } else {
            // Set before disconnecting so the 500 ms alert skips its generic toast; the timeout
            // toast below takes its place.
            mIsP2PDisconnectedByTimeout = true;
            getWifiManager().disconnect();

            Toast.makeText(context, R.string.wifi_disconnected_time_out, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the device over BLE to turn its Wi-Fi on for WIFI_CONNECT_TIME_OUT, provided local
     * Wi-Fi Direct is on and the user has not cancelled connecting. With local Wi-Fi off, it shows
     * the enable dialog instead, unless the user opted out or the fragment is detached.
     */
    private void requestToChangeWifiP2pStatus() {
        if (getWifiManager().getWifiDirectHelper().isEnabled()) {
            if (!mPassWifiP2pConnectRequest) {
                getBLEManager().commandSetWifiStatusAsDelay(true, WIFI_CONNECT_TIME_OUT, new BLEManagerCommander.CommandCallback() {
                    @Override
                    public void completedCommandResponse(boolean state, JSONObject receiveMessage, BluetoothDevice device) throws JSONException {
                        // A failed command does nothing, and no retry is scheduled.
                        if (state) {
                            mLastCalledWifiCommandTime = System.currentTimeMillis();

                            // The reply can arrive after the fragment has detached; getContext is
                            // then null and the reply is dropped.
                            if (getContext() != null) {
                                if (receiveMessage.has("result")) {
                                    // Records 11 on the application as the origin of this request.
                                    GlobalApplication.getGlobalApplicationContext().setRequestWifiChangedFrom(11);

                                    JSONObject result = receiveMessage.getJSONObject("result");
                                    boolean enabled = result.getBoolean("enabled");

                                    // Enabled with an SSID connects now, enabled without one
                                    // retries in 2,000 ms, and disabled leads to one of the
                                    // dialogs.
                                    if (enabled) {
                                        if (result.has("ssid")) {
                                            String ssid = result.getString("ssid");
                                            changeWifiP2pStatus(getContext(), true, ssid);
                                        } else {
                                            mMainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestToChangeWifiP2pStatus();
                                                }
                                            }, 1000 * 2);
                                        }
                                    } else {
                                        // The device reports Wi-Fi off. If local Wi-Fi Direct is
                                        // also off, the user is prompted; otherwise the connecting
                                        // dialog is shown.
                                        if (!getWifiManager().getWifiDirectHelper().isEnabled()) {
                                            mWifiEnableDialog.show(getChildFragmentManager());
                                        } else if (!mWifiP2pConnectingDialog.isAdded()) {
                                            mWifiP2pConnectingDialog.doShow(getChildFragmentManager());
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        } else {
            if (!mPassWifiTimeoutRequest && isAdded()) {
                mWifiEnableDialog.show(getChildFragmentManager());
            }
        }
    }

    /**
     * Implemented by the host activity, which receives one of the three ACTION codes along with
     * the pager's current page.
     */
    public interface BottomSheetListener {
        int ACTION_DOWNLOAD = 100;
        int ACTION_SHARE = 101;
        int ACTION_DELETE = 102;

        void clickedAction(int action, MediaBaseFragment fragment);
    }
}
