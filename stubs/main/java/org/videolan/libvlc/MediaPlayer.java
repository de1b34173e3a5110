/*
 * Stand-in for org.videolan.libvlc.MediaPlayer (libvlc-all 3.2.x API shape). The real player is
 * native LibVLC, which cannot load on the JVM (Robolectric), so this one decodes nothing: it takes
 * the media, "opens" it and then plays, its clock running on the main looper while playing, and
 * reports Opening / Playing / TimeChanged / Stopped events as the real one does. Only the members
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
    private static final int TIME_TICK = 250;

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int TimeChanged = 0x10b;

        public final int type;
        private final long mTime;

        protected Event(int type, long time) {
            this.type = type;
            mTime = time;
        }

        public long getTimeChanged() {
            return mTime;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final LibVLC mLibVLC;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VOut mVOut = new VOut();
    private Media mMedia;
    private EventListener mEventListener;
    private VLCVideoLayout mVideoLayout;
    private boolean mPlaying;
    private boolean mReleased;
    private long mPlayStartedAt;
    private int mVolume = 100;

    private final Runnable mStartPlaying = new Runnable() {
        @Override
        public void run() {
            mPlaying = true;
            mPlayStartedAt = SystemClock.uptimeMillis();
            sendEvent(Event.Playing);
            mHandler.postDelayed(mTick, TIME_TICK);
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) return;
            sendEvent(Event.TimeChanged);
            mHandler.postDelayed(this, TIME_TICK);
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return mVOut;
    }

    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
        mVideoLayout = surfaceFrame;
        mVOut.attached(true);
    }

    public void detachViews() {
        mVideoLayout = null;
        mVOut.attached(false);
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void setMedia(Media media) {
        if (mMedia != null) mMedia.release();
        mMedia = media != null && media.retain() ? media : null;
        sendEvent(Event.MediaChanged);
    }

    public Media getMedia() {
        return mMedia;
    }

    public void play() {
        if (mReleased || mMedia == null || mPlaying || mLibVLC.isReleased()) return;
        sendEvent(Event.Opening);
        mHandler.removeCallbacks(mStartPlaying);
        mHandler.postDelayed(mStartPlaying, OPEN_DELAY);
    }

    public void stop() {
        mHandler.removeCallbacks(mStartPlaying);
        mHandler.removeCallbacks(mTick);
        if (mPlaying) {
            mPlaying = false;
            sendEvent(Event.Stopped);
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Milliseconds played since Playing, -1 when nothing plays. */
    public long getTime() {
        return mPlaying ? SystemClock.uptimeMillis() - mPlayStartedAt : -1;
    }

    public int setVolume(int volume) {
        mVolume = volume;
        return 0;
    }

    public void release() {
        if (mReleased) return;
        stop();
        mReleased = true;
        if (mMedia != null) mMedia.release();
        mMedia = null;
        mEventListener = null;
    }

    private void sendEvent(int type) {
        if (mEventListener != null) {
            mEventListener.onEvent(new Event(type, getTime()));
        }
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

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public boolean areViewsAttached() {
            return mAttached;
        }
    }
}
