/*
 * Shows a 25dp avatar ImageView centered in a square sized to the largest ripple, and while
 * animating draws three green stroked rings from onDraw. startRippleAnimation launches three
 * endlessly repeating ValueAnimators started 0, 500 and 1000 ms apart. Each one writes a scale
 * (1.0 to 1.54) and an alpha (255 to 0) into its ring's fields and invalidates, and onDraw reads
 * those fields. stopRippleAnimation cancels the animators and resets the fields, and detaching
 * from the window calls it.
 */
package com.garvabex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 水波纹头像视图组件
 * 
 * 功能特点：
 * 1. 绘制3层水波纹效果
 * 2. 水波纹来自头像轮廓向外扩散
 * 3. 透明度从100%降低到0
 * 4. 中心为默认头像
 */
public class RippleAvatarView extends FrameLayout {

    private static final float SCALE_RING_1 = 1.0f;
    private static final float SCALE_RING_2 = 1.24f;
    /**
     * SCALE_RING_3 sets both the measured size and the largest ring scale, so at full scale a
     * ring's diameter about matches the view width. At density 3 the radius is 37.5 × 1.54 = 57.75
     * px in a 115 px square.
     */
    private static final float SCALE_RING_3 = 1.54f;
    private static final int ANIMATION_DURATION = 1500;
    /**
     * The delay is a third of the duration. A start delay applies only to the first run, so once
     * started each ring repeats every 1500 ms and the three stay 500 ms apart.
     */
    private static final int ANIMATION_DELAY = 500;

    // 绘制相关
    private Paint ringPaint;

    // 水波纹状态
    private float ring1Scale = 1.0f;
    /**
     * Written by the animator update listeners and read by onDraw; stopRippleAnimation puts them
     * back to 1.0 and 255.
     */
    private float ring2Scale = 1.0f;
    private float ring3Scale = 1.0f;
    private int ring1Alpha = 255;
    private int ring2Alpha = 255;
    private int ring3Alpha = 255;

    // 动画器
    private ValueAnimator ring1Animator;
    private ValueAnimator ring2Animator;
    private ValueAnimator ring3Animator;

    // 头像相关
    private ImageView avatarImageView;
    /**
     * Gates drawing: onDraw paints no rings while this is false, whatever the ring fields hold.
     */
    private boolean isAnimating = false;
    private float avatarRadius;

    public RippleAvatarView(Context context) {
        super(context);
        init();
    }

    public RippleAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 初始化画笔
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        // One paint serves all rings. drawRing overwrites its alpha before each circle, which
        // replaces the opaque alpha of this color.
        ringPaint.setColor(0xFF42D532);
        ringPaint.setStrokeWidth(2);

        // 启用onDraw绘制
        setWillNotDraw(false);

