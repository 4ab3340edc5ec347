/*
 * Declares one answer per call: the body text on a 2xx status, or a code and a message otherwise,
 * such as 3404 for a 404.
 */
package com.garvabex.networksdk.cb;

/**
 * Answer of NetworkTool.asyncCall, on a network thread. Error codes: 2001 and 2002 for a network
 * failure (no connection, time-out), 3000 + the HTTP status for an error status.
 */
public interface APICallback {
    void onSuccess(String result);

    void onError(int code, String msg);
}
