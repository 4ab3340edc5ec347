/*
 * Callbacks for call start, stop, receive and refusal, plus named tracking events with string
 * properties.
 */
package com.garvabex.widget.call.callback;

import java.util.Map;

public interface CallCallback {
    void onReceiveCall();
    void onStartCall();
    void onStopCall();
    void onTrackEvent(String eventName, Map<String, String> eventProperties);
    void onRefuseCall(String classId, long currShowId, int callType, int refuseReason);
}
