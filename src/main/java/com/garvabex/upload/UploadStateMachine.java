/*
 * Uploads one file by walking a state machine over three upload strategies: Aliyun through the CDN
 * endpoint, Aliyun through the accelerate endpoint, and Tencent. The strategy queue starts with
 * the strategy that last succeeded, as recorded by HTUploadManager, and then holds the other two.
 * Each failure handler takes the next state from the queue, and nextState refills the queue from
 * CDN onward while retryNumber allows. An Aliyun STS token that is near expiry, or that the CDN
 * upload rejects as expired, is refreshed over HTTP first, and a failed refresh falls back to
 * Tencent. Upload and token results arrive through callbacks that re-enter transitionTo, so the
 * machine's fields are state shared across those callbacks. A run that reaches
 * FINAL_RESULT_SUCCESS or FINAL_RESULT_FAILED notifies the request's listener.
 */
package com.garvabex.upload;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garvabex.logan.HtLogan;
import com.tencent.oss.TencentOss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 文件上传状态机
 */
public class UploadStateMachine {

    /* 阿里云 CDN 域名 */
    private final String CDN_ENDPOINT = "https://cdn.upload.example/";
    /* 阿里云 全域名 */
    private final String ACCELERATE_ENDPOINT = "https://oss-accelerate.aliyuncs.com/";
    /* 上传方案状态和方案间转移 映射Map */
    private static final Map<UploadState, List<UploadState>> STRATEGY_MAP = new HashMap<>();

    private final String BUCKET_NAME = "upload-bucket";
    /**
     * Collects the step labels of the current attempt. Each attempt's outcome hands this text to
     * fileUploadTrack and then empties it, so the next attempt starts a fresh record.
     */
    private StringBuilder stepRecordBuilder = new StringBuilder();
    private final Context applicationContext;
    private final UploadConfig config;
    private OkHttpClient okHttpClient;
    /**
     * Counts the refill rounds left for the strategy queue. It stays 0 unless setRetryNumber is
     * called, and nextState decrements it on each refill.
     */
    private int retryNumber = 0;
    /**
     * Counts how many times each state name has been entered. Only reset clears it, so counts
     * carry over between startUpload calls on the same instance until reset runs.
     */
    private ConcurrentHashMap<String, Integer> stateCountMap = new ConcurrentHashMap<>();


    static {
        // Each upload strategy maps to the other two in a fixed order, so a queue built from any
        // key holds all three strategies once.
        STRATEGY_MAP.put(UploadState.ALI_CDN_UPLOAD, Arrays.asList(UploadState.ALI_ACCELERATE_UPLOAD, UploadState.TX_UPLOAD));
        STRATEGY_MAP.put(UploadState.ALI_ACCELERATE_UPLOAD, Arrays.asList(UploadState.TX_UPLOAD, UploadState.ALI_CDN_UPLOAD));
        STRATEGY_MAP.put(UploadState.TX_UPLOAD, Arrays.asList(UploadState.ALI_CDN_UPLOAD, UploadState.ALI_ACCELERATE_UPLOAD));
    }

    /**
     * Queue of states that nextState consumes from the front. aliTokenRequestFailed may replace
     * its contents with Tencent alone.
     */
    private final List<UploadState> uploadStrategyList = new ArrayList<>();

    /**
     * reset runs before the final fields are assigned; it touches only the step record and the
     * state counts.
     */
    public UploadStateMachine(Context applicationContext, UploadConfig config) {
        super();
        reset();
        this.applicationContext = applicationContext;
        this.config = config;
        uploadStrategyList.clear();
        uploadStrategyList.add(HTUploadManager.getInstance().getLastUploadSuccessState());
        // The last-success state must be one of the three strategy keys, because any other value
        // gives a null list here and addAll then throws NullPointerException. For example, a last
        // success of TX_UPLOAD yields the queue TX_UPLOAD, ALI_CDN_UPLOAD, ALI_ACCELERATE_UPLOAD.
        uploadStrategyList.addAll(STRATEGY_MAP.get(HTUploadManager.getInstance().getLastUploadSuccessState()));
    }

