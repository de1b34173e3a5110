/*
 * Stand-in for org.videolan.libvlc.Media (libvlc-all 3.2.x API shape): a media location plus its
 * options. The real class wraps native LibVLC, which cannot load on the JVM. Only the members the
 * app calls, and getUri() as in the real API.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    private final LibVLC mLibVLC;
    private final Uri mUri;
    private final List<String> mOptions = new ArrayList<>();
    private boolean mHWDecoderEnabled;
    private int mRefCount = 1;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    public Uri getUri() {
        return mUri;
    }

    synchronized boolean retain() {
        if (mRefCount <= 0) return false;
        mRefCount++;
        return true;
    }

    public synchronized void release() {
        if (mRefCount > 0) mRefCount--;
    }
}
