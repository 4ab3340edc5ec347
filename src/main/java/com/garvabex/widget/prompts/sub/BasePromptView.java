/*
 * Abstract base for prompt content views. Every constructor funnels into the three-argument one,
 * which calls initView so that subclasses can inflate and bind their children there; subclasses
 * then take data through setData and react to show and hide. Attaching the view registers it with
 * AutoSizeAdapter, and detaching cancels that registration.
 */
package com.garvabex.widget.prompts.sub;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garvabex.widget.prompts.PromptBean;
import com.garvabex.widget.unity.AutoSizeAdapter;

public abstract class BasePromptView extends LinearLayout {

    public BasePromptView(Context context) {
        this(context,null);
    }

    public BasePromptView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public BasePromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initView runs inside this constructor, before a subclass's own field initializers run,
        // so those initializers overwrite anything initView assigned to the same fields.
        initView(context);
    }

    protected abstract void initView(Context context);

    public abstract void setData(PromptBean bean);

    public abstract void show();

    public abstract void hide();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AutoSizeAdapter.getInstance().adaptView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AutoSizeAdapter.getInstance().cancelAdapt(this);
    }
}
