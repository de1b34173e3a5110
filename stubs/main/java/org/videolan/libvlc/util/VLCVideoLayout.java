/*
 * Stand-in for org.videolan.libvlc.util.VLCVideoLayout (libvlc-all 3.2.x): the FrameLayout a
 * MediaPlayer draws into. The real one hosts native LibVLC surfaces, which cannot load on the JVM.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
