/*
 * Keeps one process-wide upload manager that holds the upload config, keeps temporary cloud
 * storage credentials fresh and starts file or byte uploads. init must run first, because the
 * shared-preferences calls and the state machine both read the stored context and config. A
 * message on a main-looper handler drives a refresh loop: each run fetches credentials for the
 * current scene, caches them per bucket in shared preferences, and schedules the next run. Regular
 * uploads go through a new UploadStateMachine each time, while customUpload talks to the Ali
 * client directly using the credentials cached for the default scene.
 */
package com.garvabex.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garvabex.logan.HtLogan;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HTUploadManager {
    private static volatile HTUploadManager INSTANCE;

    /**
     * The message code for the token refresh loop; removing it before an immediate send leaves
     * only one pending refresh.
     */
    private final static int TOKEN_MSG = 1211;
    private UploadConfig config;
    private Context applicationContext;
    private DataTrackListener dataTrackListener;
    private OkHttpClient okHttpClient;
    private UploadStateMachine stateMachine;
    /**
     * Scene of the most recent file upload; later token refreshes use it instead of the config's
     * default scene.
     */
    private String currentSceneId;


    private HTUploadManager() {
    }


    /**
     * The check and the creation both happen inside the class lock, so concurrent callers share
     * one instance.
     */
    public static HTUploadManager getInstance() {
        synchronized (HTUploadManager.class) {
            if (null == INSTANCE) {
                INSTANCE = new HTUploadManager();
            }
        }
        return INSTANCE;
    }

    /**
     * With nothing stored this falls back to ALI_CDN_UPLOAD; a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    public UploadState getLastUploadSuccessState() {
        String lastUploadSuccessState = UploadSharedPreferences.getInstance().getLastUploadSuccessState(applicationContext);
        if (TextUtils.isEmpty(lastUploadSuccessState)) {
            return UploadState.ALI_CDN_UPLOAD;
        } else {
            return UploadState.valueOf(lastUploadSuccessState);
        }
    }

    public void updateSuccessState(UploadState state) {
        UploadSharedPreferences.getInstance().putLastUploadSuccessState(applicationContext, state.name());
    }

    public void setToken(String token) {
        if (config == null) return;
        config.setToken(token);
    }

    private OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            createHttpClient();
        }

        return okHttpClient;
    }

    private void createHttpClient() {
        // Timeouts are 10 seconds each, and OkHttp does not retry on its own; a failed token call
        // is retried by the one-minute reschedule in getStsToken instead.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)    //请求失败不再重新请求
                .build();
    }

    /**
     * 初始化
     *
     * @param config 初始化配置
     */
    public void init(UploadConfig config, Context context) {
        // Both values are only stored here; the first credential fetch comes from updateUserId or
        // a scene-switching upload.
        this.config = config;
        this.applicationContext = context;
    }

    public void updateUserId(String userId) {
        // With no config yet, getConfig returns a fresh object, so this user id is not kept and
        // the refresh that follows uses the fresh object's values.
        getConfig().setUserId(userId);
        // Drops any scheduled refresh before asking for one now, so a user change restarts the
        // loop instead of adding a second one.
        updateTokenHandler.removeMessages(TOKEN_MSG);
        updateTokenHandler.sendEmptyMessage(TOKEN_MSG);
    }

    public void setDataTrackListener(DataTrackListener dataTrackListener) {
        this.dataTrackListener = dataTrackListener;
    }

    public void reportDataTrack(String type, Map<String, Object> map) {
        if (dataTrackListener != null) dataTrackListener.onTrackData(type, map);
    }

    /**
     * Bound to the main looper, so refreshes run on the main thread whichever thread posts; the
     * network call itself is enqueued and does not block it.
     */
    private final Handler updateTokenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            getStsToken();
        }
    };

    private void getStsToken() {
        // Example: default scene "A", last file upload used "B", so this refresh asks for "B".
        String sceneId = !TextUtils.isEmpty(currentSceneId) ? currentSceneId : getConfig().getSceneId();
        getStsToken(sceneId);
    }

    /**
     * 获取云上传Token
     */
    private void getStsToken(String sceneId) {
        HtLogan.INSTANCE.i("文件上传：开始更新Token, sceneId=" + sceneId);
        // Builds a GET URL carrying the user id and scene id as query parameters, authorised by
        // the config token.
        String reportStsTokenUrl = getConfig().getUpTokenUrl() + "?userId=" + getConfig().getUserId()
                + "&sceneId=" + sceneId;
        Request request = new Request.Builder()
                .get()
                .url(reportStsTokenUrl)
                .addHeader("Authorization", getConfig().getToken())
                .build();
        getHttpClient().newCall(request).enqueue(new StringCallback() {
            @Override
            void onSuccess(String responseBody, Headers headers) {
                try {
                    UploadTokenBean uploadTokenBean = new Gson().fromJson(responseBody, UploadTokenBean.class);
                    String aliBucketName = uploadTokenBean.getAliyunBucketName();
                    String txBucketName = uploadTokenBean.getTxBucketName();
                    //场景id与bucket的关系
                    UploadSharedPreferences.getInstance().putSceneBucketMapping(applicationContext, sceneId, aliBucketName, txBucketName);
                    UploadSharedPreferences.getInstance().putAliyunInfo(applicationContext, aliBucketName, uploadTokenBean.getAliyunAccessKeyId(), uploadTokenBean.getAliyunAccessKeySecret(), uploadTokenBean.getAliyunSecurityToken(), uploadTokenBean.getAliyunExpirationDuration());

                    UploadSharedPreferences.getInstance().putTxInfo(applicationContext, txBucketName, uploadTokenBean.getTxTmpSecretId(), uploadTokenBean.getTxTmpSecretKey(), uploadTokenBean.getTxToken(), uploadTokenBean.getTxExpirationDuration());

                    // The next refresh is tied to the Ali expiration only. Example: 3600 s gives
                    // 3,600,000 − 600,000 = 3,000,000 ms (50 minutes); 300 s gives −300,000,
                    // raised to 60,000 ms by the next line.
                    long reportTime = uploadTokenBean.getAliyunExpirationDuration() * 1000L - 600000L; //默认提前10分钟，重新请求
                    reportTime = Math.max(60000L, reportTime); //至少1分钟
                    updateTokenHandler.sendEmptyMessageDelayed(TOKEN_MSG, reportTime);
                    HtLogan.INSTANCE.i("文件上传：Token更新完成, delay: " + reportTime);
                } catch (Exception e) {
                    HtLogan.INSTANCE.e("文件上传：Token解析异常: " + e.getMessage());
                    updateTokenHandler.sendEmptyMessageDelayed(TOKEN_MSG, 60000L); //1分钟后重试
                }
            }

            @Override
            void onError(int errorCode, String message) {
                HtLogan.INSTANCE.e("文件上传：上传Token获取失败, code: " + errorCode + ", msg: " + message);
                updateTokenHandler.sendEmptyMessageDelayed(TOKEN_MSG, 60000L); //1分钟后重试
            }
        });
    }

    public UploadConfig getConfig() {
        // Returns a new empty UploadConfig on each call before init, so callers never get null.
        return config == null ? new UploadConfig() : config;
    }

    public String upload(Context context, String key, String path, String filePath) {
        return upload(context, key, path, filePath, null);
    }

    public String upload(Context context, String key, String path, String filePath, FileUploadListener listener) {
        // Blank paths are rejected before a File is made; the listener, if any, gets error code -1
        // and an empty string is returned.
        if (TextUtils.isEmpty(filePath)) {
            if (listener != null) listener.onError(key, -1, "文件地址为空");
            return "";
        }
        return upload(context, key, path, new File(filePath), getConfig().getSceneId(), listener);
    }

    public String upload(Context context, String key, String path, File file) {
        return upload(context, key, path, file, getConfig().getSceneId(), null);
    }

    /**
     * Returns the remote path from the request, or an empty string when the context or file is
     * rejected; a null context is rejected without calling the listener.
     */
    public String upload(Context context, String key, String path, File file, String sceneId, FileUploadListener listener) {
        if (context == null) return "";
        if (file == null || !file.exists() || !file.isFile()) {
            if (listener != null)
                listener.onError(key, -1, "文件为空");
            return "";
        }
        // Stored even when the scene is empty or is the default, so it also sets the scene for
        // later refreshes.
        this.currentSceneId = sceneId;
        // A scene other than the default triggers an immediate refresh so credentials for that
        // scene's bucket get fetched; the default scene just uses the loop already running.
        if (!TextUtils.isEmpty(sceneId) && !TextUtils.equals(sceneId, getConfig().getSceneId())) { //当前场景与默认不一致，立马更新token
            updateTokenHandler.removeMessages(TOKEN_MSG);
            updateTokenHandler.sendEmptyMessage(TOKEN_MSG);
        }
        final UploadRequest uploadRequest = new UploadRequest(context.getApplicationContext(), key, path, file, sceneId);
        uploadRequest.setListener(listener);
        uploadFile(uploadRequest);
        return uploadRequest.getRemoteFilePath();
    }

    public String upload(Context context, String key, String path, byte[] byteData, String suffix) {
        return upload(context, key, path, byteData, suffix, null);
    }

    /**
     * Unlike the File overload, this path never changes currentSceneId or triggers a token
     * refresh.
     */
    public String upload(Context context, String key, String path, byte[] byteData, String suffix, FileUploadListener listener) {
        if (context == null) return "";
        if (byteData == null || byteData.length < 1) {
            if (listener != null)
                listener.onError(key, -1, "文件为空");
            return "";
        }
        final UploadRequest uploadRequest = new UploadRequest(context.getApplicationContext(), key, path, byteData, suffix);
        uploadRequest.setListener(listener);
        uploadFile(uploadRequest);
        return uploadRequest.getRemoteFilePath();
    }

    private void uploadFile(UploadRequest uploadRequest) {
        // Each call replaces the stored state machine with a new one built from the init context
        // and config, allowing two retries.
        stateMachine = new UploadStateMachine(applicationContext, config);
        stateMachine.setRetryNumber(2);
        stateMachine.startUpload(uploadRequest);
    }


    /**
     * Skips the state machine and its retries: one upload to a fixed endpoint and bucket using
     * credentials cached for the default scene's Ali bucket.
     */
    public void customUpload(Context context, String key, String folder, String filePath, final FileUploadListener listener) {
        if (context == null) return;
        if (TextUtils.isEmpty(filePath)) {
            if (listener != null) listener.onError(key, -1, "文件地址为空");
            return;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            if (listener != null)
                listener.onError(key, -1, "文件为空");
            return;
        }
        final UploadRequest uploadRequest = new UploadRequest(context.getApplicationContext(), key, folder, file);
        uploadRequest.setListener(listener);
        final AliOSS ossClient = new AliOSS(uploadRequest.getContext(), "https://cdn.upload.example/", 60);
        HtLogan.INSTANCE.i("文件上传：开启阿里云上传文件,id=" + uploadRequest.getTag() + ",endpoint=https://cdn.upload.example/");
        AliSts aliSts = new AliSts();
        aliSts.accessKeyId = UploadSharedPreferences.getInstance().getAliyunAccessKeyId(applicationContext, getAliBucketByDefault());
        aliSts.accessKeySecret = UploadSharedPreferences.getInstance().getAliyunAccessKeySecret(applicationContext, getAliBucketByDefault());
        aliSts.securityToken = UploadSharedPreferences.getInstance().getAliyunToken(applicationContext, getAliBucketByDefault());
        // The cached secret is kept encrypted, so it is decrypted with the config's app secret
        // before the client gets it.
        aliSts.accessKeySecret = SignUtils.decryptAES(getConfig().getAppSecret(), aliSts.accessKeySecret);
        ossClient.updateOssToken(aliSts);
        ossClient.setSupportResumeUpload(getConfig().isSupportResumeUpload());
        uploadRequest.setUploadResultObserver(new UploadResultObserver() {
            @Override
            public void notifySuccess() {
                HtLogan.INSTANCE.i("阿里上传成功");
                if (uploadRequest.getListener() != null)
                    uploadRequest.getListener().onSuccess(uploadRequest.getTag(), uploadRequest.getCdnUrl());
            }

            @Override
            public void notifyFailed(String ossRequestId, int code, String message) {
                HtLogan.INSTANCE.e("文件上传：阿里云上传失败, errorCode=" + code + ",msg=" + message);
                if (uploadRequest.getListener() != null)
                    uploadRequest.getListener().onError(uploadRequest.getTag(), uploadRequest.getErrorCode(), uploadRequest.getErrorMsg());
            }
        });

        // The object key is "androidPad/<folder>/<key>"; the CDN URL is set on the request before
        // the upload so the success callback can give it to the listener.
        String filePathKey = "androidPad/" + folder + "/" + key;
        String url = "https://cdn.upload.example/" + filePathKey;
        uploadRequest.setCdnUrl(url);
        ossClient.uploadFile("example-bucket", filePathKey, uploadRequest);
    }

    public String getDefaultSceneId() {
        return getConfig().getSceneId();
    }

    /**
     * Looks up the bucket saved for the default scene by a past token refresh; before any refresh
     * has stored one, this reads whatever the preferences hold for a missing mapping.
     */
    public String getAliBucketByDefault() {
        return UploadSharedPreferences.getInstance().getAliBucketByScene(applicationContext, getDefaultSceneId());
    }

    public String getTxBucketByDefault() {
        return UploadSharedPreferences.getInstance().getTxBucketByScene(applicationContext, getDefaultSceneId());
    }
}
