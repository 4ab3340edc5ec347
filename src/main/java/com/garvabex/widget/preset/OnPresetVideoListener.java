/*
 * Callbacks the preset video fires; each signals the event and carries no data.
 */
package com.garvabex.widget.preset;

/**
 * Events of the preset video: it went back to the cache after its time small, or it was opened big.
 */
public interface OnPresetVideoListener {
    void onVideoCache();

    void onVideoShowBig();
}
