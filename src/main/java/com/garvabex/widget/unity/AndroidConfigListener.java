/*
 * Implemented by the host to receive tracking events, log lines and media start and stop tokens.
 */
package com.garvabex.widget.unity;

public interface AndroidConfigListener {
    void onTrackEvent(String event, String data);

    void log(String msg);

    void onMediaStarted(String type);

    void onMediaStopped(String type);
}