        // 创建头像ImageView
        createAvatarImageView();
    }

    private void createAvatarImageView() {
        avatarImageView = new ImageView(getContext());

        // 设置头像大小 25dp
        int avatarSizePx = (int) (25 * getResources().getDisplayMetrics().density);

        LayoutParams avatarParams = new LayoutParams(avatarSizePx, avatarSizePx);
        avatarParams.gravity = Gravity.CENTER;
        avatarImageView.setLayoutParams(avatarParams);

        // 设置头像样式
        avatarImageView.setBackgroundResource(R.mipmap.w_ic_teacher_avatar_default);

        // 设置头像样式
        avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 添加到FrameLayout
        addView(avatarImageView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 计算头像半径（不包含水波纹层的尺寸），头像大小25dp
        avatarRadius = getResources().getDisplayMetrics().density * 25 / 2f; // 头像的半径
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 计算最大水波纹层的尺寸（包含所有扩散范围）
        // 头像大小25dp转换为像素
        int avatarSizePx = (int) (25 * getResources().getDisplayMetrics().density);
        // Measure specs are ignored, so the size is fixed. For example, 75 px × 1.54 = 115.5,
        // truncated to 115 px square. The avatar child is measured at its own 25dp.
        int viewSize = (int) (avatarSizePx * SCALE_RING_3);

        setMeasuredDimension(viewSize, viewSize);
        int spec = MeasureSpec.makeMeasureSpec(viewSize, MeasureSpec.EXACTLY);
        measureChildren(spec, spec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isAnimating) {
            return;
        }

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // 绘制3层水波纹
        drawRing(canvas, centerX, centerY, ring1Scale, ring1Alpha);
        drawRing(canvas, centerX, centerY, ring2Scale, ring2Alpha);
        drawRing(canvas, centerX, centerY, ring3Scale, ring3Alpha);

        // 头像现在是真实的ImageView，不需要在onDraw中绘制
    }

    private void drawRing(Canvas canvas, float centerX, float centerY, float scale, int alpha) {
        // Alpha reaches 0 at the end of each cycle, so nothing is drawn for that ring then.
        if (alpha <= 0) {
            return;
        }

        // 设置透明度
        ringPaint.setAlpha(alpha);

        // 计算当前环的半径：基于头像半径和缩放比例
        // 头像从avatarRadius扩展到 avatarRadius * SCALE_RING_3
        float ringRadius = avatarRadius * scale;
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
    }

    /**
     * 开始水波纹动画
     */
    public void startRippleAnimation() {
        // Cancelling first keeps a second set of animators from running alongside the old ones
        // when this is called again.
        if (isAnimating) {
            // 如果已经在播放动画，先停止当前动画
            stopRippleAnimation();
        }

        isAnimating = true;

        // 创建三个环的动画
        createRingAnimation(1, 0);
        createRingAnimation(2, ANIMATION_DELAY);
        createRingAnimation(3, ANIMATION_DELAY * 2);
    }

    private void createRingAnimation(int ringIndex, long startDelay) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setStartDelay(startDelay);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                // Uses the interpolated fraction. At 0.5 the scale is 1.27 and the alpha is
                // (int)127.5 = 127.
                float scale = 1.0f + progress * (SCALE_RING_3 - 1.0f);
                int alpha = (int) ((1.0f - progress) * 255);

                // The ring index picks which pair of fields this shared listener code updates;
                // every index still triggers invalidate.
                switch (ringIndex) {
                    case 1:
                        ring1Scale = scale;
                        ring1Alpha = alpha;
                        break;
                    case 2:
                        ring2Scale = scale;
                        ring2Alpha = alpha;
                        break;
                    case 3:
                        ring3Scale = scale;
                        ring3Alpha = alpha;
                        break;
                }

                invalidate();
            }
        });

        // 保存动画器引用
        switch (ringIndex) {
            case 1:
                ring1Animator = animator;
                break;
            case 2:
                ring2Animator = animator;
                break;
            case 3:
                ring3Animator = animator;
                break;
        }

        animator.start();
    }

    /**
     * 停止水波纹动画
     */
    public void stopRippleAnimation() {
        isAnimating = false;

        // 停止所有动画
        if (ring1Animator != null) {
            ring1Animator.cancel();
            ring1Animator = null;
        }
        if (ring2Animator != null) {
            ring2Animator.cancel();
            ring2Animator = null;
        }
        if (ring3Animator != null) {
            ring3Animator.cancel();
            ring3Animator = null;
        }

        // 重置状态
        ring1Scale = 1.0f;
        ring2Scale = 1.0f;
        ring3Scale = 1.0f;
        ring1Alpha = 255;
        ring2Alpha = 255;
        ring3Alpha = 255;

        invalidate();
    }

    /**
     * 获取头像ImageView，用于设置图片资源
     */
    public ImageView getAvatarImageView() {
        // The default avatar is set as the background, so any image set on this view draws over
        // it.
        return avatarImageView;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping on detach cancels the infinite animators, which would otherwise keep calling
        // invalidate after the view leaves the window.
        super.onDetachedFromWindow();
        // 清理动画资源
        stopRippleAnimation();
    }

}
