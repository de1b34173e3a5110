/*
 * Checks that a firmware data message delivered to FCMService posts an update notification only
 * when its version is newer than the one stored for the connected camera. setUp resets
 * NotifyManager, binds it to this test's application and stores firmware version 103. push builds
 * a fresh service and hands it a message with push_id 1000 and the given version, as FCM would
 * deliver it.
 */
package com.quareza.e1000.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.quareza.e1000.activity.ReadyActivity;
import com.quareza.e1000.manager.NotifyManager;
import com.quareza.e1000.manager.StoredDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Singletons;

/** Firmware push (job 15): a data message as FCM hands it to the service. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private Application mApp;
    private NotificationManager mNotificationManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Reset first so init binds NotifyManager to this test's application instead of one kept
        // from an earlier test.
        Singletons.reset(NotifyManager.class);
        NotifyManager.getInstance().init(mApp);
        mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // the connected camera's firmware, 1.0.3
        StoredDataManager.getInstance().setData(mApp, "firmware_version", 103);
    }

    private void push(String firmwareVersion) {
        // setupService creates the service; onMessageReceived is then called directly with the
        // built data message.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage.Builder("e1000@fcm.googleapis.com")
                .addData("push_id", "1000").addData("firmware_version", firmwareVersion).build());
    }

    @Test
    public void newerFirmwareShowsTheNotificationOpeningTheApp() {
        push("104");
        // Looked up under 1000, the same value sent as push_id; 104 is newer than the stored 103,
        // so a notification must be there.
        Notification notification = shadowOf(mNotificationManager).getNotification(1000);
        assertNotNull(notification);
        // Tapping the notification must open ReadyActivity; the saved intent inside its
        // PendingIntent names the target class.
        assertEquals(ReadyActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sameFirmwareShowsNothing() {
        // 103 equals the stored 103, so nothing may be posted under 1000.
        push("103");
        assertNull(shadowOf(mNotificationManager).getNotification(1000));
    }
}
