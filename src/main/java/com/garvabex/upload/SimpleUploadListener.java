/*
 * Supplies empty begin and progress handlers and no extra track parameters, leaving only onSuccess
 * and onError to the subclass.
 */
package com.garvabex.upload;

import java.util.Map;

/**
 * A FileUploadListener for callers that only want the result.
 */
public abstract class SimpleUploadListener implements FileUploadListener {
    @Override
    public void onBegin(String tag) {
    }

    @Override
    public void onProgress(String tag, long current, long total) {
    }

    @Override
    public Map<String, ?> customTrackParams() {
        return null;
    }
}
