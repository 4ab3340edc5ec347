/*
 * Carries one asyncCall through all its tries. NetworkTool fills the error fields and tried
 * addresses, and a strategy reads them and sets address and jobState for the next try.
 */
package com.garvabex.networksdk.internal.job;

import com.garvabex.networksdk.cb.APICallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * One call of NetworkTool, with what its tries left behind: the error of the last one, the
 * address it went to and the strategies applied. A strategy sets jobState to RETRY to send it
 * again.
 */
public class HttpJobBase {
    public static final int RETRY = 1;

    public final String tag;
    public final String url;
    public final APICallback callback;
    /**
     * Selects the TimeoutProxy interceptor; it stays 0 unless changed, because asyncCall does not
     * set it.
     */
    public int requestType;
    public final Track mTrack = new Track();
    public int errorCode;
    public String errorMsg;
    /**
     * NetworkTool resets this to 0 before each try; any value other than RETRY means no retry.
     */
    public int jobState;
    /** The server address of the next try; null lets the system choose. */
    public InetAddress address;
    public final List<InetAddress> triedAddresses = new ArrayList<>();

    public HttpJobBase(String tag, String url, APICallback callback) {
        this.tag = tag;
        this.url = url;
        this.callback = callback;
    }

    public static class Track {
        public final List<String> strategies = new ArrayList<>();
    }
}
