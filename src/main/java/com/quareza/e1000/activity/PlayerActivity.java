/*
 * Shows one gallery item, received as the "item" intent extra, either as a video through the
 * inherited MediaPlayer or as a photo decoded from its file and drawn by MDVRLibrary on the
 * GLSurfaceView. onCreate reads the intent, wires the views and dialogs, then calls initMDVR
 * (viewport sizing plus player or renderer setup) followed by initMode (which panels start
 * visible). For a video, the preview panel stays up until start_player is tapped; play/pause waits
 * for async preparation, and holding rewind or forward repeats 5 s seeks through mVideoHandler.
 * The seek bar's maximum is its pixel width, and mSeekerRate and mTimeRate convert between bar
 * pixels and milliseconds. Confirming the delete dialog returns the item's position as the
 * activity result.
 */
package com.quareza.e1000.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.asha.vrlib.MDVRLibrary;
import com.asha.vrlib.texture.MD360BitmapTexture;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quareza.e1000.R;
import com.quareza.e1000.dialog.BaseDialogFragment;
import com.quareza.e1000.dialog.ContentPanelDialog;
import com.quareza.e1000.dialog.DeleteDialog;
import com.quareza.e1000.item.MediaContentItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kr.co.quareza.pbe_device_sdk.manager.helper.Util;

public class PlayerActivity extends BasePlayerActivity implements BaseDialogFragment.DialogBtnClickListener {
	/**
	 * Milliseconds per step, the unit MediaPlayer.seekTo takes.
	 */
	private static final int VIDEO_REWIND_TIME = 5000;
	private static final int VIDEO_FORWARD_TIME = 5000;
	
	/**
	 * Message codes for mVideoHandler; each one keeps a held rewind or forward button repeating.
	 */
	private static final int MSG_REWIND_REPEAT = 10;
	private static final int MSG_FORWARD_REPEAT = 11;
	
	/**
	 * Set by the onPrepared callback; until then videoPlay ignores taps.
	 */
	private boolean mIsPrepared;
	/**
	 * Set only when onPause paused a playing video, so onResume restarts playback only in that
	 * case.
	 */
	private boolean mVideoStopped;
	
	// Gallery
	private int mItemPosition;
	
	// dialog
	private ContentPanelDialog mOptionDialog;
	private DeleteDialog mDeleteDialog;
	
	// mode
	private MDVRLibrary mVRLibrary;
	
	// layouts
	private RelativeLayout mOverlayContainer;
	private RelativeLayout mVideoContainer;
	private RelativeLayout mVideoPrepareContainer;
	private ImageView mVideoRewindBtn, mVideoForwardBtn, mVideoStateBtn, mRotationBtn;
	private SeekBar mVideoSeeker;
	
	private TextView mCurrentTimeTv, mFullTimeTv;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		makeFullScreen();
		hideHeader();
		super.onCreate(savedInstanceState);
		setBodyView(R.layout.activity_player);
		// Must run before initMDVR and initViewPort, which dereference mMediaContentItem.
		onNewIntent(getIntent());
		
		findViewById(R.id.back).setOnClickListener(this);
		
		mOverlayContainer = findViewById(R.id.container);
		// init buttons.
		mVideoStateBtn = findViewById(R.id.video_state);
		mVideoStateBtn.setOnClickListener(this);
		mVideoRewindBtn = findViewById(R.id.video_rewind);
		mVideoRewindBtn.setOnTouchListener(mVideoMoveListener);
		mVideoForwardBtn = findViewById(R.id.video_forward);
		mVideoForwardBtn.setOnTouchListener(mVideoMoveListener);
		mRotationBtn = findViewById(R.id.rotation);
		mRotationBtn.setOnClickListener(this);
		
		mVideoContainer= findViewById(R.id.video_container);
		mVideoPrepareContainer = findViewById(R.id.prepare_container);
		
		findViewById(R.id.option).setOnClickListener(this);
		findViewById(R.id.start_player).setOnClickListener(this);
		
		mVideoSeeker = findViewById(R.id.seeker);
		mVideoSeeker.setOnSeekBarChangeListener(this);
		// Posted so it runs after layout, when getWidth is no longer 0. Example: duration 60000 ms
		// on a 600 px bar gives mSeekerRate 100 ms/px, mTimeRate 0.01 px/ms and max 600.
		mVideoSeeker.post(new Runnable() {
			
			@Override
			public void run() {
				mSeekerRate = (float) mMediaContentItem.mDuration / mVideoSeeker.getWidth();
				mTimeRate = (float) mVideoSeeker.getWidth() / mMediaContentItem.mDuration;
				mVideoSeeker.setMax(mVideoSeeker.getWidth());
			}
		});
		
