/*
 * Stand-in for MD360BitmapTexture of MD360Player4Android (com.asha.vrlib), which no package registry
 * serves: only its Callback, through which a bitmap provider hands over the bitmap to show.
 */
package com.asha.vrlib.texture;

import android.graphics.Bitmap;

public class MD360BitmapTexture {

    public interface Callback {
        void texture(Bitmap bitmap);
    }
}
