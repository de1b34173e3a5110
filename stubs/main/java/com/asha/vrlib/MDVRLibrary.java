/*
 * Stand-in for MDVRLibrary of MD360Player4Android (com.asha.vrlib), which no package registry serves.
 * Only the members PlayerActivity calls: the builder (with, pinchEnabled, displayMode, interactiveMode,
 * asBitmap, listenGesture, build), the projection/display mode switches and the lifecycle calls.
 * No 360 renderer is rebuilt: build() asks the bitmap provider for its bitmap and shows it flat as the
 * surface view's background; a tap on the surface goes to the gesture listener. The pinch, display
 * and interactive modes, the mode switches and the lifecycle calls are accepted and change nothing.
 */
package com.asha.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.asha.vrlib.texture.MD360BitmapTexture;

public class MDVRLibrary {

    public interface IBitmapProvider {
        void onProvideBitmap(MD360BitmapTexture.Callback callback);
    }

    public interface IGestureListener {
        void onClick(MotionEvent e);
    }

    private MDVRLibrary() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public void switchProjectionMode(Activity activity, int mode) {
    }

    public void switchDisplayMode(Activity activity, int mode) {
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    public void onDestroy() {
    }

    public void onOrientationChanged(Activity activity) {
    }

    public static class Builder {
        private final Activity mActivity;
        private IBitmapProvider mBitmapProvider;
        private IGestureListener mGestureListener;

        private Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder pinchEnabled(boolean enabled) {
            return this;
        }

        public Builder displayMode(int mode) {
            return this;
        }

        public Builder interactiveMode(int mode) {
            return this;
        }

        public Builder asBitmap(IBitmapProvider provider) {
            mBitmapProvider = provider;
            return this;
        }

        public Builder listenGesture(IGestureListener listener) {
            mGestureListener = listener;
            return this;
        }

        public MDVRLibrary build(final GLSurfaceView surfaceView) {
            if (mBitmapProvider != null) {
                mBitmapProvider.onProvideBitmap(new MD360BitmapTexture.Callback() {
                    @Override
                    public void texture(Bitmap bitmap) {
                        if (bitmap != null) {
                            surfaceView.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
                        }
                    }
                });
            }
            if (mGestureListener != null) {
                surfaceView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            mGestureListener.onClick(event);
                        }
                        return true;
                    }
                });
            }
            return new MDVRLibrary();
        }
    }
}
