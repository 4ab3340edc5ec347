/*
 * Single callback reporting whether something became visible (true) or hidden (false).
 */
package com.garvabex.widget;

public interface OnViewVisibleListener {
    void onVisible(boolean visible);
}
