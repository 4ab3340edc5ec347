/*
 * Shows a draggable card inside a full-screen overlay that is attached to the hosting Activity's
 * content frame, with an optional close button placed next to it. Construction inflates the base
 * layout, hands the card to the subclass through addContentView and sets up a ViewDragHelper.
 * Touches go through onInterceptTouchEvent and onTouchEvent into that helper, whose release
 * callback turns the dragged offset into layout margins and may start an edge-snap animation. The
 * card's LayoutParams margins hold its position and are written by setFrame, by drag release and
 * by the snap animator. show adds the overlay to the window, hide or close removes it, and both
 * report to the IViewCallback.
 */
package com.garvabex.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.customview.widget.ViewDragHelper;

import com.garvabex.widget.unity.AutoSizeAdapter;
import com.garvabex.widget.util.ScreenUtils;

public abstract class BaseFloatView extends LinearLayout implements IHTView {

    /**
     * May be null; show calls its onShow and removeFromWindow calls its onHide with the userHide
     * flag.
     */
    protected IViewCallback nativeViewCallback;
    private ViewDragHelper mDragHelper;
    private boolean isInterceptTouch;
    /**
     * Returned from tryCaptureView, so the card cannot be picked up until setEnableDrag(true) is
     * called.
     */
    private boolean enableDrag=false;
    protected FrameLayout windowView;
    private ImageView closeView;
    private boolean enableShowClose=false;
    /**
     * A null value here is replaced by rootView the first time addToWindow places the close
     * button.
     */
    private View closeAttachView=null;
    protected CardView rootView;
    private boolean isRemoved=true;
    // 拖动边界限制相关变量
    private DragAxis dragAxis = DragAxis.BOTH;
    /**
     * Integer.MIN_VALUE means "no custom bound" for each side, so the clamps and snap fall back to
     * the padding-based defaults.
     */
    private int customLeftBound=Integer.MIN_VALUE;
    private int customRightBound=Integer.MIN_VALUE;
    private int customTopBound=Integer.MIN_VALUE;
    private int customBottomBound=Integer.MIN_VALUE;
    
    // 边缘吸附相关变量
    private boolean edgeSnapEnabled = false;
    private int snapAnimationDuration = 250;
    private boolean isSnapping = false;
    private android.animation.ValueAnimator snapAnimator;
    private long lastCheckTime = 0;
    // 拖动过程中的位置与拖动开始时的尺寸
    int newLeft=0;
    int newTop=0;
    /**
     * Card size captured at drag start and written back into its LayoutParams on release, so the
     * card keeps an explicit size once gravity no longer places it.
     */
    int originalWith=0;
    int originalHeight=0;
    /**
     * 拖动轴类型
     */
    public enum DragAxis {
        BOTH,     // 双向拖动
        HORIZONTAL, // 仅水平拖动
        VERTICAL    // 仅垂直拖动
    }
    public BaseFloatView(Context context) {
        super(context);
        initView();
    }

