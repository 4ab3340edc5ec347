/*
 * Abstract parent for the prompt content views. It adds two duties to BaseZoomView that every
 * subclass must fill: naming its prompt type and taking a PromptDataBean.
 */
package com.garvabex.widget.prompt;

import android.content.Context;
import android.util.AttributeSet;

import com.garvabex.widget.BaseZoomView;

/**
 * 提示信息弹窗中各类内容视图的父类
 *
 */
abstract class BasePromptView extends BaseZoomView {
    public BasePromptView(Context context) {
        super(context);
    }

    public BasePromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract OnPromptListener.PromptType getPromptType();

    /**
     * Subclasses parse bean.getInfo() as JSON here, so malformed text comes out as the thrown
     * exception.
     */
    public abstract void setData(PromptDataBean bean) throws Exception;
}
