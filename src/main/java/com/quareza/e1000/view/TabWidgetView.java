/*
 * A LinearLayout holding one tab that remembers its index. It is its own click listener, so a
 * click reports that index to a TabContainerSelectListener and does nothing while no listener is
 * set.
 */
package com.quareza.e1000.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TabWidgetView extends LinearLayout implements View.OnClickListener {

    /**
     * Item index, set by TabContainerView.addTab.
     */
    private int mPosition;
    private TabContainerView.TabContainerSelectListener mListener;

    public TabWidgetView(Context context) {
        super(context);
        // Registering itself makes every instance clickable from construction.
        setOnClickListener(this);
    }

    public TabWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public void setListener(TabContainerView.TabContainerSelectListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (this.mListener != null) {
            this.mListener.selected(this.mPosition);
        }
    }

}
