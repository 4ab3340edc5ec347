/*
 * Scroll view whose height can be capped from layout attributes or from code. After every layout
 * and scroll it tells a listener whether its content can scroll further down. The cap only changes
 * the height spec passed to ScrollView's own measuring. The bottom check relies on
 * canScrollVertically.
 */
package com.garvabex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView no taller than its maximum height (the layout's w_maxHeight; 0 means no limit),
 * which tells a listener whether it is scrolled to the bottom.
 */
public class MaxHeightScrollView extends ScrollView {
    /**
     * In pixels; 0 or less means no cap, and unlike the recycler version it can be changed later.
     */
    private int mMaxHeight;
    private OnScrollToBottomListener onScrollToBottomListener;

    public interface OnScrollToBottomListener {
        void onScrollToBottom(boolean atBottom);
    }

    public MaxHeightScrollView(Context context) {
        this(context, null);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightView);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightView_w_maxHeight, 0);
        a.recycle();
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        // requestLayout makes the new cap apply in the next measure pass.
        requestLayout();
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
        onScrollToBottomListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeight > 0) {
            // Same capping as the recycler version: the content may be shorter than the cap, never
            // taller.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout can change the content size, so the bottom state is reported again without any
        // scrolling; content shorter than the view reports true at once.
        notifyScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScroll();
    }

    private void notifyScroll() {
        if (onScrollToBottomListener != null) {
            // canScrollVertically(1) is false when nothing lies further below, so the listener
            // gets true at the bottom; it may get the same value many times in a row.
            onScrollToBottomListener.onScrollToBottom(!canScrollVertically(1));
        }
    }
}
