/*
 * Exercises the foreground status notification posted by NotificationTopService and the GPS
 * forwarding that service drives. setUp connects the camera and starts the service the way the
 * pairing screen does; notificationView then inflates the latest foreground notification's big
 * layout so its texts can be read and its buttons clicked. The GPS test toggles the enabled_gps
 * flag, sends the tracking action, feeds locations through the shadow LocationManager and reads
 * where they land on the camera.
 */
package com.quareza.e1000.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quareza.e1000.R;
import com.quareza.e1000.manager.StoredDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.CameraNearby;
import testsupport.CameraRig;

/** Job 2: the link service's status notification and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTopServiceTest {
    private CameraNearby mNearby;

    @Before
    public void setUp() {
        mNearby = new CameraNearby();
        mNearby.connect();
        // As the pairing screen does once the camera is connected.
        mNearby.mApp.startService(new Intent(mNearby.mApp, NotificationTopService.class));
        mNearby.mPhone.settle(500);
    }

    @After
    public void tearDown() {
        mNearby.close();
    }

    private View notificationView() {
        NotificationTopService service = (NotificationTopService) mNearby.mPhone.service(NotificationTopService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Pins the foreground notification id, so a notification posted under another id fails
        // here instead of being read silently.
        assertEquals(999976, shadowOf(service).getLastForegroundNotificationId());
        // apply builds a new view from the RemoteViews each call, so a view read after an update
        // needs a fresh call.
        return notification.bigContentView.apply(mNearby.mApp, new FrameLayout(mNearby.mApp));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationShowsTheCameraAndItsRecordButtonRecords() {
        View view = notificationView();
        assertEquals("Connected", text(view, R.id.connect_state));
        assertEquals("80", text(view, R.id.battery_value));
        assertEquals("Record", text(view, R.id.notify_record));

        view.findViewById(R.id.record_btn).performClick();
        mNearby.mPhone.settle(1000);
        assertTrue(mNearby.mCamera.mState.mRecording);
        // Inflated again because the earlier view still shows the notification from before the
        // tap.
        assertEquals("Stop recording", text(notificationView(), R.id.notify_record));
    }

    @Test
    public void droppedLinkShowsDisconnected() {
        mNearby.mCamera.switchOff();
        // The 10000 ms settle gives the app room to notice the lost link before the label is read.
        mNearby.mPhone.settle(10000);
        assertEquals("Disconnected", text(notificationView(), R.id.connect_state));
    }

    @Test
    public void gpsSyncRestartsAfterAStopAndEndsWithTheService() throws InterruptedException {
        // connecting ran the tracking step with GPS sync off, which stopped a tracking never started
        StoredDataManager.getInstance().setData(mNearby.mApp, "gps_interval", 50);
        gpsSync(true);
        at(37.5, 127.0);
        CameraRig.until(() -> mNearby.mCamera.mState.mLatitude == 37.5);

        gpsSync(false);    // switched off and on again at once
        gpsSync(true);
        at(35.1, 129.0);
        // Reaching 35.1 shows tracking started again after the immediate stop, instead of staying
        // stopped.
        CameraRig.until(() -> mNearby.mCamera.mState.mLatitude == 35.1);

        mNearby.mApp.stopService(new Intent(mNearby.mApp, NotificationTopService.class));
        mNearby.mPhone.settle(500);
        at(33.5, 126.5);
        Thread.sleep(500);    // the polling thread sleeps in real time
        mNearby.mPhone.settle(500);
        // Still 35.1: the 33.5 fix sent after stopService never reached the camera, so tracking
        // ended with the service.
        assertEquals(35.1, mNearby.mCamera.mState.mLatitude, 0);
    }

    private void gpsSync(boolean enabled) {
        StoredDataManager.getInstance().setData(mNearby.mApp, "enabled_gps", enabled);
        // The flag is written first because it is read when the tracking action arrives.
        mNearby.mApp.startService(new Intent(mNearby.mApp, NotificationTopService.class).setAction(NotificationTopService.ACTION_LOCATION_TRACKING));
        mNearby.mPhone.settle(100);
    }

    private void at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Delivered as a NETWORK_PROVIDER fix through the shadow manager to the listeners the app
        // registered.
        shadowOf((LocationManager) mNearby.mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
