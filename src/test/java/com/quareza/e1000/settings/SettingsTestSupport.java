package com.quareza.e1000.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.adapter.main.SettingRecyclerAdapter;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.dialog.ProgressLoadingDialog;
import com.quareza.e1000.service.NotificationTopService;
import com.quareza.e1000.view.TabContainerView;

import java.time.Duration;

import kr.co.quareza.pbe_device_sdk.manager.database.DB;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraStandIn;
import testsupport.Singletons;

/**
 * Test support for the settings screens: a camera stand-in paired the way BTListActivity pairs it,
 * the link service running as in the app, and taps on setting rows and tabs.
 */
final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void resetSingletons() {
        Singletons.reset(BLEManager.class, DB.class, WIFIManager.class, NormalDB.class, ProgressLoadingDialog.class, androidx.localbroadcastmanager.content.LocalBroadcastManager.class);
    }

    /** A powered camera; not paired yet. */
    static CameraStandIn camera() {
        resetSingletons();
        CameraStandIn camera = new CameraStandIn(app());
        camera.setPhoneBluetooth(true);
        camera.switchOn();
        return camera;
    }

    /** Pairs with the password and starts the link service, which follows the camera's notifications. */
    static BLEManager pair(CameraStandIn camera) {
        BLEManager ble = BLEManager.getInstance(app());
        ble.connect(camera.getDevice(), camera.getId(), 3, cb -> cb.setPassword("0000"));
        idle(2000);
        assertEquals(BLEManagerController.ConnectStateListener.STATE.CONNECTED, ble.getCurrentStep());
        Robolectric.buildService(NotificationTopService.class).create();
        idle(100);
        return ble;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lays the list out tall enough for every row to have a holder. */
    static void layout(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 6000);
    }

    /** Adapter position of the row titled titleRes, -1 when there is none. */
    static int rowOf(RecyclerView recycler, int titleRes) {
        SettingRecyclerAdapter adapter = (SettingRecyclerAdapter) recycler.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).mTitle == titleRes) {
                return i;
            }
        }
        return -1;
    }

    static View rowView(RecyclerView recycler, int titleRes) {
        layout(recycler);
        int position = rowOf(recycler, titleRes);
        if (position < 0) {
            throw new AssertionError("no row " + app().getString(titleRes));
        }
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static void clickRow(RecyclerView recycler, int titleRes) {
        rowView(recycler, titleRes).findViewById(R.id.container).performClick();
        idle(100);
    }

    static void clickSwitch(RecyclerView recycler, int titleRes) {
        rowView(recycler, titleRes).findViewById(R.id.status).performClick();
        idle(500);
    }

    /** A finger lifted on one tab of a tab row, as TabContainerView reads it. */
    static void tapTab(RecyclerView recycler, int titleRes, int index) {
        TabContainerView tabs = rowView(recycler, titleRes).findViewById(R.id.base_container);
        tapTab(tabs, index);
    }

    static void tapTab(TabContainerView tabs, int index) {
        View tab = ((ViewGroup) tabs).getChildAt(index);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(500);
    }

    /** The shown dialog of this class, or null. */
    static <T extends DialogFragment> T dialog(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
