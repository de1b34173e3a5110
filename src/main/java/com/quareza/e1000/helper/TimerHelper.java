/*
 * start() zeroes the count and posts the first tick one second out; each tick adds a fixed second,
 * formats the total and posts itself again, so the count is ticks run, not measured clock time.
 * stop() removes the pending tick, which ends the chain, and destroy() also drops anything else
 * queued on the handler.
 */
package com.quareza.e1000.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Ticks every whole second on the given looper from start() until stop(), handing the time since
 * start (whole seconds, so its parity changes every tick, and "HH:mm:ss") to the listener.
 */
public class TimerHelper {
    private static final long TICK_MILLIS = 1000;

    private final Handler mHandler;
    private final Listener mListener;
    private long mElapsedMillis;
    private boolean mIsRunning;

    public interface Listener {
        void updateTime(long seconds, String formattedTime);
    }

    public TimerHelper(Looper looper, Listener listener) {
        mHandler = new Handler(looper);
        mListener = listener;
    }

    public void start() {
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        mElapsedMillis = 0;
        mHandler.postDelayed(mTick, TICK_MILLIS);
    }

    public void stop() {
        mIsRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    public void destroy() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mElapsedMillis += TICK_MILLIS;
            long seconds = mElapsedMillis / 1000;
            // For 3725 s: 3725/3600 = 1, (3725/60)%60 = 2, 3725%60 = 5, giving "01:02:05"; hours
            // are not wrapped at 24.
            String formattedTime = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
            if (mListener != null) {
                mListener.updateTime(seconds, formattedTime);
            }
            mHandler.postDelayed(this, TICK_MILLIS);
        }
    };
}
