/*
 * Holds an error code and a list of per-cloud credential entries, and exposes getters that pick
 * the entry whose cloudId is 1 (the Aliyun getters) or 2 (the Tx getters) and return one field of
 * it. Every getter goes through getCloudDataById, so each call rescans the list. When data is null
 * or holds no matching entry, string getters return "", domain getters return an empty list and
 * the long getters return 0, so callers get a value rather than null for a missing entry.
 */
package com.garvabex.upload;

import java.util.Collections;
import java.util.List;

public class UploadTokenBean {
    public int errcode;
    public List<CloudData> data;

    // 获取AccessKeyId
    public String getAliyunAccessKeyId() {
        // Each Aliyun getter looks up the entry with cloudId 1, matching the provider code noted
        // on CloudData.cloudId.
        CloudData cloudData = getCloudDataById(1);
        if (cloudData == null) {
            return "";
        }
        return cloudData.tmpSId;
    }

    // 获取AccessKeySecret
    public String getAliyunAccessKeySecret() {
        CloudData cloudData = getCloudDataById(1);
        if (cloudData == null) {
            return "";
        }
        return cloudData.tmpSK;
    }

    // 获取SecurityToken
    public String getAliyunSecurityToken() {
        CloudData cloudData = getCloudDataById(1);
        if (cloudData == null) {
            return "";
        }
        return cloudData.tk;
    }

    public String getAliyunBucketName() {
        CloudData cloudData = getCloudDataById(1);
        return cloudData != null ? cloudData.bkt : "";
    }

    public List<String> getAliyunDomains() {
        CloudData cloudData = getCloudDataById(1);
        if (cloudData == null) {
            // The fallback is Collections.emptyList(), which is immutable, so a caller adding to
            // it gets UnsupportedOperationException; a found entry instead returns its own domains
            // field as stored, not a copy.
            return Collections.emptyList();
        }
        return cloudData.domains;
    }

    // 记录过期时间
    public long getAliyunExpirationUnix() {
        CloudData cloudData = getCloudDataById(1);
        if (cloudData == null) {
            // 0 marks "no Aliyun entry", so a caller comparing this against the current time sees
            // it as already past.
            return 0L;
        }
        return cloudData.expirationUnix;
    }

    // 记录UploadToken的有效时间
    public long getAliyunExpirationDuration() {
        CloudData cloudData = getCloudDataById(1);
        if (cloudData == null) {
            return 0L;
        }
        return cloudData.expirationDuration;
    }

    //腾讯token相关
    public long getTxExpirationUnix() {
        // The Tx getters mirror the Aliyun ones field for field but select the entry with cloudId
        // 2.
        CloudData cloudData = getCloudDataById(2);
        if (cloudData == null) {
            return 0L;
        }
        return cloudData.expirationUnix;
    }

    public String getTxTmpSecretId() {
        CloudData cloudData = getCloudDataById(2);
        if (cloudData == null) {
            return "";
        }
        return cloudData.tmpSId;
    }

    public String getTxTmpSecretKey() {
        CloudData cloudData = getCloudDataById(2);
        if (cloudData == null) {
            return "";
        }
        return cloudData.tmpSK;
    }

    public String getTxToken() {
        CloudData cloudData = getCloudDataById(2);
        if (cloudData == null) {
            return "";
        }
        return cloudData.tk;
    }

    public String getTxBucketName() {
        CloudData cloudData = getCloudDataById(2);
        if (cloudData == null) {
            return "";
        }
        return cloudData.bkt;
    }

    public List<String> getTxDomains() {
        CloudData cloudData = getCloudDataById(2);
        if (cloudData == null) {
            return Collections.emptyList();
        }
        return cloudData.domains;
    }

    public long getTxExpirationDuration() {
        CloudData cloudData = getCloudDataById(2);
        if (cloudData == null) {
            return 0L;
        }
        return cloudData.expirationDuration;
    }

    private CloudData getCloudDataById(int cloudId) {
        // A null list is treated the same as a list with no match.
        if (data == null) {
            return null;
        }
        // Linear scan that returns the first match, so if two entries share a cloudId the later
        // ones are never read by any getter.
        for (CloudData item : data) {
            if (item.cloudId == cloudId) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The data part is printed through List.toString; CloudData has no toString of its own
        // here, so each entry prints in Object's default form.
        return "UploadToken{" +
                "errcode=" + errcode +
                ", data=" + data +
                '}';
    }

    /**
     * Plain mutable holder for one cloud's temporary credentials, bucket, domains and expiry; the
     * outer getters read its public fields directly.
     */
    public static class CloudData {
        public int cloudId; // 阿里云: 1, 腾讯云: 2
        public String tmpSId;
        public String tmpSK;
        public String tk;
        public List<String> domains;
        public long expirationUnix;
        public long expirationDuration;
        public String bkt;

        public String errmsg;
    }
}
