/*
 * Holds the app id, token and expiry returned by the token request.
 */
package com.garvabex.widget.call.request.bean;

public class AgoraTokenBean {

    public String appId;
    public String token;
    public long expireTime;

}