    /**
     * Removes and returns the head of the queue. On an empty queue it either ends the run or
     * starts one more round, and that round always begins with the CDN strategy.
     */
    private UploadState nextState() {
        if (uploadStrategyList.isEmpty()) {
            // With retryNumber set to 2, the first queue and two refills allow at most nine upload
            // attempts before FINAL_RESULT_FAILED is returned. With the default of 0, only the
            // first three strategies are tried.
            if (isFinalRetry()) {
                return UploadState.FINAL_RESULT_FAILED;
            }
            retryNumber--;
            // Resets the preferred strategy to CDN, so a machine built later from HTUploadManager
            // also starts with CDN unless an upload succeeds elsewhere.
            HTUploadManager.getInstance().updateSuccessState(UploadState.ALI_CDN_UPLOAD);
            uploadStrategyList.add(UploadState.ALI_CDN_UPLOAD);
            uploadStrategyList.addAll(STRATEGY_MAP.get(UploadState.ALI_CDN_UPLOAD));
        }
        return uploadStrategyList.remove(0);
    }

    /**
     * Clears the per-run bookkeeping. It leaves retryNumber and the strategy queue as they are.
     */
    public void reset() {
        stepRecordBuilder = new StringBuilder();
        stateCountMap.clear();
    }


    /**
     * Every state change goes through here. Failure handlers and upload callbacks call back into
     * it, so a run of synchronous failures nests these calls on the stack until an asynchronous
     * upload or request takes over.
     */
    private void transitionTo(UploadState newState, UploadRequest uploadRequest) {
        // The guard runs before any label is written, so a blocked state adds only the loop
        // message to the step record.
        if (checkDeadLoop(newState)) {
            stepRecordBuilder.append(" -> ")
                    .append(UploadState.FINAL_RESULT_FAILED.name())
                    .append(": 状态机死循环，跳出上传过程，直接判定上传失败");
            uploadResultFailed(uploadRequest);
            return;
        }
        switch (newState) {
            case TX_UPLOAD:
                // The label shows the round. When retryNumber starts at 2, the first round writes
                // retry0-tencentOSS, and after two refills the label becomes retry2-tencentOSS.
                stepRecordBuilder.append("retry").append(2 - retryNumber).append("-").append("tencentOSS");
                txUpload(uploadRequest);
                break;
            case TX_UPLOAD_FAILED:
                txUploadFailed(uploadRequest);      //腾讯云上传失败
                break;

            case ALI_CDN_UPLOAD:
                stepRecordBuilder.append("retry").append(2 - retryNumber).append("-").append("aliyunCDN");
                aliyunUpload(uploadRequest, CDN_ENDPOINT);  //阿里云CDN域名上传
                break;
            case Ali_CDN_UPLOAD_FAILED:
                aliCdnUploadFailed(uploadRequest);          //cdn上传失败
                break;


            case ALI_ACCELERATE_UPLOAD:
                stepRecordBuilder.append("retry").append(2 - retryNumber).append("-").append("aliyunOSS");
                aliyunUpload(uploadRequest, ACCELERATE_ENDPOINT); //阿里云加速上传
                break;
            case ALI_ACCELERATE_UPLOAD_FAILED:
                aliAccelerateUploadFailed(uploadRequest);   //阿里云加速上传失败
                break;


            case ALI_TOKEN_REQUEST:
                updateStsTokenNow(uploadRequest);   //阿里云token更新
                break;
            case ALI_TOKEN_REQUEST_FAILED:
                aliTokenRequestFailed(uploadRequest);   //阿里云token更新失败
                break;

            case FINAL_RESULT_SUCCESS:
                stepRecordBuilder.append("final-result");
                uploadResultSuccess(uploadRequest);
                break;
            case FINAL_RESULT_FAILED:
                stepRecordBuilder.append("final-result");
                uploadResultFailed(uploadRequest);
                break;
            default:
                break;
        }
    }


    /**
     * Counts each entry into newState and reports a dead loop once the state has already been
     * entered five times. For example, entries one to five store counts 1 to 5, and the sixth
     * entry sees 5 and returns true without storing anything.
     */
    private boolean checkDeadLoop(UploadState newState) {
        String newStateName = newState.name();
        if (stateCountMap.containsKey(newStateName)) {
            int count = stateCountMap.get(newStateName);
            if (count >= 5) {
                HtLogan.INSTANCE.e("文件上传：状态机死循环，跳出上传过程，直接判定上传失败");
                return true;
            } else {
                stateCountMap.put(newStateName, count + 1);
            }
        } else {
            stateCountMap.put(newStateName, 1);
        }
        return false;
    }


