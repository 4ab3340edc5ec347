/*
 * A single callback carrying the tapped prompt's id and index.
 */
package com.garvabex.widget.prompt;

/**
 * A tap on a prompt row: the prompt's id and its position.
 */
public interface OnPromptClickListener {
    void onPromptClick(long id, int index);
}
