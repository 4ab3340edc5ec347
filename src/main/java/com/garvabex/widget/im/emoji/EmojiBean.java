/*
 * Plain public fields, filled straight from the emoji JSON entries.
 */
package com.garvabex.widget.im.emoji;

/**
 * One emoji of assets/emoji_*.json: the text it inserts and its name.
 */
public class EmojiBean {
    public String emoji;
    public String name;
}
