/*
 * Holds one shared unread count: code anywhere can read it through getInstance, but only code in
 * this package can change it.
 */
package com.garvabex.widget.im;

/**
 * The number of unread chat messages, as the message list last counted it.
 */
public class IMMessageUtil {
    private static final IMMessageUtil instance = new IMMessageUtil();
    private int unReadCount;

    public static IMMessageUtil getInstance() {
        return instance;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }
}