    /**
     * Tracks the attempt and clears the step and error records. It then refreshes the token if the
     * error message says the request has expired; otherwise it moves to the next queued strategy.
     */
    private void aliCdnUploadFailed(UploadRequest uploadRequest) {
        uploadRequest.fileUploadTrack(false, stepRecordBuilder.toString());
        uploadRequest.clearErrorRecord();
        stepRecordBuilder.delete(0, stepRecordBuilder.length());
        // Requiring getTokenExpiredCount to be below 1 allows only one refresh per request. A
        // second expiry error falls through to nextState.
        if (uploadRequest.getErrorMsg().contains("Request has expired") && uploadRequest.getTokenExpiredCount() < 1) {
            uploadRequest.setTokenExpiredCount(uploadRequest.getTokenExpiredCount() + 1);
            transitionTo(UploadState.ALI_TOKEN_REQUEST, uploadRequest);
        } else {
            transitionTo(nextState(), uploadRequest);
        }
    }

    /**
     * An expiry error on the accelerate endpoint never triggers a token refresh; it always moves
     * to the next queued strategy.
     */
    private void aliAccelerateUploadFailed(UploadRequest uploadRequest) {
        uploadRequest.fileUploadTrack(false, stepRecordBuilder.toString());
        uploadRequest.clearErrorRecord();
        stepRecordBuilder.delete(0, stepRecordBuilder.length());
        transitionTo(nextState(), uploadRequest);
    }

    /**
     * Replaces the whole queue with Tencent alone and drops any Aliyun strategies still queued. If
     * Tencent then fails, the empty queue leads to either a refill or the final failure.
     */
    private void aliTokenRequestFailed(UploadRequest uploadRequest) {
        uploadStrategyList.clear();
        uploadStrategyList.add(UploadState.TX_UPLOAD);
        transitionTo(nextState(), uploadRequest);
    }


    /*----------------------------进行上传----------------------------------------*/

    public void startUpload(UploadRequest uploadRequest) {
        // A null config or request returns without notifying anyone.
        if (config == null || uploadRequest == null) {
            return;
        }
        // This count is stored on the request; nextState reads retryNumber, not this value.
        uploadRequest.setStrategyRetryCount(2);
        uploadRequest.setStartTime(System.currentTimeMillis());
        // An empty suffix fails at once with code -20003, before onBegin is called.
        if (TextUtils.isEmpty(uploadRequest.getSuffixType())) {
            uploadRequest.uploadError(-20003, "文件类型错误");
            return;
        }
        if (uploadRequest.getListener() != null) {
            uploadRequest.getListener().onBegin(uploadRequest.getTag());
        }
        // The bucket is looked up per scene. A near-expiry token for that bucket sends the run
        // through the token request first, and a successful request goes straight to the CDN
        // strategy.
        String bucketStr = UploadSharedPreferences.getInstance()
                .getAliBucketByScene(applicationContext, uploadRequest.getSceneId());
        // Refresh when less than 600000 ms (10 minutes) of validity remain. The stored expiration
        // is on the wall clock. For example, an expiration of 1,000,000 triggers a
        // refresh once System.currentTimeMillis() passes 400,000.
        if ((UploadSharedPreferences.getInstance().getAliyunExpirationTime(applicationContext, bucketStr) - 600000L)
                < System.currentTimeMillis()) {
            HtLogan.INSTANCE.i("文件上传：阿里云token过期，重新获取");
            uploadRequest.addErrorRecord("阿里云token过期，重新获取");
            transitionTo(UploadState.ALI_TOKEN_REQUEST, uploadRequest);
            return;
        }
        // Otherwise the head of the queue is tried first, which is normally the last successful
        // strategy.
        transitionTo(nextState(), uploadRequest);
    }


    /*----------------------------阿里云上传-------------------------------------*/

