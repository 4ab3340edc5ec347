/*
 * Holds the upload settings (app credentials, user identity, default scene id, and the debug and
 * resume flags) and turns the debug flag into endpoint URLs. Every constructor is private, so
 * callers go through Builder. Its constructor takes appId and appSecret, chained setters fill the
 * rest, and build passes all seven values to the full constructor. After building, the debug flag,
 * userId and token can still be changed through setters. Each URL getter reads isDebug at call
 * time, so a later setDebug changes the hosts returned from then on.
 */
package com.garvabex.upload;

/**
 * 上传配置
 */
public class UploadConfig {
    //获取当前时间戳
    public static final String GET_TIMESTAMP = "/api-resource/ping";
    public static final String UPTOKEN_DEBUG = "https://api.testing.vendor.example/app-gateway/v1/sts/uptoken";
    public static final String UPTOKEN = "https://api.vendor.example/app-gateway/v1/sts/uptoken";
    public static final String API_HOST_DEBUG = "https://r.testing.vendor.example";
    public static final String API_HOST = "https://r.vendor.example";
    public static final String PRE_UPLOAD = "/api-resource/v1/file/preupload";

    public static final int ERROR_EMPTY_DATA = -1;

    private String appId; /*必填*/
    private String appSecret; /*必填*/
    //用户信息
    private String userId;
    private String token;

    /**
     * 默认场景，通过该场景获取阿里桶和腾讯桶
     */
    private String sceneId;

    /**
     * Read on every call of the three URL getters: true selects the testing host or uptoken URL,
     * false the production one.
     */
    private boolean isDebug;

    private boolean isSupportResumeUpload;

    public UploadConfig() {
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSceneId() {
        return sceneId;
    }

    public boolean isSupportResumeUpload() {
        return isSupportResumeUpload;
    }

    /**
     * Joins a host with a path. With isDebug true the result is API_HOST_DEBUG followed by
     * "/api-resource/ping"; otherwise it is API_HOST followed by the same path.
     */
    public String getTimestampUrl() {
        if (isDebug){
            return API_HOST_DEBUG+GET_TIMESTAMP;
        }else {
            return API_HOST+GET_TIMESTAMP;
        }
    }

    /**
     * Unlike the other two getters, returns a complete constant URL instead of joining a host with
     * a path.
     */
    public String getUpTokenUrl() {
        if (isDebug){
            return UPTOKEN_DEBUG;
        }else {
            return UPTOKEN;
        }
    }

    public String getUploadConfigUrl() {
        if (isDebug){
            return API_HOST_DEBUG+PRE_UPLOAD;
        }else {
            return API_HOST+PRE_UPLOAD;
        }
    }


    /**
     * Fields left unset keep Java defaults: null for strings and false for flags. This is because
     * build calls the full constructor directly and skips the chained ones that supply empty
     * strings.
     */
    public static class Builder {
        private String appId;
        private String appSecret;
        private boolean isDebug;
        private boolean isSupportResumeUpload;
        private String userId;
        private String token;
        private String sceneId;

        public Builder(String appId, String appSecret) {
            this.appId = appId;
            this.appSecret = appSecret;
        }

        public Builder setDebug(boolean debug) {
            isDebug = debug;
            return this;
        }

        public Builder setSupportResumeUpload(boolean supportResumeUpload) {
            isSupportResumeUpload = supportResumeUpload;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setSceneId(String sceneId) {
            this.sceneId = sceneId;
            return this;
        }

        public UploadConfig build() {
            return new UploadConfig(appId, appSecret, isDebug, isSupportResumeUpload, userId, token, sceneId);
        }
    }

    /**
     * Each shorter constructor passes its arguments on and fills the rest with false or "" until
     * the seven-argument one assigns every field.
     */
    private UploadConfig(String appId, String appSecret, boolean isDebug) {
        this(appId, appSecret, isDebug, false, "");
    }

    private UploadConfig(String appId, String appSecret, boolean isDebug, boolean isSupportResumeUpload, String userId) {
        this(appId, appSecret, isDebug, isSupportResumeUpload, userId, "");
    }

    private UploadConfig(String appId, String appSecret, boolean isDebug, boolean isSupportResumeUpload, String userId, String token) {
        this(appId, appSecret, isDebug, isSupportResumeUpload, userId, token, "");
    }

    private UploadConfig(String appId, String appSecret, boolean isDebug, boolean isSupportResumeUpload, String userId, String token, String sceneId) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.isDebug = isDebug;
        this.isSupportResumeUpload = isSupportResumeUpload;
        this.userId = userId;
        this.token = token;
        this.sceneId = sceneId;
    }

}
