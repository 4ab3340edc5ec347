/*
 * Holds one shared logger that writes info and error lines to logcat under a single tag, together
 * with the one upload configuration object that every caller reads and edits in place.
 */
package com.garvabex.logan;

import android.util.Log;

/**
 * The SDKs' log (to logcat), and the settings of the log upload.
 */
public class HtLogan {
    /**
     * This is the only instance, because the constructor is private, so all callers share one
     * config whose public fields they change directly.
     */
    public static final HtLogan INSTANCE = new HtLogan();
    private static final String TAG = "HtLogan";

    private final HtLoganConfig config = new HtLoganConfig();

    private HtLogan() {
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }

    public HtLoganConfig getHtLoganConfig() {
        return config;
    }

    /**
     * Where logs are uploaded, and who sends them. An empty upLoadUrl means the built-in server.
     */
    public static class HtLoganConfig {
        public String upLoadUrl = "";
        public boolean isDebug;
        public String appId = "";
        public String deviceId = "";
        public String userId = "";
        public String appVersion = "";
        public String customInfo = "";
    }
}
