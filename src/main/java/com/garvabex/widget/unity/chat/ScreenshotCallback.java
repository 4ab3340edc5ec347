/*
 * Unity takes the screenshot; viewId names the chat that asked for it.
 */
package com.garvabex.widget.unity.chat;

/**
 * Implemented by Unity: the chat asks for a screenshot of the game, which Unity hands back through
 * ChatViewInterface.notifyScreenshotResult.
 */
public interface ScreenshotCallback {
    void onScreenshot(String viewId);
}
