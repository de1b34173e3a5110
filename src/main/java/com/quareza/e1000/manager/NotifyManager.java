/*
 * Builds and posts the app's notifications through a singleton holding the system
 * NotificationManager: an ongoing connection notification, the top status notification whose
 * record, photo and close buttons send actions to NotificationTopService, a download progress
 * notification whose dismissal broadcasts a cancel action, and push alerts looked up by id. Every
 * builder comes from createBuilder, which registers one shared channel id with high importance
 * when sound is requested and low importance otherwise. init must run first: makeTopNotification
 * and cancelNotification check for the manager, but the other notification methods use it
 * directly.
 */
package com.quareza.e1000.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.ReadyActivity;
import com.quareza.e1000.helper.Util;
import com.quareza.e1000.item.NotifyStatusItem;
import com.quareza.e1000.service.NotificationTopService;

import java.util.HashMap;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item.DeviceStatusItem;

public class NotifyManager {

    public static final int CONNECTION_NOTIFY_ID = 101;
    public static final int IMAGE_DOWNLOAD_NOTIFY_ID = 102;
    public static final int NOTIFICATION_TOP_ID = 999976;
    public static final int ENABLE_TAKE_PHOTO = 100;

    private static NotifyManager mInstance;
    private NotificationManager mNotificationManager;

    /**
     * Maps a push id to {title string resource, subtitle string resource}.
     */
    private final HashMap<Integer, Integer[]> mPushIds = new HashMap<Integer, Integer[]>();

    public static NotifyManager getInstance() {
        if (mInstance == null) {
            mInstance = new NotifyManager();
        }

        return mInstance;
    }

    public NotifyManager () {
        // Push id 1000 is the only registered entry, so makePushAlert posts only the firmware
        // alert.
        mPushIds.put(1000, new Integer[]{R.string.push_firmware_alert_title, R.string.push_firmware_alert_subtitle});
    }

    public NotifyManager init(final Context context) {
        if(mNotificationManager == null){
            // Only the first call sets the manager; later contexts are ignored.
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mInstance;
    }

    /**
     * Posts the notify_connect_view layout under the given id; isAlarm selects the high-importance
     * builder, and isSilent sets only-alert-once so reposting the same id does not alert again.
     */
    public void makeTopNotification(final Context context, final int id, final NotifyStatusItem state, final int progress, final boolean isAlarm, final boolean isSilent) {
        if (mNotificationManager != null) {
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent.getService(context, 0, intent, Util.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            final PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 0, intent, Util.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_connect_view);

            final NotificationCompat.Builder builder = createBuilder(context, mNotificationManager, isAlarm);
            builder.setSmallIcon(R.mipmap.ic_app_icon);
            builder.setContentIntent(pendingIntent);
            builder.setContent(remoteViews);
            builder.setOnlyAlertOnce(isSilent);
            // Ongoing, so the user cannot swipe it away.
            builder.setOngoing(true);

            mNotificationManager.notify(id, builder.build());
        }
    }

    /**
     * Builds but does not post the status notification; when disconnected, only the state text and
     * the close button are set.
     */
    public Notification notificationTop(final Context context, final boolean isConnected, final DeviceStatusItem deviceInfo, final boolean isRecording, final int takePhotoState) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_top_status);
        remoteViews.setTextViewText(R.id.connect_state, context.getString(isConnected ? R.string.connected_2 : R.string.disconnected_2));

        if (isConnected) {
            if (deviceInfo != null) {
                // The battery text is set only when device info is present; otherwise the layout's
                // own text stays.
                remoteViews.setTextViewText(R.id.battery_value, String.valueOf(deviceInfo.mBatteryLevel));
            }

            remoteViews.setTextViewText(R.id.notify_record, context.getString(isRecording ? R.string.record_stop : R.string.record));

            remoteViews.setImageViewResource(R.id.notify_record_back, isRecording ? R.drawable.bg_circle_red : R.drawable.bg_ring_grey);
            remoteViews.setImageViewResource(R.id.notify_record_front, isRecording ? R.drawable.icon_record_pause_small : R.drawable.icon_record_record_small);

            // The photo button background switches only when the take-photo state is above
            // ENABLE_TAKE_PHOTO (100).
            remoteViews.setImageViewResource(R.id.notify_photo_back, (takePhotoState > ENABLE_TAKE_PHOTO) ? R.drawable.bg_circle_grey_2 : R.drawable.bg_ring_grey);

            // All three buttons use request code 0, but their actions differ, so each gets its own
            // PendingIntent.
            Intent photoAction = new Intent(context, NotificationTopService.class).setAction("action_take_photo");
            remoteViews.setOnClickPendingIntent(R.id.photo_btn, getPendingIntent(context, photoAction));

            Intent recordAction = new Intent(context, NotificationTopService.class).setAction("action_record");
            remoteViews.setOnClickPendingIntent(R.id.record_btn, getPendingIntent(context, recordAction));
        }

