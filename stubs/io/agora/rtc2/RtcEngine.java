package io.agora.rtc2;

import android.content.Context;
import android.view.TextureView;

import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Agora's RTC engine (the SDK ships native libraries for Android devices only). It
 * carries no media: engines of this process that join the same channel see each other join,
 * leave and switch their camera, as peers of a real channel would, and the events come on an
 * engine thread. The loopback network is reported as excellent and the silent microphone as 0.
 */
public class RtcEngine {
    private static final Map<String, List<RtcEngine>> channels = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "rtc-engine"));
    private static final int VIDEO_STATE_STOPPED = 0;
    private static final int VIDEO_STATE_DECODING = 2;
    private static final int REASON_REMOTE_MUTED = 5;
    private static final int REASON_REMOTE_UNMUTED = 6;
    private static final int QUALITY_EXCELLENT = 1;
    private static RtcEngine created;

    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    private String channel;
    private int uid;
    private boolean videoOn = true;
    private ScheduledFuture<?> reports;

    private RtcEngine(IRtcEngineEventHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        return create(config.mContext, config.mAppId, config.mEventHandler);
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new Exception("Failed to initialize the engine: invalid app id");
        }
        return created = new RtcEngine(handler);
    }

    /** Destroys the engine created last, leaving its channel. */
    public static synchronized void destroy() {
        if (created != null) {
            created.leaveChannel();
            created = null;
        }
    }

    /**
     * Only wraps the code in a fixed phrase; Agora returns text describing the error.
     */
    public static String getErrorDescription(int error) {
        return "rtc error " + error;
    }

    public static TextureView CreateTextureView(Context context) {
        return new TextureView(context);
    }

    public void addHandler(IRtcEngineEventHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(IRtcEngineEventHandler handler) {
        handlers.remove(handler);
    }

    private interface Event {
        void on(IRtcEngineEventHandler handler);
    }

    private void post(Event event) {
        events.execute(() -> handlers.forEach(event::on));
    }

    /**
     * Always 1 in this stub, unlike Agora, which reports the device's current network type.
     */
    public int getNetworkType() {
        return 1;
    }

    /**
     * Only DISCONNECTED or CONNECTED here; Agora also reports connecting, reconnecting and failed
     * states.
     */
    public int getConnectionState() {
        return channel == null ? Constants.CONNECTION_STATE_DISCONNECTED : Constants.CONNECTION_STATE_CONNECTED;
    }

    /**
     * Token and options are ignored here; Agora checks the token and applies the options.
     */
    public synchronized int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (channel != null) {
            return -17;
        }
        channel = channelId;
        this.uid = uid == 0 ? (int) (Math.random() * 100000) + 1 : uid;
        List<RtcEngine> peers = channels.computeIfAbsent(channelId, c -> new CopyOnWriteArrayList<>());
        post(handler -> handler.onJoinChannelSuccess(channelId, this.uid, 0));
        for (RtcEngine peer : peers) {
            post(handler -> handler.onUserJoined(peer.uid, 0));
            post(handler -> handler.onRemoteVideoStateChanged(peer.uid, peer.videoOn ? VIDEO_STATE_DECODING : VIDEO_STATE_STOPPED, 0, 0));
            peer.post(handler -> handler.onUserJoined(this.uid, 0));
        }
        peers.add(this);
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        List<RtcEngine> peers = channels.get(channel);
        peers.remove(this);
        for (RtcEngine peer : peers) {
            peer.post(handler -> handler.onUserOffline(uid, 0));
        }
        channel = null;
        if (reports != null) {
            reports.cancel(false);
        }
        post(handler -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        videoOn = enabled;
        if (channel != null) {
            for (RtcEngine peer : channels.get(channel)) {
                if (peer != this) {
                    peer.post(handler -> handler.onRemoteVideoStateChanged(uid, enabled ? VIDEO_STATE_DECODING : VIDEO_STATE_STOPPED,
                            enabled ? REASON_REMOTE_UNMUTED : REASON_REMOTE_MUTED, 0));
                }
            }
        }
        return 0;
    }

    /** Reports the volume of the local speaker and the network quality at the given interval. */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        if (reports != null) {
            reports.cancel(false);
        }
        if (interval > 0) {
            // Network quality comes only with these volume reports here, while Agora reports it
            // whether or not volume indication is on; smooth and reportVad are ignored.
            reports = events.scheduleAtFixedRate(() -> {
                if (channel != null) {
                    IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
                    handlers.forEach(handler -> {
                        handler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{local}, 0);
                        handler.onNetworkQuality(0, QUALITY_EXCELLENT, QUALITY_EXCELLENT);
                    });
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    /**
     * This and every method below only return 0, unlike Agora, which binds the view, applies the
     * setting or drives the camera and microphone.
     */
    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setClientRole(int role, ClientRoleOptions options) {
        return 0;
    }

    public int setAudioScenario(int scenario) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int enableAudio() {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }
}
