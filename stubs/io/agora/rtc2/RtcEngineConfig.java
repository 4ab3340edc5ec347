package io.agora.rtc2;

import android.content.Context;

/**
 * Stand-in for Agora's engine configuration.
 */
public class RtcEngineConfig {
    public String mAppId;
    public Context mContext;
    public int mChannelProfile;
    public IRtcEngineEventHandler mEventHandler;
}
