/*
 * Draws a battery gauge: a stroked rounded outline, an optional vertical terminal line to its
 * right, and a filled rounded bar whose width follows a progress value from 0 to 100. The
 * constructor reads colors, stroke width, padding and corner radii from styled attributes.
 * onLayout turns the view width into a pixels-per-unit rate and builds the rectangles. setProgress
 * then resizes only the fill bar from that rate and redraws. The rate is 0 until the first layout,
 * so progress set earlier gives a zero-width bar until onLayout rebuilds it with the stored value.
 */
package com.quareza.e1000.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quareza.e1000.R;

public class BatteryView extends View {

    /**
     * Upper limit accepted by setProgress; onLayout also divides the usable width by it to get
     * mRate.
     */
    private static final float PROGRESS_MAX = 100f;

    private RectF mOuterRect = new RectF();
    private RectF mOuterEdgeRect = new RectF();
    private RectF mInnerRect = new RectF();
    private RectF mInnerEdgeRect = new RectF();

    private Paint mOuterPaint = new Paint();
    private Paint mInnerPaint = new Paint();

    /**
     * Half of the bv_padding attribute; the outline is inset by one of these halves, the fill bar
     * by two, and the width calculation subtracts three.
     */
    private int mPadding;
    private int mOuterWidth;
    private int mProgress;

    /**
     * Pixels of fill bar per progress unit, derived in onLayout from the view width.
     */
    private float mRate;
    private boolean mNeedEdge;

    private float mOuterCorner;
    private float mInnerCorner;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
        // The attribute value is halved here, so bv_padding of 20px gives mPadding 10, the outline
        // starts 10px from the top and the fill bar 20px.
        this.mPadding = typedArray.getDimensionPixelOffset(R.styleable.BatteryView_bv_padding, 0) / 2;
        int outerColor = typedArray.getColor(R.styleable.BatteryView_bv_outer_color, 0);
        this.mOuterWidth = typedArray.getDimensionPixelSize(R.styleable.BatteryView_bv_outer_width, 0);
        int innerColor = typedArray.getColor(R.styleable.BatteryView_bv_inner_color, 0);
        this.mProgress = typedArray.getInt(R.styleable.BatteryView_bv_progress, 0);
        this.mNeedEdge = typedArray.getBoolean(R.styleable.BatteryView_bv_need_edge, false);
        // Defaults are raw pixels, since getDimension returns pixel values.
        this.mOuterCorner = typedArray.getDimension(R.styleable.BatteryView_bv_outer_corner_radius, 3);
        this.mInnerCorner = typedArray.getDimension(R.styleable.BatteryView_bv_inner_corner_radius, 2);
        typedArray.recycle();

        // This paint is used both for the outline and for the terminal line, so both share
        // mOuterWidth as stroke width.
        mOuterPaint.setStyle(Paint.Style.STROKE);
        mOuterPaint.setStrokeWidth(this.mOuterWidth);
        mOuterPaint.setColor(outerColor);
        mOuterPaint.setAntiAlias(true);

        mInnerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mInnerPaint.setColor(innerColor);
        mInnerPaint.setAntiAlias(true);
    }

    public void setProgress(int progress) {
        // Values above 100 are dropped and the previous progress stays shown.
        if (progress <= PROGRESS_MAX) {
            mProgress = progress;
            // Rebuilds only the fill bar with the rate from the last layout; unlike onLayout, its
            // left edge is mPadding and its right edge has no 2px margin subtracted.
            mInnerRect.set(mPadding, mPadding * 2, (mProgress * mRate) + mPadding, getHeight() - mPadding * 2);
            invalidate();
        }
    }

    public int getCurrentProgress() {
        return mProgress;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry is recomputed only when the bounds change, so setProgress keeps working from
        // the stored rate in between.
        if (changed) {
            // The rightmost fifth of the width is reserved for the terminal, e.g. width 500 gives
            // edgeWidth 100 and an outline ending at x 400.
            float edgeWidth = getWidth() / 5f;
            float margin = 2f;

            // Width available to a full bar, e.g. width 500 and mPadding 0 gives 500 - 100/1.7 ≈
            // 441.2px.
            float initInnerWidth = (getWidth() - (edgeWidth / 1.7f)) - (mPadding * 3);
            // With that example mRate ≈ 4.41, so progress 50 makes a bar about 220px wide.
            this.mRate = initInnerWidth / PROGRESS_MAX;
            mOuterRect.set(2f, mPadding, getWidth() - edgeWidth, getHeight() - mPadding);
            // Terminal area spans x 400..500 in the example, inset vertically by edgeWidth from
            // top and bottom.
            mOuterEdgeRect.set(getWidth() - edgeWidth, edgeWidth, getWidth(), getHeight() - edgeWidth);
            mInnerRect.set((mPadding + margin), mPadding * 2, (mProgress * this.mRate) + mPadding - (margin), getHeight() - mPadding * 2);
            mInnerEdgeRect.set((getWidth() - (edgeWidth * 2)) + mPadding, (edgeWidth + mPadding), getWidth() - mPadding, (getHeight() - edgeWidth - mPadding));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(mOuterRect, mOuterCorner, mOuterCorner, mOuterPaint);
        if (mNeedEdge) {
            // The terminal line is centred in its area and spans height/2.5 above and below the
            // centre, 80% of the area's height.
            canvas.drawLine(mOuterEdgeRect.centerX(), (mOuterEdgeRect.centerY() - (mOuterEdgeRect.height() / 2.5f))
                    , mOuterEdgeRect.centerX(), (mOuterEdgeRect.centerY() + (mOuterEdgeRect.height() / 2.5f))
                    , mOuterPaint);
        }
        // The fill is drawn last, so it covers the outline where they overlap.
        canvas.drawRoundRect(mInnerRect, mInnerCorner, mInnerCorner, mInnerPaint);
    }
}