    private void aliyunUpload(final UploadRequest uploadRequest, final String endPoint) {
        // 首轮使用较短的超时时间，后续重试使用较长的超时时间
        AliOSS aliOSS = new AliOSS(uploadRequest.getContext(), endPoint, retryNumber == 2 ? 15 : 30 * 2);
        // Credentials are read for the scene's bucket, under the bucket name that
        // updateStsTokenNow stores.
        String bucketStr = UploadSharedPreferences.getInstance().getAliBucketByScene(applicationContext, uploadRequest.getSceneId());
        HtLogan.INSTANCE.i("文件上传：开启阿里云上传文件,id=" + uploadRequest.getTag() + ",endpoint=" + endPoint + ",sceneId=" + uploadRequest.getSceneId() + ",bucket=" + bucketStr);
        AliSts sts = new AliSts();
        sts.accessKeyId = UploadSharedPreferences.getInstance().getAliyunAccessKeyId(applicationContext, bucketStr);
        sts.accessKeySecret = UploadSharedPreferences.getInstance().getAliyunAccessKeySecret(applicationContext, bucketStr);
        sts.securityToken = UploadSharedPreferences.getInstance().getAliyunToken(applicationContext, bucketStr);
        // The stored secret is AES-encrypted, so it is decrypted with the config's app secret
        // before it is handed to the client.
        sts.accessKeySecret = SignUtils.decryptAES(config.getAppSecret(), sts.accessKeySecret);
        aliOSS.updateOssToken(sts);
        aliOSS.setSupportResumeUpload(config.isSupportResumeUpload());
        // The observer is installed before uploadFile so that the result of this attempt reaches
        // the handlers below.
        uploadRequest.setUploadResultObserver(new UploadResultObserver() {
            @Override
            public void notifySuccess() {
                HtLogan.INSTANCE.i("阿里上传成功");
                uploadRequest.fileUploadTrack(true, stepRecordBuilder.toString());
                uploadRequest.clearErrorRecord();
                stepRecordBuilder.delete(0, stepRecordBuilder.length());
                // The endpoint used for this attempt decides which strategy is saved as the
                // preferred first choice for later uploads.
                if (TextUtils.equals(endPoint, CDN_ENDPOINT)) {
                    HTUploadManager.getInstance().updateSuccessState(UploadState.ALI_CDN_UPLOAD);
                } else {
                    HTUploadManager.getInstance().updateSuccessState(UploadState.ALI_ACCELERATE_UPLOAD);
                }
                transitionTo(UploadState.FINAL_RESULT_SUCCESS, uploadRequest);
            }

            @Override
            public void notifyFailed(String tag, int errorCode, String msg) {
                HtLogan.INSTANCE.e("文件上传：阿里云上传失败, endPoint=" + endPoint + ",errorCode=" + errorCode + ",msg=" + msg);
                uploadRequest.addErrorRecord("阿里云域名上传失败, endPoint=" + endPoint + ",errorCode=" + errorCode + ",msg=" + msg);
                // Each endpoint has its own failure state, because only the CDN failure handler
                // checks for an expired token.
                if (TextUtils.equals(endPoint, CDN_ENDPOINT)) {
                    transitionTo(UploadState.Ali_CDN_UPLOAD_FAILED, uploadRequest);
                } else {
                    transitionTo(UploadState.ALI_ACCELERATE_UPLOAD_FAILED, uploadRequest);
                }
            }
        });
        String objectKey = uploadRequest.getRemoteFilePath();
        uploadRequest.setCdnUrl(CDN_ENDPOINT + objectKey);
        aliOSS.uploadFile(bucketStr, objectKey, uploadRequest);
    }


