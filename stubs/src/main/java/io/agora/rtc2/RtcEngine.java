/*
 * Stand-in for the Agora RTC engine (a native voice engine and service, not available here). It
 * keeps what it is told in settings and answers joins and leaves through the event handler on
 * the main looper; it carries no audio.
 */
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngine {
    private static final AtomicInteger sNextUid = new AtomicInteger(10000);

    public final RtcEngineConfig config;
    /** What the engine was told, by call name (and uid or connection where one is given). */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    public IAudioFrameObserver audioFrameObserver;
    private String mainChannel;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    /**
     * Never checks the app id, context or handler and never throws here, unlike Agora's create,
     * which declares Exception and fails when the configuration is not valid.
     */
    public static RtcEngine create(RtcEngineConfig config) {
        return new RtcEngineEx(config);
    }

    /**
     * Only a few codes get fixed wording in this stub and every other code falls back to "error "
     * plus the number, whereas the engine returns its own description for each code.
     */
    public static String getErrorDescription(int error) {
        switch (error) {
            case 0:
                return "no error";
            case 1:
                return "general error";
            case 2:
                return "invalid argument";
            case 3:
                return "not ready";
            case 7:
                return "not initialized";
            default:
                return "error " + error;
        }
    }

    /** The given uid, else a new one. */
    protected static int assignUid(int uid) {
        return uid != 0 ? uid : sNextUid.incrementAndGet();
    }

    /** Accepts a join to a named channel and answers it on the main looper. */
    protected int join(final IRtcEngineEventHandler handler, final String channelId, int uid,
                       final String userAccount) {
        if (TextUtils.isEmpty(channelId)) {
            return -2;
        }
        final int localUid = assignUid(uid);
        settings.put("channel:" + channelId, localUid);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (userAccount != null) {
                    handler.onLocalUserRegistered(localUid, userAccount);
                }
                handler.onJoinChannelSuccess(channelId, localUid, 0);
            }
        });
        return 0;
    }

    protected int leave(final IRtcEngineEventHandler handler, String channelKey) {
        settings.remove(channelKey);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        });
        return 0;
    }

    protected int set(String name, Object value) {
        settings.put(name, value);
        return 0;
    }

    /**
     * The token is ignored by both joins in this stub, so any token or none succeeds, while the
     * engine uses it to authenticate the join.
     */
    public int joinChannelWithUserAccount(String token, String channelId, String userAccount) {
        mainChannel = channelId;
        return join(config.mEventHandler, channelId, 0, userAccount);
    }

    public int joinChannel(String token, String channelId, String optionalInfo, int uid) {
        mainChannel = channelId;
        return join(config.mEventHandler, channelId, uid, null);
    }

    public int leaveChannel() {
        return leave(config.mEventHandler, "channel:" + mainChannel);
    }

    /**
     * The options are ignored in this stub, while the engine uses them to decide whether leaving
     * stops audio mixing, effects and microphone recording.
     */
    public int leaveChannel(LeaveChannelOptions options) {
        return leaveChannel();
    }

    public int muteLocalAudioStream(boolean muted) {
        return set("muteLocalAudioStream", muted);
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return set("muteRemoteAudioStream:" + uid, muted);
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return set("muteAllRemoteAudioStreams", muted);
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return set("enableAudioVolumeIndication", interval + "/" + smooth + "/" + reportVad);
    }

    public int adjustRecordingSignalVolume(int volume) {
        return set("adjustRecordingSignalVolume", volume);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return set("adjustPlaybackSignalVolume", volume);
    }

    public int setParameters(String parameters) {
        return set("setParameters", parameters);
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return set("setDefaultAudioRoutetoSpeakerphone", defaultToSpeaker);
    }

    public int setAudioProfile(int profile) {
        return set("setAudioProfile", profile);
    }

    public int setAudioScenario(int scenario) {
        return set("setAudioScenario", scenario);
    }

    public int enableLocalAudio(boolean enabled) {
        return set("enableLocalAudio", enabled);
    }

    public int setChannelProfile(int profile) {
        return set("setChannelProfile", profile);
    }

    public int setClientRole(int role) {
        return set("setClientRole", role);
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return set("setEnableSpeakerphone", enabled);
    }

    public int setPlaybackAudioFrameBeforeMixingParameters(int sampleRate, int channel) {
        return set("setPlaybackAudioFrameBeforeMixingParameters", sampleRate + "/" + channel);
    }

    /**
     * The observer is only stored in this stub and none of its callbacks is ever invoked, unlike
     * the engine, which feeds it PCM frames.
     */
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        audioFrameObserver = observer;
        return 0;
    }
}
