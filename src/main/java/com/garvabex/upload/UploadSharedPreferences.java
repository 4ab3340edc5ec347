/*
 * Persists upload state in the "oss_upload_sp" preferences file. It holds temporary credentials
 * per bucket for the aliyun and tx providers, the bucket names mapped to each scene id, and the
 * last upload success value. Keys are namespaced by prefixing a bucket name plus "_", or by
 * appending "_" plus a scene id, so each bucket and each scene gets its own entries. A typical
 * flow stores scene-to-bucket names with putSceneBucketMapping, resolves a bucket with
 * getAliBucketByScene or getTxBucketByScene, then writes or reads credentials under that name.
 * Readers return "" or 0L for anything never stored.
 */
package com.garvabex.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 上传SP
 */
public class UploadSharedPreferences {
    private static final String OSS_UPLOAD_SP = "oss_upload_sp";

    //场景-阿里桶映射 (每个场景对应一个固定的桶)
    private static final String SCENE_ALI_BUCKET_MAP = "scene_ali_bucket_map";
    //场景-腾讯桶映射 (每个场景对应一个固定的桶)
    private static final String SCENE_TX_BUCKET_MAP = "scene_tx_bucket_map";

    //AccessKeyId
    private static final String ALIYUN_ACCESS_KEY_ID = "aliyun_access_key_id";
    //AccessKeySecret
    private static final String ALIYUN_ACCESS_KEY_SECRET = "aliyun_access_key_secret";
    //token
    private static final String ALIYUN_TOKEN = "aliyun_token";
    //token过期时间
    private static final String ALIYUN_EXPIRATION_LOCAL_TIME = "aliyun_expiration_local_time";

    //TmpSecretId
    private static final String TX_ACCESS_KEY_ID = "tx_access_key_id";
    //TmpSecretKey
    private static final String TX_ACCESS_KEY_SECRET = "tx_access_key_secret";
    //token
    private static final String TX_TOKEN = "tx_token";
    //token过期时间
    private static final String TX_EXPIRATION_LOCAL_TIME = "tx_expiration_time";

    private UploadSharedPreferences() {
    }

