/*
 * Adds cancel and confirm button events to the base native view callback.
 */
package com.garvabex.widget.unity.common;

import com.garvabex.widget.unity.NativeViewCallback;

public interface NativeDialogCallback extends NativeViewCallback {
    public void onCancel();
    public void onConfirm();
}
