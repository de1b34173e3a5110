/*
 * A plain View that hands every touch event it receives to an optional listener before normal
 * handling. The listener only observes events and cannot change whether the view consumes them.
 */
package com.quareza.e1000.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchLayout extends View {

    private Listener mListener;

    public TouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.mListener != null) {
            this.mListener.touchedScreen(ev);
        }
        // The result comes from the default handling, regardless of what the listener did.
        return super.dispatchTouchEvent(ev);
    }

    public interface Listener {
        void touchedScreen(MotionEvent event);
    }
}
