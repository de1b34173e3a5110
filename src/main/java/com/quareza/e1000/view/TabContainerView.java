/*
 * Builds a horizontal tab bar from a template layout. onFinishInflate finds the child with id
 * tc_tab_id, copies its ImageView and TextView as templates, and removes it. setItems supplies,
 * per tab, an array of unselected image, selected image and text resource. The next measure with
 * items builds one TabWidgetView per item through addTab and marks the current tab. Later,
 * selectedTab restyles the tabs, onTouch reports taps to the listener, and dispatchDraw outlines
 * the selected tab and underlines the others. A tab width of 0 means an even share of the measured
 * width, which is reapplied after configuration changes.
 */
package com.quareza.e1000.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quareza.e1000.R;

import java.util.ArrayList;
import java.util.List;

public class TabContainerView extends LinearLayout implements View.OnTouchListener {

    /**
     * Fixed tab width in pixels from setTabWidth; 0 means measured width divided by item count.
     */
    private int mTabWidth;
    private int mTabHeight;
    /**
     * Id of the template container that is searched for in onFinishInflate.
     */
    private int mTabId;
    private int mCurrentPosition;
    private int mBgTab;
    private int mDisabledPositionColor;

    private float mMarkerHeight;
    private float mMarkerGap;
    /**
     * True until onMeasure has built the tabs; changedTabItems sets it again to force a rebuild.
     */
    private boolean mNeedRefresh = true;
    private boolean mBgEnable;
    /**
     * In single mode selectedTab does nothing, so tabs keep the look they were built with.
     */
    private boolean mSingleMode;

    private TabWidgetView mContainer;
    private ImageView mTemplateIv;
    private TextView mTemplateTv;
    private TabContainerSelectListener mListener;
    /**
     * Each array is {unselected image, selected image, text resource}; addTab reads indices 0 and
     * 2, selectedTab indices 0 and 1.
     */
    private List<int[]> mItems = new ArrayList();
    private List<Integer> mDisabledPositions = new ArrayList<>();
    /**
     * Index 0 is the normal text color, index 1 the selected one.
     */
    private int[] mTextColor;

    private Paint mTabMarker;
    private Paint mTabLiner;

    /**
     * Starts true so the first layout also applies tab widths.
     */
    private boolean mChangedRotation = true;
    private boolean mEnabledClick = true;

