package com.garvabex.widget.im.listener;

/**
 * Callbacks from the image picker. onSend receives the chosen path.
 */
public interface OnIMImageListener {
    /**
     * 发送图片
     *
     * @param path
     */
    void onSend(String path);

    /**
     * 取消
     */
    void onCancel();
}
