/*
 * Declares three reports of a log upload: progress with a percent value, failure with a message,
 * and success.
 */
package com.garvabex.logan;

/**
 * Progress and result of a log upload.
 */
public interface LoganCallback {
    void progress(int percent);

    void failed(String msg);

    void success();
}
