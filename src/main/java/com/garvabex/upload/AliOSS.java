/*
 * Builds a new OSS client for each upload from the current STS token, endpoint and timeout. It
 * then starts an asynchronous upload whose progress and outcome go back to the UploadRequest.
 * updateOssToken and setSupportResumeUpload only change fields that the next uploadFile reads, so
 * a new token must be set before the upload that needs it. A file is uploaded resumably when that
 * is enabled; otherwise a single put sends the file or the in-memory bytes.
 */
package com.garvabex.upload;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;

/**
 * Uploads one request's file or bytes to an Aliyun OSS endpoint with STS credentials, through
 * Aliyun's OSS SDK. It ends with exactly one of uploadSusscess and uploadError (with the SDK's
 * message). The state machine does the retries, so the SDK makes none.
 */
public class AliOSS {
    private final Context context;
    private final String endpoint;
    private final int timeoutSeconds;
    /**
     * Until updateOssToken is called, the token's fields are all null.
     */
    private AliSts sts = new AliSts();
    /**
     * Off by default, so every upload is a single put until setSupportResumeUpload(true) is
     * called.
     */
    private boolean supportResumeUpload;

    public AliOSS(Context context, String endpoint, int timeoutSeconds) {
        this.context = context;
        this.endpoint = endpoint;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void updateOssToken(AliSts sts) {
        this.sts = sts;
    }

    public void setSupportResumeUpload(boolean supportResumeUpload) {
        this.supportResumeUpload = supportResumeUpload;
    }

    public void uploadFile(String bucketName, String objectKey, UploadRequest request) {
        ClientConfiguration conf = new ClientConfiguration();
        // Converts seconds to the milliseconds the SDK expects: timeoutSeconds 30 gives 30000 for
        // both the connect timeout and the socket timeout.
        conf.setConnectionTimeout(timeoutSeconds * 1000);
        conf.setSocketTimeout(timeoutSeconds * 1000);
        // Zero retries means each uploadFile call makes exactly one attempt.
        conf.setMaxErrorRetry(0);
        conf.setHttpDnsEnable(false);
        OSSClient client = new OSSClient(context, endpoint,
                new OSSStsTokenCredentialProvider(sts.accessKeyId, sts.accessKeySecret, sts.securityToken), conf);
        // A resumable upload needs a file path; a request that carries only bytes always goes
        // through the single put below.
        if (supportResumeUpload && request.getFile() != null) {
            ResumableUploadRequest put = new ResumableUploadRequest(bucketName, objectKey, request.getFile().getAbsolutePath(),
                    context.getCacheDir().getAbsolutePath());
            // The SDK reports bytes sent and total bytes; the request passed as r is not needed
            // here.
            put.setProgressCallback((r, current, total) -> request.changeProgress(current, total));
            client.asyncResumableUpload(put, new Completed<>(request));
        } else {
            // A file takes precedence over bytes when the request carries both.
            PutObjectRequest put = request.getFile() != null
                    ? new PutObjectRequest(bucketName, objectKey, request.getFile().getAbsolutePath())
                    : new PutObjectRequest(bucketName, objectKey, request.getData());
            put.setProgressCallback((r, current, total) -> request.changeProgress(current, total));
            client.asyncPutObject(put, new Completed<>(request));
        }
    }

    /**
     * One callback class serves both kinds of upload; its type parameters take whatever request
     * and result type the SDK call uses.
     */
    private static class Completed<Q extends OSSRequest, R extends OSSResult> implements OSSCompletedCallback<Q, R> {
        private final UploadRequest request;

        Completed(UploadRequest request) {
            this.request = request;
        }

        @Override
        public void onSuccess(Q put, R result) {
            request.uploadSusscess();
        }

        @Override
        public void onFailure(Q put, ClientException clientException, ServiceException serviceException) {
            // A service exception means the server answered: its HTTP status becomes the code, and
            // the server's error code prefixes the message.
            if (serviceException != null) {
                request.uploadError(serviceException.getStatusCode(), serviceException.getErrorCode() + ": " + serviceException.getMessage());
            } else {
                // Otherwise the failure happened on the client side and is reported as -1; a null
                // message comes through as the text "null".
                request.uploadError(-1, String.valueOf(clientException != null ? clientException.getMessage() : "upload failed"));
            }
        }
    }
}