    public TabContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int[] textColor = new int[2];
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabContainerView, 0, 0);

        this.mTabId = a.getResourceId(R.styleable.TabContainerView_tc_tab_id, 0);
        this.mCurrentPosition = a.getInt(R.styleable.TabContainerView_tc_position, 0);
        // Defaults are raw pixels, not density-scaled.
        this.mTabHeight = a.getDimensionPixelSize(R.styleable.TabContainerView_tc_tab_item_height, 100);
        this.mMarkerHeight = a.getDimensionPixelSize(R.styleable.TabContainerView_tc_marker_height, 20);
        this.mMarkerGap = a.getDimensionPixelSize(R.styleable.TabContainerView_tc_marker_gap, 30);
        this.mBgEnable = a.getBoolean(R.styleable.TabContainerView_tc_bg_enable, true);
        this.mSingleMode = a.getBoolean(R.styleable.TabContainerView_tc_single_mode, false);
        this.mBgTab = a.getResourceId(R.styleable.TabContainerView_tc_tab_item_background, 0);
        this.mDisabledPositionColor = a.getColor(R.styleable.TabContainerView_tc_disabled_color, Color.BLACK);
        textColor[0] = a.getColor(R.styleable.TabContainerView_tc_text_color, Color.BLACK);
        textColor[1] = a.getColor(R.styleable.TabContainerView_tc_selected_text_color, Color.BLACK);
        a.recycle();

        this.mTabMarker = new Paint();
        this.mTabMarker.setColor(getResources().getColor(R.color.black_light));
        this.mTabMarker.setStyle(Paint.Style.FILL);

        this.mTabLiner = new Paint();
        this.mTabLiner.setColor(getResources().getColor(R.color.gray));
        this.mTabLiner.setStyle(Paint.Style.STROKE);
        this.mTabLiner.setStrokeWidth(1.5f);

        this.mTextColor = textColor;
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // On the first layout and after a configuration change, tab widths are reset as addTab set
        // them: the configured width, or an even share of the measured width when it is 0.
        if (this.mChangedRotation && this.mItems.size() > 0) {
            changedRotation(this.mTabWidth == 0 ? getMeasuredWidth() / this.mItems.size() : this.mTabWidth);
            // Cleared so the layout that setLayoutParams requests does not apply the widths again.
            this.mChangedRotation = false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Lines sit 10px in from the top and bottom: unselected tabs get a bottom line, the
        // selected tab gets left, top and right sides, open at the bottom.
        if (mBgEnable) {
            for (int i = 0; i < mItems.size(); i++) {
                // Child i is taken to be the tab for item i, as addTab adds them in item order.
                LinearLayout linearLayout = (LinearLayout) getChildAt(i);
                if (i != mCurrentPosition) {
                    canvas.drawLine(linearLayout.getLeft()
                            , (float) (getHeight() - 10)
                            , (float) linearLayout.getRight()
                            , (float) (getHeight() - 10)
                            , mTabLiner);
                } else {
                    // Three segments of four coordinates each: left side, top edge, right side.
                    float[] pts = new float[]{
                            (float) linearLayout.getLeft(),
                            (float) (getHeight() - 10),
                            (float) linearLayout.getLeft(),
                            10.0f,

                            (float) linearLayout.getLeft(),
                            10.0f,
                            (float) linearLayout.getRight(),
                            10.0f,

                            (float) linearLayout.getRight(),
                            10.0f,
                            (float) linearLayout.getRight(),
                            (float) (getHeight() - 10)
                    };
                    canvas.drawLines(pts, mTabLiner);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tabs are built here rather than in setItems because an even share needs the measured
        // width, e.g. 900px and 3 items gives 300px per tab.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.mNeedRefresh && !this.mItems.isEmpty()) {
            this.mNeedRefresh = false;
            addTab(this.mTabWidth == 0 ? getMeasuredWidth() / this.mItems.size() : this.mTabWidth);
            // Applies the initial selection from tc_position to the freshly built tabs.
            selectedTab(this.mCurrentPosition);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // findViewById searches descendants; when the template holds several image or text views,
        // the last of each kind is kept.
        this.mContainer = findViewById(this.mTabId);
        for (int i = 0; i < this.mContainer.getChildCount(); i++) {
            if (this.mContainer.getChildAt(i) instanceof ImageView) {
                this.mTemplateIv = makeTemplateImageView((ImageView) this.mContainer.getChildAt(i));
            } else if (this.mContainer.getChildAt(i) instanceof TextView) {
                this.mTemplateTv = makeTemplateTextView((TextView) this.mContainer.getChildAt(i));
            }
        }
        // The template only supplies styles and orientation, so it is taken out of the displayed
        // children.
        removeView(this.mContainer);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The next onLayout reapplies tab widths for the new size.
        this.mChangedRotation = true;
    }

    public void setCurrentPosition(int position) {
        this.mCurrentPosition = position;
        // Unlike touch selection, this also moves the outline drawn by dispatchDraw, which follows
        // mCurrentPosition.
        selectedTab(position);
        invalidate();
    }

    public int getCurrentPosition() {
        return this.mCurrentPosition;
    }

    /**
     * Clears the tabs and flags a rebuild from mItems on the next measure; call it after setItems
     * to show new items.
     */
    public void changedTabItems() {
        this.mNeedRefresh = true;
        removeAllViews();
        requestLayout();
    }

    public void setListener(TabContainerSelectListener listener) {
        this.mListener = listener;
    }

    public void setItems(List<int[]> items) {
        // Only stores the list; tabs change when changedTabItems or the first measure builds them.
        this.mItems = items;
    }

    public void setDisabledPositions(List<Integer> positions) {
        // Null is ignored and the previous list is kept.
        if (positions != null) {
            mDisabledPositions = positions;
        }
    }

    public void setTabWidth(int width) {
        // Takes effect when tabs are next built or their widths reapplied.
        this.mTabWidth = width;
    }

    public void enableClick(boolean enabledClick) {
        this.mEnabledClick = enabledClick;
    }

    /**
     * For every tab, picks the selected or unselected image, text color and background; a disabled
     * tab that is not selected gets the disabled text color instead.
     */
    private void selectedTab(int position) {
        if (!this.mSingleMode) {
            for (int i = 0; i < getChildCount(); i++) {
                LinearLayout linear = (LinearLayout) getChildAt(i);
                for (int j = 0; j < linear.getChildCount(); j++) {
                    if (linear.getChildAt(j) instanceof ImageView) {
                        ((ImageView) linear.getChildAt(j)).setImageResource(i == position ? this.mItems.get(i)[1] : this.mItems.get(i)[0]);
                    } else if (linear.getChildAt(j) instanceof TextView) {
                        ((TextView) linear.getChildAt(j)).setTextColor(i == position ? this.mTextColor[1] : this.mTextColor[0]);
                        ((TextView) linear.getChildAt(j)).setBackgroundResource(i == position ? this.mBgTab : 0);
                        if (mDisabledPositions.contains(i) && i != position) {
                            ((TextView) linear.getChildAt(j)).setTextColor(mDisabledPositionColor);
                        }
                    }
                }
            }
            // Requests a layout, since images and text backgrounds may change size.
            requestLayout();
        }
    }

    private void addTab(int width) {
        // One params object is given to every tab, so all tabs share the same width and height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, this.mTabHeight);
        params.gravity = Gravity.CENTER;
        for (int i = 0; i < this.mItems.size(); i++) {
            TabWidgetView container = new TabWidgetView(getContext());
            if (this.mTemplateIv != null) {
                container.addView(applyImageView(this.mItems.get(i)[0]));
            }
            if (this.mTemplateTv != null) {
                container.addView(applyTextView(this.mItems.get(i)[2]));
            }
            // Id and position are both the item index; onTouch uses the id to find the tab, so tab
            // ids run from 0 to item count - 1.
            container.setId(i);
            container.setPosition(i);
            // Only this container listens for touches; the TabWidgetView's own listener is never
            // set here, so its click handler does nothing and selection is reported through
            // onTouch.
            container.setOnTouchListener(this);
            container.setLayoutParams(params);
            container.setGravity(Gravity.CENTER);
            // Tabs copy the template's orientation, e.g. a vertical template stacks the image
            // above the text.
            container.setOrientation(this.mContainer.getOrientation());
            addView(container);
        }
    }

    private void changedRotation(int width) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Sets the new width on every tab's params; setLayoutParams triggers the relayout.
            params.width = width;
            child.setLayoutParams(params);
        }
    }

    private ImageView applyImageView(int source) {
        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(this.mTemplateIv.getLayoutParams());
        iv.setImageResource(source);
        return iv;
    }

    private TextView applyTextView(int source) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(this.mTemplateTv.getLayoutParams());
        tv.setGravity(this.mTemplateTv.getGravity());
        // Unit 0 is pixels, matching getTextSize, which returns pixels, so the size is copied
        // unchanged.
        tv.setTextSize(0, this.mTemplateTv.getTextSize());
        tv.setTypeface(this.mTemplateTv.getTypeface());
        tv.setText(source);
        return tv;
    }

    /**
     * Only layout params are kept; each tab sets its own image in applyImageView.
     */
    private ImageView makeTemplateImageView(ImageView iv) {
        ImageView temp = new ImageView(getContext());
        temp.setLayoutParams(iv.getLayoutParams());
        return temp;
    }

    private TextView makeTemplateTextView(TextView tv) {
        TextView temp = new TextView(getContext());
        temp.setLayoutParams(tv.getLayoutParams());
        temp.setGravity(tv.getGravity());
        temp.setTextSize(0, tv.getTextSize());
        temp.setTypeface(tv.getTypeface());
        return temp;
    }

    /**
     * Touch selection restyles tabs but leaves mCurrentPosition unchanged, so getCurrentPosition
     * and the outline stay on the old tab until setCurrentPosition is called.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (!this.mEnabledClick || mDisabledPositions.contains(v.getId())) {
            // Returning true consumes the event, so disabled tabs and a disabled bar react to
            // nothing.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                selectedTab(v.getId());
                // The listener is called without a null check, so setListener must have run before
                // a tap completes.
                mListener.selected(v.getId());
                break;
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN only highlights the tab; the listener is told on ACTION_UP.
                selectedTab(v.getId());
                break;
        }
        // Returning false lets the tab's normal touch handling continue.
        return false;
    }

    public interface TabContainerSelectListener {
        void selected(int position);
    }

}
