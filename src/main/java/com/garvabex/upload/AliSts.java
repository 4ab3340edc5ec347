/*
 * Holds the three STS credential parts that AliOSS passes to the OSS SDK.
 */
package com.garvabex.upload;

/**
 * Temporary Aliyun credentials (STS) for an upload.
 */
public class AliSts {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
}