        Intent closeAction = new Intent(context, NotificationTopService.class).setAction("action_close");
        remoteViews.setOnClickPendingIntent(R.id.close,  getPendingIntent(context, closeAction));

        final NotificationCompat.Builder builder = createBuilder(context, mNotificationManager, false);

        if(deviceInfo != null) {
            // The icon is found by name, so level 57 looks up the drawable "battery_57"; if no
            // such drawable exists, getResourceId yields 0.
            builder.setSmallIcon(getResourceId("battery_" + deviceInfo.mBatteryLevel, context));
        } else {
            builder.setSmallIcon(R.mipmap.ic_app_icon);
        }

        builder.setColor(ContextCompat.getColor(context, R.color.black));

        // On Android 12 and later, the layout is set as the big content view inside a decorated
        // custom view style; earlier versions use it as the plain content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomBigContentView(remoteViews);
        } else {
            builder.setContent(remoteViews);
        }

        return builder.build();
    }

    public Notification makeDownloadProgress(final Context context, final int fileLength, final int progress) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_fota_download_layout);
        // The progress is a percentage on a 0–100 bar, so 42 places the bar at 42 and labels it
        // "42%".
        remoteViews.setProgressBar(R.id.progress, 100, progress, false);
        remoteViews.setTextViewText(R.id.progress_level, progress + "%");

        // In night mode, the title and percentage text are drawn white.
        if (isDarkTheme(context)) {
            remoteViews.setTextColor(R.id.progress_title, Color.WHITE);
            remoteViews.setTextColor(R.id.progress_level, Color.WHITE);
        }

        final Intent intentCancel = new Intent("com.quareza.e1000.ACTION_DOWNLOAD_CANCEL");
        final PendingIntent cancelPendingIntent =
                PendingIntent.getBroadcast(context, 0, intentCancel, Util.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        final NotificationCompat.Builder builder = createBuilder(context, mNotificationManager, false);
        builder.setSmallIcon(R.mipmap.ic_app_icon);
        builder.setContent(remoteViews);
        // Dismissing the notification broadcasts the download-cancel action.
        builder.setDeleteIntent(cancelPendingIntent);

        return builder.build();
    }

    /**
     * Ids without an entry in mPushIds are ignored; tapping the alert opens ReadyActivity and
     * removes the notification.
     */
    public void makePushAlert(final Context context, final int id) {
        if (mPushIds.containsKey(id)) {
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, ReadyActivity.class), Util.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            final NotificationCompat.Builder builder = createBuilder(context, mNotificationManager, true);
            builder.setSmallIcon(R.mipmap.ic_app_icon);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(context.getString(mPushIds.get(id)[0]));
            builder.setContentText(context.getString(mPushIds.get(id)[1]));
            builder.setAutoCancel(true);
            mNotificationManager.notify(id, builder.build());
        }
    }

    public void cancelNotification(final int id){
        if(mNotificationManager != null){
            mNotificationManager.cancel(id);
        }
    }

    /**
     * Checks only notifications currently shown by this app and needs init to have set the
     * manager.
     */
    public boolean hasNotification(final int id){
        boolean hasId = false;
        final StatusBarNotification[] activeNotifications = mNotificationManager.getActiveNotifications();

        for (StatusBarNotification notification : activeNotifications) {
            if(notification.getId() == id){
                hasId = true;
                break;
            }
        }

        return hasId;
    }

    /**
     * Shares request code 0 with every button intent; FLAG_UPDATE_CURRENT makes a later intent
     * with the same action overwrite the extras of the earlier one.
     */
    private PendingIntent getPendingIntent(Context context, Intent intent) {
        return PendingIntent.getForegroundService(context, 0, intent, Util.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Registers the channel on every call, using the same id for both importances, then gives the
     * builder the app icon, the current time and auto-cancel as defaults that callers may
     * override.
     */
    private NotificationCompat.Builder createBuilder(Context context, NotificationManager manager, boolean hasSound) {
        NotificationChannel notificationChannel;

        if (hasSound) {
            notificationChannel = new NotificationChannel("fitt_pb-channel-8", "fitt360_pb", NotificationManager.IMPORTANCE_HIGH);

        } else {
            notificationChannel = new NotificationChannel("fitt_pb-channel-8", "fitt360_pb", NotificationManager.IMPORTANCE_LOW);

        }
        manager.createNotificationChannel(notificationChannel);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        builder.setSmallIcon(R.mipmap.ic_app_icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        return builder;
    }

    private boolean isDarkTheme(Context context) {
        // Masks uiMode down to its night bits and compares them with the night-yes value.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Resolves a drawable id by name in the app's own package; a missing name or a failed package
     * lookup both leave the result at 0.
     */
    private int getResourceId(final String name, final Context context) {
        int result = 0;

        try {
            final Context otherContext = context.createPackageContext(context.getPackageName(), 0);
            final Resources resources = otherContext.getResources();
            result = resources.getIdentifier(name, "drawable", context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }
}