    public BaseFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseFloatView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        AutoSizeAdapter.getInstance().adaptView(this);
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_float_base, this);
        rootView = (CardView) findViewById(R.id.drag_view);
        isInterceptTouch = false;//默认不需要拦截点击事件
        // The layout editor's preview context is not an Activity; at runtime the cast requires the
        // context to be one, since the overlay is added to its content frame.
        if (!isInEditMode()) {
            windowView = (FrameLayout) ((Activity) getContext()).findViewById(android.R.id.content);
        }
        initDrag();
        setInterceptTouch(isInterceptTouch);
        setGravity(Gravity.LEFT|Gravity.TOP);
        // Runs inside the superclass constructor, before any subclass field initializers, so a
        // subclass must not rely on its own initialized fields inside addContentView.
        addContentView(rootView);
        closeView = new ImageView(getContext());
        closeView.setImageResource(R.mipmap.w_ic_close);
        // The close button is created here but only added to the window by addToWindow when
        // showCloseView enabled it.
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(getPx(R.dimen.w_close_view_size),getPx(R.dimen.w_close_view_size));
        params.gravity=Gravity.LEFT|Gravity.TOP;
        closeView.setOnClickListener(v -> close());
        closeView.setLayoutParams(params);
    }
    
    public FrameLayout getWindowView(){
        return windowView;
    }
    private void initDrag() {
        mDragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Clears the movement sentinels at the start of every gesture so onViewReleased
                // can tell a tap from a drag.
                newLeft=Integer.MIN_VALUE;
                newTop=Integer.MIN_VALUE;
                return enableDrag;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                if(dragAxis==DragAxis.VERTICAL){
                    return child.getLeft();
                }
                // By default up to half the card may leave each side: with a 1080 px wide parent,
                // a 200 px card and no padding, left is clamped to -100..980.
                int bound=-child.getWidth()/2+getPaddingLeft();
                int leftBound=customLeftBound!=Integer.MIN_VALUE?customLeftBound:bound;
                bound=getWidth()-child.getWidth()/2-getPaddingRight();
                // A custom right bound names where the card's right edge may go, so the card width
                // is subtracted; a right bound of 1000 with a 200 px card caps left at 800.
                int rightBound=customRightBound!=Integer.MIN_VALUE?customRightBound-child.getWidth():bound;
                return Math.min(Math.max(left,leftBound),rightBound);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                if(dragAxis==DragAxis.HORIZONTAL){
                    return child.getTop();
                }
                // Same rule as the horizontal clamp: half the card height may leave the top or
                // bottom, and a custom bottom bound is the card's bottom edge.
                int bound=-child.getHeight()/2+getPaddingTop() ;
                int topBound=customTopBound!=Integer.MIN_VALUE? customTopBound:bound;
                bound=getHeight()-child.getHeight()/2-getPaddingBottom();
                int bottomBound=customBottomBound!=Integer.MIN_VALUE? customBottomBound-child.getHeight():bound;
                return Math.min(Math.max(top,topBound), bottomBound);
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                super.onViewCaptured(capturedChild, activePointerId);
                originalWith=capturedChild.getWidth();
                originalHeight=capturedChild.getHeight();
                // 拖住时取消当前吸附动画
                if (snapAnimator != null && snapAnimator.isRunning()) {
                    snapAnimator.cancel();
                }
                // 通知子类拖动开始
                onDragStarted(capturedChild);
            }
            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                newLeft=left;
                newTop=top;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // No position change since capture, so the gesture is reported as a click and not
                // written into the layout.
                if (newLeft==Integer.MIN_VALUE&&newTop==Integer.MIN_VALUE) {
                    performClick();
                    onDragFinished(releasedChild,xvel,yvel);
                } else {
                    // ViewDragHelper only offsets the view, and the next layout pass would put it
                    // back; dropping gravity and storing the position as left/top margins keeps
                    // the card where it was released.
                    setGravity(Gravity.NO_GRAVITY);
                    LayoutParams layoutParams = (LayoutParams) releasedChild.getLayoutParams();
                    layoutParams.width = originalWith;
                    layoutParams.height = originalHeight;
                    layoutParams.leftMargin = newLeft;
                    layoutParams.topMargin = newTop;
                    releasedChild.requestLayout();
                    
                    // 检查是否需要边缘吸附
                    if (shouldPerformSnap()) {
                        int snapTargetX = calculateSnapTargetX(releasedChild);
                        performSnapAnimation(snapTargetX, releasedChild);
                    }
                    onDragFinished(releasedChild,xvel,yvel);
                }
            }
        });
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        switch (action) {
            // A press outside the card is taken by this overlay only when intercepting; inside the
            // card the helper decides below.
            case MotionEvent.ACTION_DOWN: {
                float x = ev.getX();
                float y=  ev.getY();
                boolean result=isTouchOutsideDragView(x,y);
                if(result) return isInterceptTouch;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:{
                // Ends any drag and lets children inside the card receive the release, so buttons
                // in the content still get their clicks.
                mDragHelper.cancel();
                return false;
            }
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the helper first, so dragging works even when this view ends up
        // consuming the event.
        mDragHelper.processTouchEvent(event);
        float x = event.getX();
        float y=  event.getY();
        boolean touchOutsideDragView=isTouchOutsideDragView(x,y);
        // Consuming an outside touch while intercepting stops it reaching views under the overlay;
        // returning false lets it fall through.
        if(touchOutsideDragView){
            // 点在拖动视图之外时，按是否拦截决定是否消费
            return isInterceptTouch;
        }
        // touchOutsideDragView is false at this point, so the expression is true and touches on
        // the card are always consumed.
        return !touchOutsideDragView || super.onTouchEvent(event);
    }

    // 注意：点位于拖动视图之外时返回true
    private boolean isTouchOutsideDragView(float x, float y) {
        Rect rect = new Rect();
        // getHitRect gives the card's bounds in its parent's coordinates, which are compared
        // directly with the event coordinates.
        rootView.getHitRect(rect);
        return !rect.contains((int) x, (int) y);
    }

    protected abstract void addContentView(ViewGroup contentView);

    public int getWindowHeight(){
        return windowView.getHeight();
    }
    @Override
    public void setSize(int width, int height){
        // Passing MIN_VALUE for x and y keeps the current margins and gravity and changes only the
        // size.
        setFrame(getGravity(), Integer.MIN_VALUE, Integer.MIN_VALUE, width, height);
    }
    @Override
    public void setPosition(int x, int y){
        // -1 on an axis means "center on that axis": (-1, 50) becomes CENTER_HORIZONTAL with a top
        // margin of 50, and (-1, -1) becomes CENTER with all margins cleared.
        int gravity = Gravity.LEFT;
        if (x == -1 && y == -1) {
            gravity = Gravity.CENTER;
        } else if (x == -1) {
            gravity = Gravity.CENTER_HORIZONTAL;
        } else if (y == -1) {
            gravity = Gravity.CENTER_VERTICAL;
        }
        setPosition(gravity, x, y);
    }
    public void setPosition(int gravity, int x, int y){
        setFrame(gravity, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }
    @Override
    public void setFrame(int gravity, int x, int y, int width, int height) {
        // Quietly does nothing until the card and its LayoutParams exist.
        if(rootView==null) return;
        LayoutParams lp = (LayoutParams) rootView.getLayoutParams();
        if (lp == null) return;

        if (width != Integer.MIN_VALUE) lp.width = width;
        if (height != Integer.MIN_VALUE) lp.height = height;

        if (gravity == Gravity.CENTER) {
            lp.setMargins(0,0,0,0);
        } else {
            if (x != Integer.MIN_VALUE) {
                // The tests compare whole masks, and LEFT and RIGHT both contain the
                // CENTER_HORIZONTAL bit, so RIGHT and LEFT are checked before the centering case;
                // a plain CENTER_VERTICAL gravity matches no horizontal mask and falls through to
                // leftMargin = x.
                if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                    lp.rightMargin = x;
                } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                    lp.leftMargin = x;
                } else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                } else {
                    lp.leftMargin = x;
                }
            }

            if (y != Integer.MIN_VALUE) {
                if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    lp.bottomMargin = y;
                } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
                    lp.topMargin = y;
                } else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                } else {
                    lp.topMargin = y;
                }
            }
        }

        // The gravity of this LinearLayout decides which side the card sits against; the margins
        // above offset it from that side.
        setGravity(gravity);
        rootView.setLayoutParams(lp);
    }

    @Override
    public void setScale(float scale) {
        // Scaling only changes how the card is drawn, not its layout size or margins, so drag
        // bounds still use the unscaled size.
        rootView.setScaleX(scale);
        rootView.setScaleY(scale);
    }

    @Override
    public boolean isShow() {
        // Both conditions are needed, because hide sets GONE and also detaches the view from the
        // window.
        return getVisibility() == View.VISIBLE && getParent() != null;
    }

    @Override
    public void show() {
        // Repeated calls do nothing, so onShow fires once per transition to visible.
        if (isShow()) {
            return;
        }
        setVisibility(View.VISIBLE);
        addToWindow();
        if (nativeViewCallback != null) {
            nativeViewCallback.onShow();
        }
    }

    @Override
    public void animateTo(int lifeCycle) {
        // Slides the overlay in from one parent width to the right back to its own position, over
        // lifeCycle milliseconds.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,1.0f,  Animation.RELATIVE_TO_PARENT,0,
                Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0);
        animation.setDuration(lifeCycle);
        startAnimation(animation);
    }
    /**
     * Set only by close, so onHide reports true for the close-button path and false for a direct
     * hide call.
     */
    private boolean userHide=false;//区分是否用户调用的hide
    @Override
    public void hide() {
        if (!isShow()) {
            return;
        }
        setVisibility(View.GONE);
        removeFromWindow(userHide);
        // Reset after each hide so a later programmatic hide is not reported as a user hide.
        userHide=false;
    }

    protected void close(){
        userHide=true;
        hide();
    }
    @Override
    public void release() {
        // 清理动画资源
        if (snapAnimator != null && snapAnimator.isRunning()) {
            // Cancelling runs the animator's cancel listener, which also clears isSnapping, before
            // the reference is dropped here.
            snapAnimator.cancel();
            snapAnimator = null;
        }
        AutoSizeAdapter.getInstance().cancelAdapt(this);
        hide();
    }

    @Override
    public void setInterceptTouch(boolean intercept) {
        this.isInterceptTouch = intercept;
        // When intercepting, the overlay is tinted a translucent black to show that the content
        // below is blocked; otherwise it is fully transparent.
        String bg = intercept ? "#b2000000" : "#00000000";
        setBackgroundColor(Color.parseColor(bg));
    }

    protected void setCardElevation(float elevation){
        setCardElevation(elevation,0);
    }
    
    protected void setCardElevation(float elevation, float radius){
        if(rootView==null)return;
        rootView.setCardElevation(elevation);
        // Every elevation call also sets the card to this fixed background colour.
        rootView.setCardBackgroundColor(Color.parseColor("#D6E1F1"));
        rootView.setRadius(radius);
    }

    public int  getPx(int resId){
        // getDimension returns pixels as a float; the cast truncates, so 24.7 px becomes 24.
        return (int) getResources().getDimension(resId);
    }

    protected void addToWindow() {
        if(windowView==null)return;

        // addView refuses a view that already has a parent, so the overlay is detached from any
        // earlier parent first.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        windowView.addView(this, layoutParams);
        // Elevation 1 on API 21 and above raises the overlay and close button over siblings with
        // no elevation.
        if (Build.VERSION.SDK_INT >= 21){
            this.setElevation(1);
        }

        if(enableShowClose){
            windowView.addView(closeView,closeView.getLayoutParams());
            if (Build.VERSION.SDK_INT >= 21){
                closeView.setElevation(1);
            }
            if(closeAttachView==null) closeAttachView=rootView;
            // Posting waits until the attach view has been laid out, so its window location and
            // width are valid when the button is placed.
            closeAttachView.post(() -> {
                int[] location = new int[2];
                closeAttachView.getLocationInWindow(location);
                int targetX = location[0];
                int targetY = location[1];
                FrameLayout.LayoutParams closeLayoutParam= (FrameLayout.LayoutParams) closeView.getLayoutParams();
                closeLayoutParam.gravity=Gravity.LEFT|Gravity.TOP;
                //x+偏移量+宽度
                closeLayoutParam.leftMargin=targetX+closeAttachView.getWidth()+ScreenUtils.dp2px(getContext(),17);
                closeLayoutParam.topMargin=targetY-ScreenUtils.dp2px(getContext(),30);
                closeView.setLayoutParams(closeLayoutParam);
            });
        }
        // The overlay takes focus each time it is added to the window.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
    }

    protected void removeFromWindow(boolean userHide) {
        if(windowView==null)return;
        windowView.removeView(this);
        // The close button is removed whether or not it was added, and the callback fires on every
        // removal, not only user closes.
        windowView.removeView(closeView);

        if (nativeViewCallback != null) {
            nativeViewCallback.onHide(userHide);
        }
    }
    @Override
    public void setEnableDrag(boolean enableDrag){
        // Read in tryCaptureView, so a change applies from the next gesture on.
        this.enableDrag=enableDrag;
    }

    /**
     * 设置关闭按钮的可见性
     * @param showClose 是否显示关闭按钮
     */
    protected void showCloseView(boolean showClose){
        showCloseView(showClose,rootView);
    }
    
    /**
     * 设置关闭按钮的可见性并指定附着视图
     * @param showClose 是否显示关闭按钮
     * @param attachView 关闭按钮附着的视图
     */
    protected void showCloseView(boolean showClose,View attachView){
        // Only stored here; the button is added or left out on the next addToWindow, so changing
        // this while shown has no visible effect until the overlay is shown again.
        this.enableShowClose=showClose;
        this.closeAttachView=attachView;
    }

    @Override
    public void setIViewCallback(IViewCallback callback) {
        this.nativeViewCallback=callback;
    }

    /**
     * 设置自定义的拖动边界限制
     * @param left 左边界，为Integer.MIN_VALUE时使用默认边界
     * @param top 上边界，为Integer.MIN_VALUE时使用默认边界
     * @param right 右边界，为Integer.MIN_VALUE时使用默认边界
     * @param bottom 下边界，为Integer.MIN_VALUE时使用默认边界
     */
    public void setCustomDragBounds(int left, int top, int right, int bottom) {
        // left and top limit the card's left and top edges, while right and bottom limit its right
        // and bottom edges; the clamps subtract the card size from the latter two.
        this.customLeftBound = left;
        this.customTopBound = top;
        this.customRightBound = right;
        this.customBottomBound = bottom;
    }
    
    /**
     * 清除自定义边界限制，恢复默认边界
     */
    public void clearCustomDragBounds() {
        setCustomDragBounds(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }
    
    /**
     * 设置拖动轴类型
     * @param axis 拖动轴类型
     */
    public void setDragAxis(DragAxis axis) {
        // VERTICAL pins the horizontal position and also turns off edge snapping; HORIZONTAL pins
        // the vertical position.
        this.dragAxis = axis;
    }
    
    /**
     * 获取当前拖动轴类型
     */
    protected DragAxis getDragAxis() {
        return dragAxis;
    }

    /**
     * 拖动开始回调
     */
    protected void onDragStarted(View capturedChild) {
    }

    /**
     * 拖动结束回调（无论是否产生吸附）
     */
    protected void onDragFinished(View releasedChild, float xvel, float yvel) {
    }
    
    /**
     * 设置是否启用边缘吸附功能
     * @param enabled true启用，false禁用
     */
    public void setEdgeSnapEnabled(boolean enabled) {
        this.edgeSnapEnabled = enabled;
    }
    
    /**
     * 获取边缘吸附功能是否启用
     * @return true启用，false禁用
     */
    public boolean isEdgeSnapEnabled() {
        return edgeSnapEnabled;
    }
    
    /**
     * 检查是否应该执行边缘吸附
     * @return true如果应该执行边缘吸附
     */
    private boolean shouldPerformSnap() {
        // 垂直拖动模式下禁用吸附功能
        return edgeSnapEnabled && !isSnapping && dragAxis != DragAxis.VERTICAL;
    }
    
    /**
     * 计算吸附目标X坐标
     * @param releasedChild 被释放的子视图
     * @return 吸附目标X坐标
     */
    private int calculateSnapTargetX(View releasedChild) {
        if (releasedChild == null) return 0;

        // The card snaps to the nearer half: with a 1080 px parent, a 200 px card released at left
        // 500 has its center at 600, which is at least 540, so it goes right to left 880 when
        // there is no padding.
        final int displayWidth = getWidth();
        final int halfDisplayWidth = displayWidth / 2;

        // 使用 left + width/2 作为横向中心点
        final int childCenterX = releasedChild.getLeft() + releasedChild.getWidth() / 2;

        // 基础可吸附边界（默认受父容器 padding 约束）
        final int minAllowedLeft = getPaddingLeft();
        // Unlike the drag clamp, which allows half the card off screen, snap targets keep the
        // whole card inside the padding.
        final int maxAllowedLeft = displayWidth - releasedChild.getWidth() - getPaddingRight();

        // 若存在自定义边界，则在自定义边界内进行吸附
        final int snapMinLeft = (customLeftBound != Integer.MIN_VALUE)
                ? Math.max(minAllowedLeft, customLeftBound)
                : minAllowedLeft;
        // A custom right bound can only tighten the target: with right bound 1000 and a 200 px
        // card, the right target becomes min(880, 800) = 800.
        final int snapMaxLeft = (customRightBound != Integer.MIN_VALUE)
                ? Math.min(maxAllowedLeft, customRightBound - releasedChild.getWidth())
                : maxAllowedLeft;

        // 若中心位置在屏幕一半及以上 → 吸到右边；否则吸到左边
        return (childCenterX >= halfDisplayWidth) ? snapMaxLeft : snapMinLeft;
    }
    
    /**
     * 执行平滑的吸附动画
     * @param targetX 目标X坐标
     * @param releasedChild 被释放的子视图
     */
    private void performSnapAnimation(int targetX, View releasedChild) {
        if (releasedChild == null) return;
        
        // 取消之前的动画
        if (snapAnimator != null && snapAnimator.isRunning()) {
            snapAnimator.cancel();
        }
        
        // 获取当前位置
        int startX = releasedChild.getLeft();
        
        // 如果已经在目标位置，不需要动画
        if (startX == targetX) return;
        
        // Set before the animator starts so shouldPerformSnap rejects a new snap while this one
        // runs; it is not set when the card is already at the target.
        isSnapping = true;
        
        // 创建属性动画
        snapAnimator = android.animation.ValueAnimator.ofInt(startX, targetX);
        // Duration is snapAnimationDuration, 250 ms as set here.
        snapAnimator.setDuration(snapAnimationDuration);
        
        // 设置动画监听器
        snapAnimator.addUpdateListener(animation -> {
            int currentX = (Integer) animation.getAnimatedValue();
            // Moves the card through leftMargin, which works because onViewReleased already
            // cleared gravity and made the margins the card's position.
            LayoutParams layoutParams = (LayoutParams) releasedChild.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.leftMargin = currentX;
                releasedChild.requestLayout();
            }
        });
        
        // 动画结束后清理状态
        snapAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Both end and cancel clear the flag and the reference, so a cancelled snap does
                // not block later snaps.
                isSnapping = false;
                snapAnimator = null;
            }
            
            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                isSnapping = false;
                snapAnimator = null;
            }
        });
        
        // 启动动画
        snapAnimator.start();
    }
}
