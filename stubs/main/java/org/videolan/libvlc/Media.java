/*
 * Stand-in for org.videolan.libvlc.Media (libvlc-all 3.2.x API shape): a media location with a
 * reference count as in the real API (the player retains it). The real class wraps native LibVLC, which
 * cannot load on the JVM; the decoder and stream options the app sets are taken and ignored. Only
 * the members the app calls, and getUri() as in the real API.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri mUri;
    private int mRefCount = 1;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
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
