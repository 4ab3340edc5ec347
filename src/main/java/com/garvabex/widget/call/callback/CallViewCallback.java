/*
 * Reports the call screen's refuse (with a reason), hang-up and agree actions.
 */
package com.garvabex.widget.call.callback;

/**
 * <p>
 * 音视频通话界面回调
 *
 */
public interface CallViewCallback {

    void onRefuseCall(int reason);

    void onHangUpCall();

    void onAgreeCall();
}
