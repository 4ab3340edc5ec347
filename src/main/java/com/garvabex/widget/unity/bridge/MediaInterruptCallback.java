package com.garvabex.widget.unity.bridge;

/**
 * @describe 通知Unity停止打断更新状态为中断
 */
public interface MediaInterruptCallback {
  /**
   * 开始
   * @param key
   */
  void onMediaStarted(String key, boolean isVideo,String videoUrl);

  /**
   * 暂停or结束
   * @param key
   */
  void onMediaStopped(String key,String videoUrl);
}
