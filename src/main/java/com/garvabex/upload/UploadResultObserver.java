/*
 * Receives the outcome of one upload attempt: success, or the tag with an error code and message.
 */
package com.garvabex.upload;

/**
 * Result of one upload attempt on one route.
 */
public interface UploadResultObserver {
    void notifySuccess();

    void notifyFailed(String tag, int errorCode, String msg);
}
