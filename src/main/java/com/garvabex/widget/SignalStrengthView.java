/*
 * Draws three bottom-aligned bars of rising height (2, 3.4 and 5 dp), each 1 dp wide with 1 dp
 * gaps. The current strength decides how many bars, counted from the left, take its color: one red
 * for weak, two orange for medium, three green for strong. The remaining bars are grey. Both
 * setters store the strength and redraw only when it changes; the int form first maps its argument
 * to the enum.
 */
package com.garvabex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 信号强度视图组件
 * 显示设备连接的信号强度状态
 * 包含三个信号条，根据信号强度显示颜色
 */
public class SignalStrengthView extends View {

    public enum SignalStrength {
        WEAK,    // 弱
        MEDIUM,  // 中
        STRONG   // 强
    }

    // 绘制相关
    private Paint signalPaint;
    private Paint backgroundPaint;
    /**
     * Pixel sizes are computed once in init from the screen density.
     */
    private float barWidth;
    private float barHeight1;
    private float barHeight2;
    private float barHeight3;
    private float barSpacing;

    // 信号强度
    private SignalStrength currentSignalStrength = SignalStrength.WEAK;

    // 默认颜色配置
    private static final int COLOR_WEAK = 0xFFFF4444;      // 红色
    private static final int COLOR_MEDIUM = 0xFFFFAA00;    // 橙色  
    private static final int COLOR_STRONG = 0xFF00AA00;    // 绿色
    private static final int COLOR_INACTIVE = 0xFFCCCCCC;  // 灰色

    public SignalStrengthView(Context context) {
        super(context);
        init();
    }

    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalStrengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 初始化画笔
        signalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        signalPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(COLOR_INACTIVE);

        // 计算信号条尺寸
        float density = getResources().getDisplayMetrics().density;
        // At density 3, 1 dp becomes 3 px and the 3.4 dp bar becomes 10.2 px, drawn with a
        // fractional height.
        barWidth = 1 * density;         // 信号条宽度 1dp
        barHeight1 = 2 * density;       // 第一条信号条高度 2dp
        barHeight2 = 3.4f * density;     // 第二条信号条高度 3.4dp
        barHeight3 = 5 * density;       // 第三条信号条高度 5dp
        barSpacing = 1 * density;        // 信号条间距 1dp
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 计算总宽度：3个信号条宽度 + 2个间距
        int totalWidth = (int) (barWidth * 3 + barSpacing * 2);
        // 计算总高度：最高信号条高度
        int totalHeight = (int) barHeight3;
        
        // The measure specs are ignored, so the view keeps this size plus padding whatever the
        // parent offers.
        setMeasuredDimension(
            totalWidth + getPaddingLeft() + getPaddingRight(),
            totalHeight + getPaddingTop() + getPaddingBottom()
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        float startX = getPaddingLeft();
        // All bars share this bottom edge and grow upward; any height the parent adds beyond the
        // measured size shows up above the bars.
        float bottomY = getHeight() - getPaddingBottom();
        
        // 绘制第一条信号条（最短）
        drawSignalBar(canvas, startX, bottomY, barHeight1, 1);
        
        // 绘制第二条信号条（中等）
        drawSignalBar(canvas, startX + barWidth + barSpacing, bottomY, barHeight2, 2);
        
        // 绘制第三条信号条（最高）
        drawSignalBar(canvas, startX + (barWidth + barSpacing) * 2, bottomY, barHeight3, 3);
    }

    private void drawSignalBar(Canvas canvas, float left, float bottom, float height, int barIndex) {
        // The color is set on every lit bar because signalPaint is shared. Grey bars use
        // backgroundPaint, whose color never changes.
        Paint paint = shouldShowBar(barIndex) ? signalPaint : backgroundPaint;
        
        // 设置颜色
        if (shouldShowBar(barIndex)) {
            paint.setColor(getSignalColor());
        }
        
        // 绘制矩形信号条
        canvas.drawRect(
            left, 
            bottom - height, 
            left + barWidth, 
            bottom, 
            paint
        );
    }

    private boolean shouldShowBar(int barIndex) {
        // Bar n is lit when n is at most the strength's level; for example, MEDIUM lights bars 1
        // and 2.
        switch (currentSignalStrength) {
            case WEAK:
                return barIndex <= 1;    // 只显示第一条
            case MEDIUM:
                return barIndex <= 2;    // 显示前两条
            case STRONG:
                return barIndex <= 3;    // 显示全部三条
            default:
                return false;
        }
    }

    private int getSignalColor() {
        switch (currentSignalStrength) {
            case WEAK:
                return COLOR_WEAK;    // 红色
            case MEDIUM:
                return COLOR_MEDIUM;  // 橙色
            case STRONG:
                return COLOR_STRONG;  // 绿色
            default:
                return COLOR_INACTIVE; // 灰色
        }
    }

    /**
     * 设置信号强度
     * @param signalStrength 信号强度
     */
    public void setSignalStrength(SignalStrength signalStrength) {
        // Equal values skip invalidate, so repeated calls with the same strength cause no redraw.
        if (currentSignalStrength != signalStrength) {
            currentSignalStrength = signalStrength;
            invalidate(); // 触发重绘
        }
    }

    /**
     * 获取当前信号强度
     * @return 当前信号强度
     */
    public SignalStrength getSignalStrength() {
        return currentSignalStrength;
    }

    /**
     * 根据数值设置信号强度
     * @param strength 1-弱，2-中，3-强
     */
    public void setSignalStrength(int strength) {
        SignalStrength signalStrength;
        // Only 1 and 2 map to WEAK and MEDIUM; every other int, such as 0 or 7, falls through to
        // STRONG.
        switch (strength) {
            case 1:
                signalStrength = SignalStrength.WEAK;
                break;
            case 2:
                signalStrength = SignalStrength.MEDIUM;
                break;
            case 3:
            default:
                signalStrength = SignalStrength.STRONG;
                break;
        }
        setSignalStrength(signalStrength);
    }
}
