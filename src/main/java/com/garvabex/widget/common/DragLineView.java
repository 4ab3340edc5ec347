/*
 * Provides a draggable divider line in a floating view. The line is limited to a fixed region of
 * its parent and reports the line's final position when a drag ends. The line is thin along the
 * drag axis and fills the view's size along the other one. Drag bounds are computed from the
 * parent's size in a posted runnable, once after construction and again after each axis change, so
 * they use the size laid out at that time. onDragStarted records the start position and highlights
 * the line; onDragFinished clears the highlight and calls DragCallback only if the line moved.
 */
package com.garvabex.widget.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.util.ScreenUtils;

public class DragLineView extends BaseFloatView {
    /**
     * Set only in addContentView, so code that uses these fields null-checks them.
     */
    View innerLine;
    FrameLayout lineRoot;
    private DragCallback dragCallback;
    /**
     * Position of the dragged child at drag start. onDragFinished compares against it to skip
     * callbacks for drags that end where they began.
     */
    private float dragStartX;
    private float dragStartY;

    public DragLineView(Context context) {
        super(context);
        init();
    }

    public DragLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.w_view_drag_line, viewGroup, true);
        lineRoot = view.findViewById(R.id.line_root);
        innerLine = view.findViewById(R.id.inner_line);
    }

    private void init( ) {
        // Bounds are computed in a posted runnable because the parent's width and height are not
        // known during construction.
        setEnableDrag(true);
        // 布局完成后再设置拖动约束边界
        post(this::setupQuarterScreenBounds);
    }

    @Override
    public void setSize(int width, int height){
        super.setSize(width, height);
        
        // 更新线条宽度和高度
        if (lineRoot != null) {
            ViewGroup.LayoutParams layoutParams = lineRoot.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;
                lineRoot.setLayoutParams(layoutParams);
            }
        }

        if (innerLine != null) {
            ViewGroup.LayoutParams layoutParams = innerLine.getLayoutParams();
            if (layoutParams != null) {
                if (getDragAxis() == DragAxis.HORIZONTAL) {
                    // Converts 2.67 dp to whole pixels, rounding to nearest. At density 3, 2.67 *
                    // 3 + 0.5 = 8.51 gives 8 px. On the horizontal axis this is the line's width;
                    // on the vertical axis it is the line's height.
                    layoutParams.width = (int) (2.67f * getResources().getDisplayMetrics().density + 0.5f);
                    layoutParams.height = height;
                } else {
                    layoutParams.width = width;
                    layoutParams.height = (int) (2.67f * getResources().getDisplayMetrics().density + 0.5f);
                }
                innerLine.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 设置约束在屏幕四分之一区域内
     */
    private void setupQuarterScreenBounds() {
        // Without a parent there is nothing to measure, and the bounds stay as they were.
        if (getParent() == null) return;
        
        int screenWidth = ((View) getParent()).getWidth();
        int screenHeight = ((View) getParent()).getHeight();
        
        // 计算四分之一区域的边界（相对于父容器）
        int quarterWidth = screenWidth / 4;
        int quarterHeight = screenHeight / 4;
        
        int right = screenWidth - quarterWidth; // 到四分之三宽度结束

        int offsetScreen = screenWidth / 2;// 水平中线
        // Example with a 1080x1920 parent: a horizontal drag gets 270, 480, 540, 1440 (left
        // quarter up to the middle, with a quarter of the height kept clear top and bottom). A
        // vertical drag gets 270, 960, 810, and 1920 minus 99 dp.
        if (getDragAxis() == DragAxis.HORIZONTAL) {
            // 限制在中线左侧四分之一宽度内，上下各留四分之一高度
            setCustomDragBounds(offsetScreen - quarterWidth, quarterHeight, offsetScreen, screenHeight - quarterHeight);
        } else {
            int offsetHeight = screenHeight / 2;
            int bottomTabHeight = ScreenUtils.dp2px(getContext(), 99);
            setCustomDragBounds(quarterWidth, offsetHeight, right, screenHeight - bottomTabHeight);
        }
    }

    @Override
    public void setDragAxis(DragAxis axis) {
        super.setDragAxis(axis);
        // 方向变更后，基于布局尺寸重新精确设置约束边界
        post(this::setupQuarterScreenBounds);
    }

    public void setDragCallback(DragCallback dragCallback) {
        this.dragCallback = dragCallback;
    }

    @Override
    protected void onDragStarted(View capturedChild) {
        super.onDragStarted(capturedChild);
        dragStartX = capturedChild.getX();
        dragStartY = capturedChild.getY();
        if (innerLine != null) {
            innerLine.setBackgroundColor(Color.parseColor("#2D8FFF"));
        }
    }

    @Override
    protected void onDragFinished(View releasedChild, float xv, float yv) {
        super.onDragFinished(releasedChild, xv, yv);
        if (innerLine != null) {
            innerLine.setBackgroundColor(Color.TRANSPARENT);
        }
        // Exact float equality: the callback is skipped only when the child ends exactly where it
        // started, as in a tap with no movement.
        if (releasedChild.getX() == dragStartX && releasedChild.getY() == dragStartY){
            return;
        }
        if (dragCallback != null) {
            // Reports the released child's final coordinates together with the current axis.
            dragCallback.onDragFinished(getDragAxis(), releasedChild.getX(), releasedChild.getY());
        }
    }

    public interface DragCallback {
        void onDragFinished(DragAxis dragAxis, float x, float y);
    }
}