    /*----------------------------更新阿里云相关配置数据---------------------------*/
    private void updateStsTokenNow(final UploadRequest uploadRequest) {
        // Fetches fresh Aliyun and Tencent credentials for the scene's bucket and stores both. The
        // request is asynchronous, so the next state is entered from its callback.
        if (uploadRequest == null) {
            return;
        }
        HtLogan.INSTANCE.i("文件上传：更新阿里云token");
        String url;
        final String bucketStr = UploadSharedPreferences.getInstance().getAliBucketByScene(applicationContext, uploadRequest.getSceneId());
        url = config.getUpTokenUrl() + "?userId=" + config.getUserId() + "&bucket=" + bucketStr;
        final Request request = new Request.Builder().get().url(url).build();
        getHttpClient().newCall(request).enqueue(new StringCallback() {
            @Override
            void onSuccess(String responseBody, Headers headers) {
                try {
                    UploadTokenBean tokenBean = new Gson().fromJson(responseBody, UploadTokenBean.class);
                    String aliyunBucketName = tokenBean.getAliyunBucketName();
                    String txBucketName = tokenBean.getTxBucketName();
                    // Overwrites the scene's bucket mapping with the names from the response, so
                    // later lookups by scene use those buckets.
                    UploadSharedPreferences.getInstance().putSceneBucketMapping(applicationContext, uploadRequest.getSceneId(),
                            aliyunBucketName, txBucketName);
                    UploadSharedPreferences.getInstance().putAliyunInfo(applicationContext, aliyunBucketName,
                            tokenBean.getAliyunAccessKeyId(),
                            tokenBean.getAliyunAccessKeySecret(),
                            tokenBean.getAliyunSecurityToken(),
                            tokenBean.getAliyunExpirationDuration());
                    UploadSharedPreferences.getInstance().putTxInfo(applicationContext, txBucketName,
                            tokenBean.getTxTmpSecretId(),
                            tokenBean.getTxTmpSecretKey(),
                            tokenBean.getTxToken(),
                            tokenBean.getTxExpirationDuration());
                    HtLogan.INSTANCE.i("文件上传：" + "url: " + request.url());
                    // A duration below 30 counts as unusable. The run goes to the Tencent fallback
                    // even though the new credentials have already been stored.
                    if (tokenBean.getAliyunExpirationDuration() < 30) {
                        HtLogan.INSTANCE.e("文件上传：请求的阿里云Token过期时间小于30s，启动兜底的腾讯云上传");
                        uploadRequest.addErrorRecord("请求的阿里云Token过期时间小于30s，启动兜底的腾讯云上传");
                        transitionTo(UploadState.ALI_TOKEN_REQUEST_FAILED, uploadRequest);
                    } else {
                        // On success the run jumps straight to the CDN strategy without taking
                        // from the queue, so the queued strategies are still there if later
                        // attempts fail.
                        transitionTo(UploadState.ALI_CDN_UPLOAD, uploadRequest);
                    }
                } catch (Exception e) {
                    // Any exception while parsing or storing the response takes the Tencent
                    // fallback.
                    HtLogan.INSTANCE.e("文件上传：Token解析异常，启动腾讯云上传: " + e.getMessage());
                    uploadRequest.addErrorRecord("阿里云 Token 解析异常: " + e.getMessage());
                    transitionTo(UploadState.ALI_TOKEN_REQUEST_FAILED, uploadRequest);
                }
            }

            @Override
            void onError(int errCode, String errMsg) {
                HtLogan.INSTANCE.e("文件上传：Token接口请求重试失败，启动腾讯云上传, code: " + errCode + ", msg: " + errMsg);
                uploadRequest.addErrorRecord("Token接口请求重试失败, code: " + errCode + ", msg: " + errMsg);
                transitionTo(UploadState.ALI_TOKEN_REQUEST_FAILED, uploadRequest);
            }
        });
    }


    /*----------------------------腾讯云上传----------------------------------------*/
    private void txUpload(final UploadRequest uploadRequest) {
        // A null request returns without any state change.
        if (uploadRequest == null) {
            return;
        }
        HtLogan.INSTANCE.i("文件上传：开启腾讯云上传文件,id=" + uploadRequest.getTag());
        TencentOss tencentOSS = new TencentOss(uploadRequest.getContext());
        tencentOSS.uploadFile(uploadRequest);
        uploadRequest.setUploadResultObserver(new UploadResultObserver() {
            @Override
            public void notifySuccess() {
                uploadRequest.fileUploadTrack(true, stepRecordBuilder.toString());
                uploadRequest.clearErrorRecord();
                stepRecordBuilder.delete(0, stepRecordBuilder.length());
                // Makes Tencent the preferred first strategy for machines built later.
                HTUploadManager.getInstance().updateSuccessState(UploadState.TX_UPLOAD);
                transitionTo(UploadState.FINAL_RESULT_SUCCESS, uploadRequest);
            }

            @Override
            public void notifyFailed(String tag, int errorCode, String msg) {
                // The callback's failure arguments go unused here; txUploadFailed reads the error
                // code and message back from the request.
                transitionTo(UploadState.TX_UPLOAD_FAILED, uploadRequest);
            }
        });
    }

