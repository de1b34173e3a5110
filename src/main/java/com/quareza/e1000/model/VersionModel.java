/*
 * Fetches the server's app version record and tracks, in default shared preferences, which app
 * version code last ran. get() runs one POST at a time, guarded by mIsWorking, and passes the
 * parsed success flag, code and version to the Listener. The other methods read the installed
 * package's version code and name, and compare the code with the stored one.
 */
package com.quareza.e1000.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.quareza.e1000.helper.RestApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.POST;

public class VersionModel {
    public interface Service {
        @POST("/pb/version/get")
        Call<JsonObject> getVersion();
    }

    public interface Listener {
        void completedGetVersion(boolean isSuccess, int code, String version);
    }

    /**
     * True while a version request is pending. Both callbacks clear it before the listener runs,
     * so the listener may call get() again.
     */
    private boolean mIsWorking;
    private Listener mListener;

    public VersionModel(Listener listener) {
        this.mListener = listener;
    }

    public void get() {
        // A call made while a request is pending is dropped and gets no listener callback of its
        // own.
        if (!mIsWorking) {
            mIsWorking = true;
            RestApiClient.getInstance().create(Service.class).getVersion().enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    mIsWorking = false;
                    // Defaults used when the body is missing: false, -1, null. A success without a
                    // result object reports true, -1, null.
                    boolean isSuccess = false;
                    int code = -1;
                    String version = null;
                    JsonObject body = response.body();
                    if (body != null) {
                        isSuccess = body.get("success").getAsBoolean();
                        if (isSuccess && body.has("result")) {
                            JsonObject result = body.getAsJsonObject("result");
                            code = result.get("code").getAsInt();
                            version = result.get("version").getAsString();
                        }
                    }
                    mListener.completedGetVersion(isSuccess, code, version);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    mIsWorking = false;
                    mListener.completedGetVersion(false, -1, null);
                }
            });
        }
    }

    public int getAppVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reports whether the installed version code differs from the one stored by the previous call,
     * then stores the current one, so it returns true once per change. Example: stored 12 and
     * installed 13 returns true and stores 13; the next call returns false. With nothing stored,
     * the default -1 makes the first call true.
     */
    public boolean isUpdatedVersion(Context context) {
        int versionCode = getStoredVersion(context);
        setStoredVersion(context, getAppVersionCode(context));
        return versionCode != getAppVersionCode(context);
    }

    private void setStoredVersion(@NonNull Context context, int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("storedVersion", value);
        editor.apply();
    }

    private int getStoredVersion(@NonNull Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("storedVersion", -1);
    }

    public String getAppVersionName(Context context) {
        if (context != null) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}
