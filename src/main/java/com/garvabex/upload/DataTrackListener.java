/*
 * Callback for tracking events, each given as a type and a map of values.
 */
package com.garvabex.upload;

import java.util.Map;

/**
 * Receives the upload SDK's track events.
 */
public interface DataTrackListener {
    void onTrackData(String type, Map<String, Object> map);
}