    /**
     * Logs and records the failure, flushes the step record for this attempt, then moves on to the
     * next queued strategy or to the final result.
     */
    private void txUploadFailed(UploadRequest uploadRequest) {
        HtLogan.INSTANCE.e("文件上传：腾讯云上传失败"
                + ", errorCode: " + uploadRequest.getErrorCode() + ", msg: " + uploadRequest.getErrorMsg()
                + ", tag: " + uploadRequest.getTag());
        uploadRequest.addErrorRecord("腾讯云上传失败"
                + ", errorCode: " + uploadRequest.getErrorCode()
                + ", msg: " + uploadRequest.getErrorMsg()
                + ", tag: " + uploadRequest.getTag());
        uploadRequest.fileUploadTrack(false, stepRecordBuilder.toString());
        uploadRequest.clearErrorRecord();
        stepRecordBuilder.delete(0, stepRecordBuilder.length());
        transitionTo(nextState(), uploadRequest);
    }

    /*----------------------------文件上传最终结果---------------------------------*/

    private void uploadResultSuccess(UploadRequest uploadRequest) {
        // Passes the request's CDN URL and tag to the listener.
        HtLogan.INSTANCE.i("文件上传：文件上传成功, url: " + uploadRequest.getCdnUrl() + ", tag: " + uploadRequest.getTag());
        // The final-result label that transitionTo appended is tracked here and is not cleared
        // afterwards.
        uploadRequest.fileUploadTrack(true, stepRecordBuilder.toString());
        if (uploadRequest.getListener() != null) {
            uploadRequest.getListener().onSuccess(uploadRequest.getTag(), uploadRequest.getCdnUrl());
        }
        long duration = System.currentTimeMillis() - uploadRequest.getStartTime();
        // Only durations strictly between 0 and 10 minutes are reported. For example, 45,000 ms is
        // sent as detail_value, while 700,000 ms is dropped.
        if (duration > 0 && duration < 10 * 60 * 1000) {
            Map<String, Object> detailInfo = new HashMap<>();
            detailInfo.put("elevel", "info");
            detailInfo.put("detail_value", duration);
            HTUploadManager.getInstance().reportDataTrack("apm_learning_class_file_upload_result", detailInfo);
        }
    }

    /**
     * Follows the same steps as the success path, except that it passes the request's error code
     * and message to onError and sets the level to error.
     */
    private void uploadResultFailed(UploadRequest uploadRequest) {
        HtLogan.INSTANCE.e("文件上传：文件上传失败, errorCode: " + uploadRequest.getErrorCode() + ", msg: " + uploadRequest.getErrorMsg() + ", tag: " + uploadRequest.getTag());
        uploadRequest.fileUploadTrack(false, stepRecordBuilder.toString());
        if (uploadRequest.getListener() != null) {
            uploadRequest.getListener().onError(uploadRequest.getTag(), uploadRequest.getErrorCode(), uploadRequest.getErrorMsg());
        }
        long duration = System.currentTimeMillis() - uploadRequest.getStartTime();
        if (duration > 0 && duration < 10 * 60 * 1000) {
            Map<String, Object> detailInfo = new HashMap<>();
            detailInfo.put("elevel", "error");
            detailInfo.put("detail_value", duration);
            HTUploadManager.getInstance().reportDataTrack("apm_learning_class_file_upload_result", detailInfo);
        }
    }


    /*----------------------------http client----------------------------------------*/

    private OkHttpClient getHttpClient() {
        // Builds the client lazily on first use, and later token requests on this instance reuse
        // it.
        if (okHttpClient == null) {
            createHttpClient();
        }
        return okHttpClient;
    }

    private void createHttpClient() {
        // Uses ten-second connect, read and write timeouts and turns off the client's automatic
        // retry on connection failure.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    /**
     * Must be called before startUpload to allow extra rounds. The value also labels each step's
     * round, and when it equals 2 it selects the shorter 15 timeout for the Aliyun client.
     */
    public void setRetryNumber(int retryNumber) {
        this.retryNumber = retryNumber;
    }

    /**
     * A count of zero or below means no refill round is left.
     */
    private boolean isFinalRetry() {
        return retryNumber <= 0;
    }

}
