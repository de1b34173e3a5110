/*
 * Stand-in for org.videolan.libvlc.LibVLC (libvlc-all 3.2.x API shape). The real LibVLC is native
 * Android code that cannot load on the JVM (Robolectric); this plain Java class keeps the options
 * it was built with so MediaPlayer and Media can run. Only the members the app calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final Context mContext;
    private final List<String> mOptions;
    private boolean mReleased;

    public LibVLC(Context context, List<String> options) {
        mContext = context;
        mOptions = options != null ? new ArrayList<>(options) : new ArrayList<>();
    }

    public void release() {
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }
}
