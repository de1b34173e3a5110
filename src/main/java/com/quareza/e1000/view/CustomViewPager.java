/*
 * A ViewPager with three ways to block input. stopScroll keeps the pager from taking over gestures
 * from its children. disableTouch swallows every event until it is switched off.
 * momentDisableTouch swallows events only until the current gesture ends with ACTION_UP.
 */
package com.quareza.e1000.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean mDisableScroll;
    private boolean mDisableTouch;
    /**
     * Set by momentDisableTouch and cleared on the next ACTION_UP seen in dispatchTouchEvent.
     */
    private boolean mMomentDisableTouch;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopScroll(boolean disableScroll) {
        mDisableScroll = disableScroll;
    }

    public boolean isStopScroll() {
        return mDisableScroll;
    }

    public void momentDisableTouch() {
        mMomentDisableTouch = true;
    }

    public void disableTouch(boolean disableTouch) {
        mDisableTouch = disableTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means the pager never intercepts a gesture, so its children keep
        // receiving events.
        if (mDisableScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_UP clears the one-gesture block; since the flag is cleared before the check
        // below, that ACTION_UP itself is dispatched normally.
        if (mMomentDisableTouch) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    mMomentDisableTouch = false;
                    break;
            }
        }
        if (mMomentDisableTouch || mDisableTouch) {
            // Returning true marks the event as consumed without passing it to the pager or its
            // children.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
