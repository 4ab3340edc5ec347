/*
 * Callbacks through which an upload reports its progress and result; each call carries the
 * caller's tag, so one listener can follow several uploads.
 */
package com.garvabex.upload;

import java.util.Map;

/**
 * Progress and result of an upload, keyed by the caller's tag.
 */
public interface FileUploadListener {
    void onBegin(String tag);

    void onProgress(String tag, long current, long total);

    void onSuccess(String tag, String url);

    void onError(String tag, int code, String msg);

    /**
     * Extra parameters for the upload's track events, or null.
     */
    Map<String, ?> customTrackParams();
}
