/*
 * A single callback with no data, fired by the finish button.
 */
package com.garvabex.widget.target;

/**
 * The target panel's finish button was tapped.
 */
public interface OnTargetListener {
    void onClickFinish();
}
