/*
 * Text view that is clickable from creation and drops to 60% opacity while it is pressed.
 */
package com.garvabex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text button that dims while it is pressed.
 */
public class ClickTextView extends TextView {

    public ClickTextView(Context context) {
        this(context, null);
    }

    public ClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Alpha follows every change of press state, so it returns to full opacity on release or
        // cancel.
        setAlpha(pressed ? 0.6f : 1f);
    }
}
