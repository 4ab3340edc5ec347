/*
 * Receives the id and project id of each prompt that PromptsView shows.
 */
package com.garvabex.widget.prompts;

public interface PromptsViewListener {
    void onPromptRead(String promptId, String projectId);
}
