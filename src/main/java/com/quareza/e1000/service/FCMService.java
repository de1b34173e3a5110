/*
 * Handles incoming Firebase data messages and raises a new-firmware alert. NotifyManager is called
 * only for a message whose push_id parses to 1000 and whose firmware_version is newer than the
 * version saved under firmware_version. A non-numeric value makes parseInt throw, and the catch
 * absorbs it.
 */
package com.quareza.e1000.service;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quareza.e1000.manager.NotifyManager;
import com.quareza.e1000.manager.StoredDataManager;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    private static final int MESSAGE_ID_NEW_FIRMWARE = 1000;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        try {
            if (data.containsKey("push_id")) {
                int pushId = Integer.parseInt(data.get("push_id"));
                if (pushId == MESSAGE_ID_NEW_FIRMWARE) {
                    if (data.containsKey("firmware_version")) {
                        int version = Integer.parseInt(data.get("firmware_version"));
                        int storedVersion = (int) StoredDataManager.getInstance().getData(this, "firmware_version", -1);

                        Log.e("fcm", "received message");

                        // A stored value of -1 means no firmware version has been saved, so
                        // nothing is shown. Example: stored 5 and received 6 raises the alert;
                        // stored 6 and received 6 does not.
                        if (storedVersion != -1 && storedVersion < version) {
                            NotifyManager.getInstance().init(getApplicationContext()).makePushAlert(this, pushId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
