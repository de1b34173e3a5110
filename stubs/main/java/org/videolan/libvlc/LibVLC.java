/*
 * Stand-in for org.videolan.libvlc.LibVLC (libvlc-all 3.2.x API shape). The real LibVLC is native
 * Android code that cannot load on the JVM (Robolectric); this plain Java class takes the options
 * it is built with and ignores them, and once released its MediaPlayer no longer plays. Only the
 * members the app calls, and isReleased() for MediaPlayer.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    private boolean mReleased;

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }
}