		mCurrentTimeTv = findViewById(R.id.current_time);
		mFullTimeTv = findViewById(R.id.full_time);
		
		mVideoSeeker.getProgressDrawable().setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN);
		
		mOptionDialog = new ContentPanelDialog();
		mOptionDialog.setClickListener(this);
		mDeleteDialog = new DeleteDialog();
		mDeleteDialog.setListener(this);
		
		// This class's initMDVR returns true on every path, so initMode always runs here.
		if (!initMDVR()) {
			this.finish();
		} else {
			initMode();
		}
	}
	
	@Override
	protected boolean initMDVR() {
		GLSurfaceView surfaceView = findViewById(R.id.surface);
		
		// Videos get only the MediaPlayer and leave mVRLibrary null, which is why the lifecycle
		// methods null-check it.
		if (mMediaContentItem.mViewType == MediaContentItem.VIEW_TYPE_VIDEO) {
			initViewPort(mHas360View);
			initMediaPlayer();
		} else {
			initViewPort(mHas360View);
			
			mVRLibrary = MDVRLibrary.with(this)
					.pinchEnabled(mEnablePinchZoom)
					.displayMode(101)
					.interactiveMode(2)
					.asBitmap(new MDVRLibrary.IBitmapProvider() {
						@Override
						public void onProvideBitmap(MD360BitmapTexture.Callback callback) {
							// The bitmap is decoded from the file path each time the library asks
							// for a texture.
							callback.texture(BitmapFactory.decodeFile(mMediaContentItem.getFilePath()));
						}
					})
					.listenGesture(this)
					.build(surfaceView);
		}
		
		// With no 360 view the photo's library switches to the flat mode; a video has no mVRLibrary.
		if (!mHas360View && mVRLibrary != null) {
			changeNormalMode();
		}
		
		return true;
	}
	
	@Override
	protected void initViewPort(boolean has360View) {
		// calcuate viewport size
		mViewPortWidth = Util.getWidth(this, 0);
		mViewPortHeight = Util.getHeight(this, 0);
		// Stitching stays the mode when has360View is true; the branch below only overrides it for
		// flat content.
		mCameraMode = CAMERA_MODE_STITCHING;
		
		// change video view as normal video.
		if (!has360View) {
			if (mMediaContentItem.mWidth / mMediaContentItem.mHeight == 1) {
				// 1:1
				mCameraMode = CAMERA_MODE_SINGLE;
				// The height is scaled to the item's aspect ratio and mViewCenterY centers it
				// vertically. Example: a 1080 px wide screen and a 1920x1080 item give
				// 1080/1920*1080 = 607 px, and on a 2340 px tall screen the offset is (2340-607)/2
				// = 866. Only the camera mode differs between the two branches.
				mViewPortHeight = (int) ((float) mViewPortWidth / (float) mMediaContentItem.mWidth * mMediaContentItem.mHeight);
				mViewCenterY = (Util.getHeight(this, 0) - mViewPortHeight) / 2;
				mEnablePinchZoom = false;
			} else {
				mCameraMode = CAMERA_MODE_SIDE;
				mViewPortHeight = (int) ((float) mViewPortWidth / (float) mMediaContentItem.mWidth * mMediaContentItem.mHeight);
				mViewCenterY = (Util.getHeight(this, 0) - mViewPortHeight) / 2;
				mEnablePinchZoom = false;
			}
		}
	}
	
	@Override
	protected void initMode() {
		// The controls stay hidden until start_player is pressed, for videos and photos alike.
		mVideoContainer.setVisibility(View.INVISIBLE);
		
		if (mMediaContentItem.mViewType == MediaContentItem.VIEW_TYPE_VIDEO) {
			mVideoPrepareContainer.setVisibility(View.VISIBLE);
			mCurrentTimeTv.setText("00:00:00");
			// The duration is in milliseconds, so it is divided by 1000 before being formatted.
			mFullTimeTv.setText(Util.makeTime(mMediaContentItem.mDuration / 1000, 2));
		}else {
			mVideoPrepareContainer.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void initMediaPlayer() {
		try {
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setDataSource(mMediaContentItem.getFilePath());
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					mIsPrepared = true;
				}
			});
			mMediaPlayer.setOnCompletionListener(this);
			// Preparation runs asynchronously. If setDataSource throws, the trace is printed,
			// mIsPrepared stays false and videoPlay does nothing.
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void videoPlay() {
		if (mIsPrepared) {
			if (mMediaPlayer.isPlaying()) {
				mVideoStateBtn.setImageResource(R.drawable.play);
				mSeekerHandler.removeMessages(SEEKER_UPDATE_MSG);
				mMediaPlayer.pause();
			} else {
				mVideoStateBtn.setImageResource(R.drawable.pause);
				// The pending update is removed before a new one is sent, so repeated taps never
				// start two update loops.
				mSeekerHandler.removeMessages(SEEKER_UPDATE_MSG);
				mSeekerHandler.sendEmptyMessageDelayed(SEEKER_UPDATE_MSG, 0);
				mMediaPlayer.start();
			}
		}
	}
	
	private void videoRewind() {
		mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() - VIDEO_REWIND_TIME);
		// Maps milliseconds to bar pixels, e.g. 30000 ms * 0.01 = 300 px.
		mVideoSeeker.setProgress((int) (mTimeRate * mMediaPlayer.getCurrentPosition()));
	}

	private void videoForward() {
		mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + VIDEO_FORWARD_TIME);
		mVideoSeeker.setProgress((int) (mTimeRate * mMediaPlayer.getCurrentPosition()));
	}
	
	@Override
	protected void setVideoSeekerProgress(int progress, int position, int msg) {
		// setProgress triggers onProgressChanged with fromUser false, which refreshes the time
		// label without seeking.
		mVideoSeeker.setProgress(progress);
	}
	
	/**
	 * Needs mVRLibrary, so this only works for photo items.
	 */
	public void changeViewMode(int viewMode) {
		mVRLibrary.switchProjectionMode(PlayerActivity.this, 201);
		mVRLibrary.switchDisplayMode(PlayerActivity.this, viewMode);
	}
	
	public void changeNormalMode() {
		// Used by initMDVR for photos without a 360 view.
		mVRLibrary.switchProjectionMode(PlayerActivity.this, 209);
		mVRLibrary.switchDisplayMode(PlayerActivity.this, 101);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		mMediaContentItem = intent.getParcelableExtra("item");
		// Defaults to -1 when the extra is absent; clicked() returns this value in the result.
		mItemPosition = intent.getIntExtra("position", -1);
	}
	
	/**
	 * Implements hold-to-repeat. Consuming ACTION_DOWN keeps the gesture here, and the handler
	 * repeats the seek until release.
	 */
	private View.OnTouchListener mVideoMoveListener = new View.OnTouchListener() {
		private boolean mNeedPlay;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Playback pauses while scrubbing, and mNeedPlay records whether to resume on
					// release.
					if (mMediaPlayer.isPlaying()) {
						mNeedPlay = true;
						mMediaPlayer.pause();
					} else {
						mNeedPlay = false;
					}
					// The first step happens at once, then every 100 ms, so a one-second hold
					// moves about ten steps, or 50 s.
					mVideoHandler.sendEmptyMessage(v.getId() == R.id.video_rewind ? MSG_REWIND_REPEAT : MSG_FORWARD_REPEAT);
					return true;
					
				case MotionEvent.ACTION_MOVE:
					return true;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mNeedPlay && !mMediaPlayer.isPlaying()) {
						mMediaPlayer.start();
					}
					// A touch the system cancels ends the hold as a release does.
					mVideoHandler.removeMessages(v.getId() == R.id.video_rewind ? MSG_REWIND_REPEAT : MSG_FORWARD_REPEAT);
					return false;
			}
			return false;
		}
	};
	
	/**
	 * Bound to the main looper so seeks and seek-bar updates run on the UI thread.
	 */
	private Handler mVideoHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_REWIND_REPEAT) {
				videoRewind();
				// The handler reschedules itself until ACTION_UP/CANCEL or onDestroy removes the
				// message.
				mVideoHandler.sendEmptyMessageDelayed(MSG_REWIND_REPEAT, 100);
				
			} else if (msg.what == MSG_FORWARD_REPEAT) {
				videoForward();
				mVideoHandler.sendEmptyMessageDelayed(MSG_FORWARD_REPEAT, 100);
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_state:
			videoPlay();
			break;
			
		case R.id.video_rewind:
			videoRewind();
			break;
			
		case R.id.video_forward:
			videoForward();
			break;
			
		case R.id.back:
			finish();
			break;
			
		case R.id.detail:
			Intent intent = new Intent(this, MediaDetailActivity.class);
			intent.putExtra("item", mMediaContentItem);
			startActivity(intent);
			break;
			
		case R.id.share:
			share();
			break;
			
		case R.id.option:
			mOptionDialog.show(getSupportFragmentManager(), "optionDialog");
			break;
			
		case R.id.rotation:
			// Toggles between portrait and landscape based on the current configuration.
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
			
		case R.id.start_player:
			// Swaps the preview for the controls and starts playback. If the player is not yet
			// prepared, the controls appear but nothing plays until the next tap.
			mVideoPrepareContainer.setVisibility(View.GONE);
			mVideoContainer.setVisibility(View.VISIBLE);
			videoPlay();
			break;
			
		case R.id.delete:
			mDeleteDialog.setFilename(mMediaContentItem.getFilename());
			mDeleteDialog.show(getSupportFragmentManager());
			break;
		}
	}
	
	@Override
	public void clicked(int id) {
		// On id 1 from the delete dialog, it sets RESULT_OK with the item position, shows a
		// snackbar and finishes.
		if (id == 1) {
			Intent intent = new Intent();
			intent.putExtra("position", mItemPosition);
			setResult(RESULT_OK, intent);
			Snackbar.make(getBodyView(), R.string.deleted, Snackbar.LENGTH_LONG).show();
			finish();
		}
	}
	
	// seeker
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Only drags by the user seek; progress set from code would otherwise seek back on
			// every update. Example: 300 px * 100 ms/px = 30000 ms.
			mMediaPlayer.seekTo((int) (mSeekerRate * progress));
		}
		// The label updates for both user and programmatic changes, converted from milliseconds to
		// seconds.
		mCurrentTimeTv.setText(Util.makeTime((long) (mSeekerRate * progress / 1000), 2));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// the VR renderer only exists for non-video items
		if (mVRLibrary != null) {
			mVRLibrary.onResume(this);
		}
		
		// Resumes only what onPause paused, and restarts the seek-bar updates first.
		if (mVideoStopped) {
			mSeekerHandler.removeMessages(SEEKER_UPDATE_MSG);
			mSeekerHandler.sendEmptyMessageDelayed(SEEKER_UPDATE_MSG, 0);
			mVideoStopped = false;
			mMediaPlayer.start();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if (mVRLibrary != null) {
			mVRLibrary.onPause(this);
		}
		
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mSeekerHandler.removeMessages(SEEKER_UPDATE_MSG);
			mVideoStopped = true;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mVRLibrary != null) {
			mVRLibrary.onDestroy();
		}
		
		if (mSeekerHandler != null) {
			mSeekerHandler.removeMessages(SEEKER_UPDATE_MSG);
		}
		// A rewind or forward still held would otherwise seek the released player.
		mVideoHandler.removeCallbacksAndMessages(null);
		
		if (mMediaPlayer != null) {
			// Stop comes before release; the player is unusable after this.
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// A thumbnail is loaded only while the video preview is showing.
		if (mVideoPrepareContainer.getVisibility() == View.VISIBLE) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
			float rate = (float) dm.widthPixels/dm.heightPixels;
			int offset = (int) (rate * dm.widthPixels / 10.0f);
			// Frame 0 is sized to screen width by half the width minus offset. Example: 1080x2340
			// gives rate 0.4615, offset 49 and a height of 540-49 = 491.
			Glide.with(this).load(mMediaContentItem.getThumbnailUri()).frame(0L).override(dm.widthPixels, (dm.widthPixels/2)-offset).into((ImageView) findViewById(R.id.thumbnail));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mVRLibrary != null) {
			mVRLibrary.onOrientationChanged(this);
		}
	}
	
	@Override
	public void onClick(MotionEvent event) {
		// Taps reported by the VR library's gesture listener toggle the overlay, but only once the
		// preview panel is gone.
		if (mVideoPrepareContainer.getVisibility() == View.GONE) {
			mOverlayContainer.setVisibility(mOverlayContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		mVideoSeeker.setProgress(mp.getCurrentPosition());
		// Stops the periodic updates and shows the play icon, so the next tap goes through
		// videoPlay, which calls start again.
		mSeekerHandler.sendEmptyMessage(SEEKER_STOP_MSG);
		mVideoStateBtn.setImageResource(R.drawable.play);
	}
	
	// change screen orientation
	private void changeOrientation(int orientation) {
		int current = getResources().getConfiguration().orientation;
		// Requests a change only when the orientation actually differs.
		if (current != orientation) {
			setRequestedOrientation(orientation);
		}
	}
	
	private void share() {
		if (mMediaContentItem != null) {
			ArrayList<Uri> imageUris = new ArrayList<>();
			// The FileProvider authority string must match the provider declared for the app, or
			// getUriForFile throws.
			imageUris.add(FileProvider.getUriForFile(this, "com.quareza.e1000", new File(mMediaContentItem.getFilePath())));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("video/*");
			
			// These grants let the receiving app open the content URI.
			shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
			
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
		} else {
			// Shown when there is no item to share.
			Snackbar.make(getBodyView(), R.string.select_alert_empty, Snackbar.LENGTH_SHORT).show();
		}
	}
}
