/*
 * Lists the kinds of chat message: text, image, audio, video and phone.
 */
package com.garvabex.widget.im;

/**
 * Kinds of chat message; the names are also the messages' contentType on the wire.
 */
public enum ChatMessageType {
    TXT, IMG, AUDIO, VIDEO, PHONE
}