    /**
     * Lazy holder idiom: the instance is created when getInstance first loads SingletonHolder, and
     * JVM class initialisation makes that happen once even across threads.
     */
    public static final UploadSharedPreferences getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final UploadSharedPreferences instance = new UploadSharedPreferences();
    }


    /**
     * 保存aliyun信息，过期时长以秒计
     */
    public void putAliyunInfo(Context context, String aliyunBucketName, String accessKeyId, String accessKeySecret, String token, long tokenExpirationTime) {
        // Every method reopens the file by name; the platform caches one SharedPreferences
        // instance per name, so all these calls share the same state.
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Bucket "b1" gives keys like "b1_aliyun_token". An empty bucket name still writes, under
        // keys starting with "_".
        String bucketName = aliyunBucketName + "_";
        editor.putString(bucketName + ALIYUN_ACCESS_KEY_ID, accessKeyId);
        editor.putString(bucketName + ALIYUN_ACCESS_KEY_SECRET, accessKeySecret);
        editor.putString(bucketName + ALIYUN_TOKEN, token);
        // Stored as a deadline on the wall clock, which a reboot does not reset, so compare it
        // with System.currentTimeMillis(). Seconds are converted here: 3600 gives now + 3,600,000
        // ms.
        editor.putLong(bucketName + ALIYUN_EXPIRATION_LOCAL_TIME, System.currentTimeMillis() + (tokenExpirationTime * 1000));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this call already sees the new values.
        editor.apply();
    }

    /**
     * 保存tx信息
     */
    public void putTxInfo(Context context, String txBucketName, String tmpSecretId, String tmpSecretKey, String token, long tokenExpirationTime) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Same keying as aliyun but with tx key names, so one bucket name can hold both providers'
        // credentials side by side.
        String bucketName = txBucketName + "_";
        editor.putString(bucketName + TX_ACCESS_KEY_ID, tmpSecretId);
        editor.putString(bucketName + TX_ACCESS_KEY_SECRET, tmpSecretKey);
        editor.putString(bucketName + TX_TOKEN, token);
        // tokenExpirationTime is in seconds, as for aliyun.
        editor.putLong(bucketName + TX_EXPIRATION_LOCAL_TIME, System.currentTimeMillis() + tokenExpirationTime * 1000);
        editor.apply();
    }


    public void putLastUploadSuccessState(Context context, String lastUploadSuccessUrl) {
        // Opened with MODE_MULTI_PROCESS, unlike the other methods here, though it names the same
        // file.
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("last_upload_success_state", lastUploadSuccessUrl);
        editor.apply();
    }

    public String getLastUploadSuccessState(Context context) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_MULTI_PROCESS);
        // Gives "" when no success value has been stored.
        return sp.getString("last_upload_success_state", "");
    }

    /**
     * 获取阿里oss token 过期时间
     */
    public long getAliyunExpirationTime(Context context, String aliyunBucketName) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        String bucketName = aliyunBucketName + "_";
        // Returns 0L when nothing is stored, which is never later than the wall clock, so a
        // missing entry reads as already expired.
        return sp.getLong(bucketName + ALIYUN_EXPIRATION_LOCAL_TIME, 0L);
    }

    /**
     * 获取阿里oss accessKeyId
     */
    public String getAliyunAccessKeyId(Context context, String aliyunBucketName) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        String bucketName = aliyunBucketName + "_";
        // The credential getters return "" when nothing is stored, so a caller cannot tell a
        // missing entry from an empty saved one by value alone.
        return sp.getString(bucketName + ALIYUN_ACCESS_KEY_ID, "");
    }

    /**
     * 获取阿里oss accessKeySecret
     */
    public String getAliyunAccessKeySecret(Context context, String aliyunBucketName) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        String bucketName = aliyunBucketName + "_";
        return sp.getString(bucketName + ALIYUN_ACCESS_KEY_SECRET, "");
    }

    /**
     * 获取阿里oss token
     */
    public String getAliyunToken(Context context, String aliyunBucketName) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        String bucketName = aliyunBucketName + "_";
        return sp.getString(bucketName + ALIYUN_TOKEN, "");
    }

    /**
     * 获取腾讯oss token 过期时间
     */
    public long getTxExpirationTime(Context context, String txBucketName) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        String bucketName = txBucketName + "_";
        // Same 0L default as the aliyun reader, so a tx bucket without saved credentials also
        // reads as expired.
        return sp.getLong(bucketName + TX_EXPIRATION_LOCAL_TIME, 0L);
    }

    /**
     * 获取tx tmpSecretId
     */
    public String getTxAccessKeyId(Context context, String txBucketName) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        String bucketName = txBucketName + "_";
        return sp.getString(bucketName + TX_ACCESS_KEY_ID, "");
    }

    /**
     * 获取tx tmpSecretKey
     */
    public String getTxAccessKeySecret(Context context, String txBucketName) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        String bucketName = txBucketName + "_";
        return sp.getString(bucketName + TX_ACCESS_KEY_SECRET, "");
    }

    /**
     * 获取tx token
     */
    public String getTxToken(Context context, String txBucketName) {
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        String bucketName = txBucketName + "_";
        return sp.getString(bucketName + TX_TOKEN, "");
    }


    /**
     * 保存场景与桶名映射关系
     */
    public void putSceneBucketMapping(Context context, String sceneId, String aliBucket, String txBucket) {
        // An empty or null scene id writes nothing. For scene "s1" the keys are
        // "scene_ali_bucket_map_s1" and "scene_tx_bucket_map_s1".
        if (TextUtils.isEmpty(sceneId)) return;
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // An empty bucket name skips its key instead of clearing it, so an earlier mapping for
        // that provider survives.
        if (!TextUtils.isEmpty(aliBucket)) {
            editor.putString(SCENE_ALI_BUCKET_MAP + "_" + sceneId, aliBucket);
        }
        if (!TextUtils.isEmpty(txBucket)) {
            editor.putString(SCENE_TX_BUCKET_MAP + "_" + sceneId, txBucket);
        }
        editor.apply();
    }

    /**
     * 获取场景对应的阿里OSS桶名
     */
    public String getAliBucketByScene(Context context, String sceneId) {
        // An empty scene falls back to the configured default. If that default is also an empty
        // string, the key is "scene_ali_bucket_map_", which putSceneBucketMapping never writes, so
        // the result is "".
        if (TextUtils.isEmpty(sceneId)) {
            sceneId = HTUploadManager.getInstance().getConfig().getSceneId();
        }
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        return sp.getString(SCENE_ALI_BUCKET_MAP + "_" + sceneId, "");
    }

    /**
     * 获取场景对应的腾讯OSS桶名
     */
    public String getTxBucketByScene(Context context, String sceneId) {
        // Same fallback and lookup as getAliBucketByScene, on the tx mapping keys.
        if (TextUtils.isEmpty(sceneId)) {
            sceneId = HTUploadManager.getInstance().getConfig().getSceneId();
        }
        SharedPreferences sp = context.getSharedPreferences(OSS_UPLOAD_SP, Context.MODE_PRIVATE);
        return sp.getString(SCENE_TX_BUCKET_MAP + "_" + sceneId, "");
    }

    /**
     * 使用默认sceneId保存阿里信息
     */
    public void putAliyunInfo(Context context, String accessKeyId, String accessKeySecret, String token, long tokenExpirationTime) {
        // Resolves the bucket from the default scene's mapping and delegates. With no mapping
        // stored the bucket is "", so the credentials land under keys starting with "_".
        String bucketName = getAliBucketByScene(context, HTUploadManager.getInstance().getConfig().getSceneId());
        putAliyunInfo(context, bucketName,
                accessKeyId, accessKeySecret, token, tokenExpirationTime);
    }
}
