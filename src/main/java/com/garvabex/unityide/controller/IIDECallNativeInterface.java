/*
 * Lists the calls Unity makes into the app through BridgeIDECall. Some return a value at once,
 * while the saves, homework and init status answer later through the typed callbacks they receive.
 */
package com.garvabex.unityide.controller;

import com.garvabex.unityide.unitycall.CallbackBool;
import com.garvabex.unityide.unitycall.CallbackDouble;
import com.garvabex.unityide.unitycall.CallbackString;

/**
 * The native side of the IDE, handed in by the embedding app through
 * {@link BridgeIDECall#setIdeCallNative}. BridgeIDECall forwards Unity's calls to it.
 */
public interface IIDECallNativeInterface {
    String getChapterAndUserInfos();

    void onDataCollection(String eventFlag, String funcName, String paramJson);

    void saveLightDraft(String base64Draft, CallbackString callback);

    void saveDraft(byte[] draft, CallbackString callback);

    void saveSnapshot(byte[] snapshot, CallbackString progressCallback);

    /**
     * The only method with two callbacks: a String one for the result and a Double one for
     * progress.
     */
    void saveHomework(byte[] screenshot, String workData, CallbackString resultCallback, CallbackDouble progressCallback);

    void onFirstFrameRendered();

    void onShowAllTaskView();

    void sureToJumpChapter();

    void onChapterComplete();

    void onLoadChapterComplete();

    void quitClassRoom();

    void onShowIM(boolean isShowIM);

    void onShowPrompt();

    void onStageBtnClickTimes(int clickTime);

    void onSendCapScreen(byte[] jpgBytes);

    String getMaterialsBasePath();

    void redoIde();

    /**
     * Answers through the callback rather than a return value, unlike the two getters.
     */
    void isInitFinished(CallbackBool callback);
}
