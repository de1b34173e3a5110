/*
 * Draws a horizontal row of heart bitmaps as a position indicator, full at the current position
 * and empty everywhere else. The constructor turns two drawable resources into bitmaps, and
 * onLayout stores half the view width as the row centre. setMax then places one square per
 * position symmetrically around that centre, and onDraw scales a bitmap into each square. setMax
 * reads the centre from the latest layout, so it must run after layout for the row to be centred;
 * called before, the centre is 0 and the row sits around the left edge.
 */
package com.quareza.e1000.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quareza.e1000.R;

public class Navigator extends View {

    /**
     * One square per position, created by setMax; null until then, and onDraw draws nothing.
     */
    private Rect[] mButtons;
    private int mCurrentPosition;
    private Bitmap mEmptyHeart;
    private Bitmap mFullHeart;
    /**
     * Gap in pixels between neighbouring squares.
     */
    private int mGap;
    private int mSize;
    /**
     * Half the view width (the horizontal centre), not the full width.
     */
    private int mWidth;

    public Navigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Navigator);
        this.mSize = typedArray.getDimensionPixelSize(R.styleable.Navigator_image_size, 0);
        this.mGap = typedArray.getDimensionPixelSize(R.styleable.Navigator_image_gap, 0);
        int emptyImage = typedArray.getResourceId(R.styleable.Navigator_empty_heart, 0);
        int fullImage = typedArray.getResourceId(R.styleable.Navigator_full_heart, 0);
        typedArray.recycle();
        this.mEmptyHeart = getBitmap(emptyImage);
        this.mFullHeart = getBitmap(fullImage);
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap, so bitmap size
     * follows the resource, not mSize.
     */
    private Bitmap getBitmap(int image) {
        Drawable drawable = getResources().getDrawable(image, null);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public void setCurrentPosition(int position) {
        this.mCurrentPosition = position;
        invalidate();
    }

    /**
     * Example: max 4, centre 200, size 40, gap 10 gives squares at x 105..145, 155..195, 205..245
     * and 255..295.
     */
    public void setMax(int max) {
        this.mButtons = new Rect[max];
        int mid = max / 2;
        // With an even count the centre falls in the middle of the gap between the two middle
        // squares.
        if (max % 2 == 0) {
            this.mButtons[mid - 1] = new Rect(this.mWidth - this.mSize - (this.mGap / 2), 0, this.mWidth - (this.mGap / 2), this.mSize);
            this.mButtons[mid] = new Rect(this.mWidth + (this.mGap / 2), 0, this.mWidth + this.mSize + (this.mGap / 2), this.mSize);
            if (max > 2) {
                for (int i = mid - 1; i > 0; i--) {
                    this.mButtons[i - 1] = new Rect(this.mButtons[i].left - this.mSize - this.mGap, 0, this.mButtons[i].left - this.mGap, this.mSize);
                }
                for (int i = mid; i < max - 1; i++) {
                    this.mButtons[i + 1] = new Rect(this.mButtons[i].right + this.mGap, 0, this.mButtons[i].right + this.mSize + this.mGap, this.mSize);
                }
            }
            return;
        }
        // With an odd count the middle square is centred, e.g. max 3, centre 200, size 40, gap 10
        // gives 130..170, 180..220, 230..270.
        this.mButtons[mid] = new Rect(this.mWidth - (this.mSize / 2), 0, this.mWidth + (this.mSize / 2), this.mSize);

        // Each square is placed one size plus one gap left of its right neighbour, growing outward
        // from the middle.
        for (int i = mid; i > 0; i--) {
            this.mButtons[i - 1] = new Rect(this.mButtons[i].left - this.mSize - this.mGap, 0, this.mButtons[i].left - this.mGap, this.mSize);
        }
        for (int i = mid; i < max - 1; i++) {
            this.mButtons[i + 1] = new Rect(this.mButtons[i].right + this.mGap, 0, this.mButtons[i].right + this.mSize + this.mGap, this.mSize);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the centre is stored; squares built by setMax keep their old positions after a
        // resize until setMax is called again.
        this.mWidth = getWidth() / 2;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mButtons != null) {
            int m = mButtons.length;
            for (int i = 0; i < m; i++) {
                // A position outside 0..max-1 leaves every heart empty.
                if (mCurrentPosition != i) {
                    // A null source rectangle draws the whole bitmap, scaled into the square.
                    canvas.drawBitmap(this.mEmptyHeart, null, this.mButtons[i], null);
                } else {
                    canvas.drawBitmap(this.mFullHeart, null, this.mButtons[i], null);
                }
            }
        }
    }

}
