/*
 * Stand-in for org.videolan.libvlc.IVLCVout (libvlc-all 3.2.x API shape): the video output of a
 * MediaPlayer. The real one renders through native LibVLC, which cannot load on the JVM. Only
 * the members the app uses: its Callback and addCallback.
 */
package org.videolan.libvlc;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void addCallback(Callback callback);
}
