/*
 * Base for media player screens. onCreate creates a MediaPlayer and a dedicated seeker thread
 * whose handler reports playback progress through setVideoSeekerProgress, which subclasses
 * override along with the other empty hooks. A subclass sets mMediaContentItem before calling
 * initMediaPlayer, which prepares the player asynchronously and sets mIsPrepared when it is ready.
 */
package com.quareza.e1000.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.SeekBar;

import com.asha.vrlib.MDVRLibrary;
import com.quareza.e1000.item.MediaContentItem;

import java.io.IOException;

public abstract class BasePlayerActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener, MDVRLibrary.IGestureListener, MediaPlayer.OnCompletionListener {
    protected MediaContentItem mMediaContentItem;
    protected boolean mHas360View;
    protected MediaPlayer mMediaPlayer;
    protected boolean mIsPrepared;

    protected HandlerThread mSeekerThread;
    protected Handler mSeekerHandler;
    protected static final int SEEKER_UPDATE_MSG = 100;
    protected static final int SEEKER_STOP_MSG = 101;

    protected boolean mVideoStopped;
    protected int mCameraMode;
    /**
     * The values mCameraMode takes.
     */
    protected final int CAMERA_MODE_SINGLE = 10;
    protected final int CAMERA_MODE_SIDE = 11;
    protected final int CAMERA_MODE_STITCHING = 12;


    protected int mViewCenterX;
    protected int mViewCenterY;
    protected int mViewPortWidth;
    protected int mViewPortHeight;
    protected int mViewTypePosition = 0;
    protected boolean mEnablePinchZoom = true;

    protected float mSeekerRate;
    protected float mTimeRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaPlayer = new MediaPlayer();
        mSeekerThread = new HandlerThread("seekerThread");
        mSeekerThread.start();
        // Runs on the seeker thread, so overrides of setVideoSeekerProgress that touch views must
        // switch to the main thread.
        mSeekerHandler = new Handler(mSeekerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SEEKER_UPDATE_MSG) {
                    // Reports the position scaled by mTimeRate and requeues itself every second
                    // until a stop message arrives; for example, mTimeRate 0.01 at 30000 ms gives
                    // progress 300.
                    setVideoSeekerProgress((int) (mMediaPlayer.getCurrentPosition() * mTimeRate), mMediaPlayer.getCurrentPosition(), SEEKER_UPDATE_MSG);
                    mSeekerHandler.sendEmptyMessageDelayed(SEEKER_UPDATE_MSG, 1000);
                } else if (msg.what == SEEKER_STOP_MSG) {
                    // Reports the progress for the full duration so the bar ends full, then drops
                    // the pending update so the loop stops.
                    setVideoSeekerProgress((int) (mMediaContentItem.mDuration * mTimeRate), mMediaPlayer.getCurrentPosition(), SEEKER_STOP_MSG);
                    mSeekerHandler.removeMessages(SEEKER_UPDATE_MSG);
                }
            }
        };
    }

    protected void initViewPort(boolean has360View) {
    }

    protected boolean initMDVR() {
        return false;
    }

    protected void setVideoSeekerProgress(int progress, int position, int msg) {
    }

    protected void videoPlay() {

    }

    protected void initMode() {
    }

    protected void initMediaPlayer() {
        try {
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setDataSource(mMediaContentItem.getFilePath());
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mIsPrepared = true;
                }
            });
            mMediaPlayer.setOnCompletionListener(this);
            // Prepares without blocking the caller; onPrepared sets mIsPrepared, so playback code
            // should check it first. If setDataSource throws, the error is only printed and
            // mIsPrepared stays false.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
