/*
 * Describes one upload of either a file or a byte array and carries its state from start to
 * result. Construction resolves the scene id, falling back to the configured default when none is
 * given. It also builds the remote object path from a timestamp and the content MD5. During the
 * upload the request forwards progress to its listener, reports success or failure to its
 * observer, keeps token-expiry and strategy retry counters, and appends failed steps to an error
 * trail. fileUploadTrack then reads size, duration, CDN URL and that trail to send one tracking
 * event through HTUploadManager.
 */
package com.garvabex.upload;

import android.content.Context;
import android.text.TextUtils;

import com.garvabex.logan.HtLogan;
import com.utils.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadRequest {
    private Context context;
    private String tag;
    private String cdnUrl;
    private String suffixType;
    //文件对象
    private File file;
    //文件二进制数组
    private byte[] data;
    //oss上的文件路径
    private String remoteFilePath;
    //上传进度监听
    private FileUploadListener listener;
    //上传结果观察者
    private UploadResultObserver uploadResultObserver;
    //Token失效重试次数
    private int tokenExpiredCount = 0;
    //策略错误重试次数
    private int strategyRetryCount = 0;
    //上传失败具体原因
    private StringBuilder errorInfoRecordBuilder = new StringBuilder();
    //开始上传时间
    private long startTime = 0;
    private String sceneId;
    //错误信息
    private int errorCode;
    private String errorMsg;

    public UploadRequest(Context context, final String tag, String dir, File file, String sceneId) {
        this.context = context;
        this.file = file;
        this.tag = tag;
        // An empty or null sceneId takes the default from HTUploadManager's config, so that config
        // must exist before any request is built. file is assigned before this point because
        // createRemoteFilePath hashes it through getMd5.
        this.sceneId = TextUtils.isEmpty(sceneId) ? HTUploadManager.getInstance().getConfig().getSceneId():sceneId;
        createRemoteFilePath(dir, FileUtil.getFileSuffix(file));
    }


    public UploadRequest(Context context, String tag, String dir, byte[] data, String suffix, String sceneId) {
        this.context = context;
        this.data = data;
        this.tag = tag;
        this.sceneId = TextUtils.isEmpty(sceneId) ? HTUploadManager.getInstance().getConfig().getSceneId() : sceneId;
        // Runs after data is assigned so getMd5 can hash the bytes. The caller's suffix is used as
        // given, while the file constructor derives it from the file.
        createRemoteFilePath(dir, suffix);
    }

    public UploadRequest(Context context, final String tag, String dir, File file) {
        this(context, tag, dir, file, "");
    }

    public UploadRequest(Context context, String tag, String dir, byte[] data, String suffix) {
        this(context, tag, dir, data, suffix, "");
    }


    /**
     * Builds "androidPad/<dir>/<millis><md5>.<suffix>". An empty dir uses the type from
     * FileUtil.getSuffixType as the folder, or "defalut" when that is empty too. For example, with
     * type "img", millis 1700, md5 "ab" and suffix "png", the path is "androidPad/img/1700ab.png".
     */
    private void createRemoteFilePath(String dir, String suffix) {
        suffixType = FileUtil.getSuffixType(suffix);
        if (TextUtils.isEmpty(dir)) {
            if (!TextUtils.isEmpty(suffixType)) {
                dir = suffixType;
            } else {
                dir = "defalut";
            }
        }
        // When hashing fails getMd5 gives "", so the name is the timestamp alone and the path is
        // still built.
        String dstSuffix = System.currentTimeMillis() + getMd5() + "." + suffix;
        remoteFilePath = "androidPad" + "/" + dir + "/" + dstSuffix;
    }


    public Context getContext() {
        return context;
    }


    public String getTag() {
        return tag;
    }

    public File getFile() {
        return file;
    }

    public String getSceneId() {
        return sceneId;
    }

    public byte[] getData() {
        return data;
    }

    public String getSuffixType() {
        return suffixType;
    }

    public String getCdnUrl() {return cdnUrl;}

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public FileUploadListener getListener() {
        return listener;
    }

    public void setListener(FileUploadListener listener) {
        this.listener = listener;
    }

    public UploadResultObserver getUploadResultObserver() {
        return uploadResultObserver;
    }

    public void setUploadResultObserver(UploadResultObserver uploadResultObserver) {
        this.uploadResultObserver = uploadResultObserver;
    }


    public int getTokenExpiredCount() {
        return tokenExpiredCount;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setTokenExpiredCount(int tokenExpiredCount) {
        this.tokenExpiredCount = tokenExpiredCount;
    }

    public int getStrategyRetryCount() {
        return strategyRetryCount;
    }

    public void setStrategyRetryCount(int strategyRetryCount) {
        this.strategyRetryCount = strategyRetryCount;
    }

    /**
     * Does nothing when no listener is set; otherwise it passes the request tag along so one
     * listener can tell uploads apart.
     */
    public void changeProgress(long currentProgress, long totalSize) {
        if (null == listener) {
            return;
        }
        listener.onProgress(tag, currentProgress, totalSize);
    }


    public void uploadSusscess() {

        if (null != uploadResultObserver) {
            uploadResultObserver.notifySuccess();
        }
    }

    /**
     * Sends one "file_upload_result" event. Size is in whole KiB by integer division and is taken
     * from data before file: 1536 bytes gives 1, and no content gives 0. Listener params go in
     * last through putAll, so they override default keys of the same name. Any exception is logged
     * and swallowed, so tracking never interrupts the upload flow.
     */
    public void fileUploadTrack(boolean isSuccess, String step) {
        try {
            Map trackMap = new HashMap<>();
            long fileSize = getData() != null ? (getData().length / 1024) : getFile() != null ? (getFile().length() / 1024) : 0;
            trackMap.put("context_dataSize", fileSize);
            trackMap.put("tag", getMd5());
            trackMap.put("result", isSuccess ? "success" : "fail");
            trackMap.put("totalDurationTime", System.currentTimeMillis() - startTime);
            trackMap.put("current_url", cdnUrl);
            trackMap.put("errorInfo", errorInfoRecordBuilder.toString());
            trackMap.put("context_sourceType", suffixType);
            trackMap.put("step", step);
            trackMap.put("eventId", getMd5() + System.currentTimeMillis());
            if (listener != null && listener.customTrackParams() != null) {
                trackMap.putAll(listener.customTrackParams());
            }
            HTUploadManager.getInstance().reportDataTrack("file_upload_result", trackMap);
        } catch (Exception e) {
            HtLogan.INSTANCE.e("file_upload_result 埋点上报失败：" + e.getMessage());
        }
    }

    /**
     * Each entry is followed by "->", so adding "token" then "net" yields "token->net->", which
     * fileUploadTrack reports as errorInfo.
     */
    public void addErrorRecord(String errorInfo) {
        errorInfoRecordBuilder.append(errorInfo).append("->");
    }

    public void clearErrorRecord() {
        errorInfoRecordBuilder.delete(0, errorInfoRecordBuilder.length());
    }

    /**
     * Code and message are stored even without an observer, so getErrorCode and getErrorMsg
     * reflect the last failure either way.
     */
    public void uploadError(int errorCode, String errorInfo) {
        this.errorCode = errorCode;
        this.errorMsg = errorInfo;
        if (null != uploadResultObserver) {
            uploadResultObserver.notifyFailed(tag, errorCode, errorInfo);
        }
    }

    /**
     * File wins over data when both are present. Any exception, or having neither, gives "". The
     * hash is computed again on every call, including twice per tracking event.
     */
    private String getMd5() {
        try {
            if (getFile() != null) {
                return FileUtil.getFileMd5(getFile());
            } else if (getData() != null) {
                return FileUtil.getBytesMd5(getData());
            }
        } catch (Exception e) {
        }
        return "";
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
