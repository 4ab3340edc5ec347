/*
 * Builds a floating card whose header has a zoom button and a close button, and lets subclasses
 * fill the body. addContentView inflates a centered or attached layout chosen by gravity, wires
 * both buttons and hands the body container to addSubContentView. zoomView switches between a full
 * frame with no elevation and the remembered position with a fixed width. show always returns the
 * card to the small state.
 */
package com.garvabex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvabex.widget.bridge.WidgetMediaBridge;

public abstract class BaseZoomView extends BaseFloatView {

    private ImageView iv_title_zoom;
    private ImageView iv_title_close;
    private TextView tv_title_name;
    private LinearLayout view_zoom;
    private LinearLayout subContent;
    /**
     * Holds the last x and y passed to setFrame while not in big mode; zoomView restores them when
     * leaving big mode.
     */
    int x;
    protected boolean isBigMode = false;
    int y = 0;

    public BaseZoomView(Context context) {
        super(context);
    }

    public BaseZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void addContentView(ViewGroup parent) {
        // Gravity is read here, so a centered view gets the layout with a title text and any other
        // gravity gets the attached one. setTitle does nothing when tv_title_name was never looked
        // up.
        int layoutRes = isCenter() ? R.layout.w_view_center_base : R.layout.w_view_attach_base;
        LayoutInflater.from(getContext())
                .inflate(layoutRes, parent);
        view_zoom = findViewById(R.id.view_zoom);
        iv_title_zoom = findViewById(R.id.iv_title_zoom);
        iv_title_close = findViewById(R.id.iv_title_close);
        if (isCenter()) {
            tv_title_name = findViewById(R.id.tv_title_name);
        }
        subContent = findViewById(R.id.ll_sub_content);
        // 初始化缩放
        iv_title_zoom.setVisibility(enableZoom() ? VISIBLE : GONE);
        iv_title_zoom.setOnClickListener(v -> {
            if (!enableZoom()) {
                return;
            }
            zoomView(!isBigMode);
        });
        // 关闭按钮
        iv_title_close.setOnClickListener(v -> hide());
        addSubContentView(subContent);

    }

    protected void setTitle(String title) {
        if (tv_title_name != null) {
            tv_title_name.setText(title);
        }
    }

    protected void zoomView(boolean zoom) {
        // isBigMode is set before setFrame so that the overridden setFrame keeps the saved x and y
        // instead of storing the full-frame zeros.
        isBigMode = zoom;

        iv_title_zoom.setImageResource(isBigMode ?
                R.mipmap.w_ic_title_zoom_out : R.mipmap.w_ic_title_zoom);

        float elevation = 0;
        if (isBigMode) {
            // 去掉阴影，展开背景
            setFrame(getGravity(), 0, 0, -1, -1);
        } else {
            elevation = getResources().getDimension(R.dimen.w_card_elevation);
            int width = isCenter()
                    ? (int) getResources().getDimension(R.dimen.w_prompt_width) :
                    (int) getResources().getDimension(R.dimen.w_attach_width);
            // 恢复设置
            setFrame(getGravity(), x, y, width, -2);

        }
        // Big mode removes elevation and turns dragging off. Small mode uses the card elevation
        // dimension and allows dragging again.
        setCardElevation(elevation);
        setEnableDrag(!isBigMode);
    }

    @Override
    public void setFrame(int gravity, int x, int y, int width, int height) {
        super.setFrame(gravity, x, y, width, height);
        if (!isBigMode) {
            this.x = x;
            this.y = y;
        }
    }

    @Override
    public void show() {
        super.show();
        // Each show resets to small mode, so a view hidden while enlarged comes back at its saved
        // position and width.
        zoomView(false);
    }

    /**
     * 是否启用全屏
     * @return true 启用按钮，false 按钮不显示
     */
    protected abstract boolean enableZoom();

    /**
     * 添加子类View
     * @param parent 父布局
     */
    protected abstract void addSubContentView(ViewGroup parent);

    /**
     * 设置提示对应的HTViewMediaBridge
     * @param bridge
     */
    public abstract void setHTMediaBridge(WidgetMediaBridge bridge);

    /**
     * 是否居中
     * @return
     */
    protected boolean isCenter(){
        return getGravity() == Gravity.CENTER;
    }
}
