/*
 * Stand-in for org.videolan.libvlc.MediaPlayer (libvlc-all 3.2.x API shape). The real player is
 * native LibVLC, which cannot load on the JVM (Robolectric), so this one decodes nothing: it takes
 * the media, "opens" it and then plays, its clock (getTime) running on the main looper while
 * playing; attaching and detaching the views reaches the video output's callbacks. Only the members
 * the app calls, plus getMedia() as in the real API.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    private static final int OPEN_DELAY = 500;

    private final LibVLC mLibVLC;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VOut mVOut = new VOut();
    private Media mMedia;
    private boolean mPlaying;
    private boolean mReleased;
    private long mPlayStartedAt;

    private final Runnable mStartPlaying = new Runnable() {
        @Override
        public void run() {
            mPlaying = true;
            mPlayStartedAt = SystemClock.uptimeMillis();
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return mVOut;
    }

    /**
     * The layout, display manager and both flags are ignored; the real player puts its video
     * surfaces into the layout.
     */
    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
        mVOut.attached(true);
    }

    public void detachViews() {
        mVOut.attached(false);
    }

    public void setMedia(Media media) {
        if (mMedia != null) mMedia.release();
        mMedia = media != null && media.retain() ? media : null;
    }

    public Media getMedia() {
        return mMedia;
    }

    public void play() {
        if (mReleased || mMedia == null || mPlaying || mLibVLC.isReleased()) return;
        mHandler.removeCallbacks(mStartPlaying);
        mHandler.postDelayed(mStartPlaying, OPEN_DELAY);
    }

    public void stop() {
        mHandler.removeCallbacks(mStartPlaying);
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Milliseconds played since playing started, -1 when nothing plays. */
    public long getTime() {
        return mPlaying ? SystemClock.uptimeMillis() - mPlayStartedAt : -1;
    }

    /**
     * The volume is ignored and 0 always returned; the real player applies it and returns -1 on
     * failure.
     */
    public int setVolume(int volume) {
        return 0;
    }

    public void release() {
        if (mReleased) return;
        stop();
        mReleased = true;
        if (mMedia != null) mMedia.release();
        mMedia = null;
    }

    private static class VOut implements IVLCVout {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private boolean mAttached;

        void attached(boolean attached) {
            if (mAttached == attached) return;
            mAttached = attached;
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                if (attached) callback.onSurfacesCreated(this);
                else callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
        }
    }
}
