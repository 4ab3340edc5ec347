/*
 * Tells Unity which prompt, in which prompts view, was read.
 */
package com.garvabex.widget.unity.prompts;

public interface PromptsViewCallback {

    void onPromptRead(String viewId, String promptId);

}
