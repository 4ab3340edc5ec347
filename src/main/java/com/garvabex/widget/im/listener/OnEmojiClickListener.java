/*
 * Emoji panel events: an emoji's text was picked, or delete was tapped.
 */
package com.garvabex.widget.im.listener;

public interface OnEmojiClickListener {
    void onSelectEmoji(String text);

    void onDeleteEmoji();
}
