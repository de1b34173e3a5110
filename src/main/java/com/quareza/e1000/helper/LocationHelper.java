package com.quareza.e1000.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import kr.co.quareza.pbe_device_sdk.manager.helper.PermissionHelper;

/**
 * 위치설정 변경 및 위치 좌표 데이터 요청하는 기능
 */
public class LocationHelper extends BroadcastReceiver {
    private Context mContext;
    private LocationApplyListener mListener;
    private LocationManager mManager;

    private Thread mLocationThread;
    private boolean mIsThreadStop;
    private boolean mIsTracking;

    /**
     * Stored as a long because Thread.sleep takes milliseconds as a long; the polling thread
     * rereads it each pass, so a later call changes the period without a new thread.
     */
    private long mForceUpdatePeriod;

    public static final int LOCATION_STATE_OFF = 0;
    public static final int LOCATION_STATE_ON = 1;
    public static final int LOCATION_STATE_PERMISSION = 2;
    public static final int LOCATION_STATE_ERROR = 3;

    /**
     * Starts as ERROR until a PROVIDERS_CHANGED broadcast or a failed permission check sets a real
     * state.
     */
    private int mLocationState = LOCATION_STATE_ERROR;
    private LocationListener mLocationListener;
    private PermissionHelper mPermissionHelper;

    /**
     * Both coarse and fine location must be granted for any check here to pass.
     */
    private String[] mPermission = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public interface LocationApplyListener {
        void locationState(int state);
    }

    public interface LocationChangeListener {
        void changedLocation(Location location);
    }

    public LocationHelper(Context context, LocationApplyListener listener) {
        mContext = context;
        mListener = listener;

        // Every other method uses mManager without a null check except isEnabledGPS.
        mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mPermissionHelper = PermissionHelper.getInstance();
    }

    /**
     * 위치설정 변경 감지 등록
     */
    public void register() {
        // Without a context there is nothing to register with, so it returns silently.
        if (mContext == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Only provider on/off changes are received; onReceive turns them into LOCATION_STATE_ON
        // or OFF.
        mContext.registerReceiver(this, filter);
    }

    /**
     * 위치설정 변경 감지 해제
     */
    public void unregister() {
        if (mContext != null) {
            try {
                // Unregistering a receiver that was never registered throws, so the exception is
                // caught and logged.
                mContext.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 위치정보 업데이트 종료
     */
    public void stopTracking() {
        mIsTracking = false;
        // The interrupt ends the polling thread's sleep and with it the thread.
        mIsThreadStop = true;
        if (mLocationListener != null) {
            mManager.removeUpdates(mLocationListener);
        }

        if (mLocationThread != null) {
            mLocationThread.interrupt();
            mLocationThread = null;
        }
    }

    public boolean isTracking() {
        return mIsTracking;
    }

    /**
     * 시스템에 적용된 위치설정 상태 반환 </br>
     * LocationHelper.LOCATION_STATE_OFF = 0 </br>
     * LocationHelper.LOCATION_STATE_ON = 1 </br>
     * LocationHelper.LOCATION_STATE_PERMISSION = 2 </br>
     * LocationHelper.LOCATION_STATE_ERROR = 3 </br>
     *
     * @return int 위치설정 상태 반환
     */
    public int getCurrentState() {
        return mLocationState;
    }

    /**
     * 필요한 권한 여부 검사하는 기능
     *
     * @return 필요한 권한여부
     */
    public boolean needPermission() {
        return !mPermissionHelper.checkSelectedPermissionAccepted(mContext, mPermission);
    }

    /**
     * GPS위치설정 여부 검사하는 기능
     *
     * @return GPS위치설정 여부
     */
    public boolean isEnabledGPS() {
        // True when either the network or the GPS provider is on, even though updates here only
        // use the network provider.
        return mManager != null &&
                (mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || mManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public Location getLastKnownLocation() {
        if (mPermissionHelper.checkSelectedPermissionAccepted(mContext, mPermission)) {
            // Returns only the cached network fix, which may be null when none exists yet.
            return mManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return null;
    }

    /**
     * 위치 정보 가져오는 쓰레드 사용하여 위치 업데이트 하는 기능 </br>
     * 위치 설정 변경하기 위해서 새로 지정된 주기 시간 필요
     *
     * @param updatingPeriod 위치정보 업데이트 주기시간
     * @param listener       위치정보 업데이트 결과 리스너
     */
    public void trackingLocationAsForce(final int updatingPeriod, final LocationChangeListener listener) {
        mForceUpdatePeriod = updatingPeriod;

        // Only one polling thread is created; later calls just change the period and keep the
        // first listener.
        if (mLocationThread == null) {
            // A stopTracking without a running thread leaves the flag set; a new thread starts clear.
            mIsThreadStop = false;
            mLocationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!mIsThreadStop) {
                        // Without the location permission the listener receives null.
                        Location location = getLastKnownLocation();
                        // The listener can receive null when there is no cached network location.
                        listener.changedLocation(location);
                        try {
                            Thread.sleep(mForceUpdatePeriod);
                        } catch (InterruptedException e) {
                            // stopTracking interrupts only this thread, so it ends even when a
                            // newer thread has already cleared the flag.
                            break;
                        }
                    }
                    // Clears the stop flag so a later call can start a new thread that runs.
                    mIsThreadStop = false;
                }
            });
            mLocationThread.start();
        }
    }

    /**
     * 주기적으로 위치 정보 받아오는 LocationManager 사용하여 위치 업데이트 하는 기능 </br>
     * 위치 설정 변경하기 위해서 새로 지정된 주기 시간 필요
     *
     * @param updatingPeriod 위치정보 업데이트 주기시간
     * @param listener       위치정보 업데이트 결과 리스너
     */
    @SuppressLint("MissingPermission")
    public void trackingLocation(int updatingPeriod, final LocationChangeListener listener) {
        if (mPermissionHelper.checkSelectedPermissionAccepted(mContext, mPermission)) {
            // The LocationListener is created once and keeps the first listener, so later calls
            // with a different listener still report to the first one.
            if (mLocationListener == null) {
                mLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (listener != null) {
                            listener.changedLocation(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
            }

            // Removing earlier updates first stops duplicate registrations when the period
            // changes.
            mManager.removeUpdates(mLocationListener);

            if (mPermissionHelper.checkSelectedPermissionAccepted(mContext, mPermission)) {
                mIsTracking = true;
                // Zero minimum distance means updates are bounded only by time, every
                // updatingPeriod milliseconds.
                mManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updatingPeriod, 0, mLocationListener);
                if (listener != null) {
                    // Sends the cached fix at once so the caller does not wait a full period for
                    // the first value.
                    Location location = mManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    listener.changedLocation(location);
                }
            }
        } else {
            // Without permission nothing is requested, and the state listener is told to ask for
            // it.
            mLocationState = LOCATION_STATE_PERMISSION;
            mListener.locationState(LOCATION_STATE_PERMISSION);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            // Only the network provider decides ON or OFF here, so turning on GPS alone reports
            // OFF.
            boolean isEnabled = mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            mLocationState = isEnabled ? LOCATION_STATE_ON : LOCATION_STATE_OFF;
            if (mListener != null) {
                mListener.locationState(mLocationState);
            }
        }
    }
}
