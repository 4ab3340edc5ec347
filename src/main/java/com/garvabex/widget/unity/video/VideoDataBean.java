/*
 * JSON shape for the video view: the media url to load.
 */
package com.garvabex.widget.unity.video;

public class VideoDataBean {
    public String url;
}
