/*
 * Callbacks the host fires after it asked for record permission or took a screenshot.
 */
package com.garvabex.widget.im.part;

/**
 * Results the host hands back to the chat input: the record permission and the screenshot file.
 */
public interface ChatInputPart {
    void onRecordPermissionResult(boolean isSuccess);

    void onScreenshotResult(String screenshotFile);
}
