package io.agora.rtc2;

/**
 * Stand-in for Agora's channel options.
 */
public class ChannelMediaOptions {
    public Integer channelProfile;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
}
