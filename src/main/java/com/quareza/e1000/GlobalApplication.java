package com.quareza.e1000;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quareza.e1000.manager.NotifyManager;

/**
 * The manifest's application: keeps the screen in front (null while the app is in the background)
 * and which screen asked for the last Wi-Fi change, and sets up the notification manager before
 * any screen or service uses it.
 */
public class GlobalApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static GlobalApplication mInstance;

    private Activity mCurrentActivity;
    private int mRequestWifiChangedFrom;

    public static GlobalApplication getGlobalApplicationContext() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        NotifyManager.getInstance().init(this);
        registerActivityLifecycleCallbacks(this);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;
    }

    public int getRequestWifiChangedFrom() {
        return mRequestWifiChangedFrom;
    }

    public void setRequestWifiChangedFrom(int requestWifiChangedFrom) {
        mRequestWifiChangedFrom = requestWifiChangedFrom;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The screen in front went to the background without another screen taking its place.
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
