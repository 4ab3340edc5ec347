/*
 * Holds the prompt kinds that each prompt view reports, and the host's gate.
 */
package com.garvabex.widget.prompt;

/**
 * Lets the host decide whether a prompt may open now.
 */
public interface OnPromptListener {

    enum PromptType {TEXT, IMAGE, AUDIO, VIDEO}

    boolean canShow();
}
