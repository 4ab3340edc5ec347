/*
 * Caps a RecyclerView's measured height at a size read from the layout attributes.
 */
package com.garvabex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView no taller than its maximum height (the layout's w_maxHeight; 0 means no limit).
 */
public class MaxHeightRecyclerView extends RecyclerView {
    /**
     * In pixels and read once at construction, so it cannot change afterwards.
     */
    private final int maxHeight;

    public MaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightView);
        maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightView_w_maxHeight, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (maxHeight > 0) {
            // AT_MOST lets the list be shorter than maxHeight but never taller, and it replaces
            // whatever height the parent asked for: with a 400 px cap, even a match_parent height
            // in a 600 px parent measures at most 400 px.
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
