package com.quareza.e1000.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quareza.e1000.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.CameraNearby;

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
        assertEquals(999976, shadowOf(service).getLastForegroundNotificationId());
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
        assertEquals("Stop recording", text(notificationView(), R.id.notify_record));
    }

    @Test
    public void droppedLinkShowsDisconnected() {
        mNearby.mCamera.switchOff();
        mNearby.mPhone.settle(10000);
        assertEquals("Disconnected", text(notificationView(), R.id.connect_state));
    }
}
