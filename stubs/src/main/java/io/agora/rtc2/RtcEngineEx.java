/*
 * Stand-in for the Agora RTC engine (a native voice engine and service, not available here). It
 * keeps what it is told in settings and answers joins and leaves through the event handler on
 * the main looper; it carries no audio.
 */
package io.agora.rtc2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The engine with several channels at once, one RtcConnection each. */
public class RtcEngineEx extends RtcEngine {
    private final Map<String, IRtcEngineEventHandler> exHandlers = new ConcurrentHashMap<>();

    RtcEngineEx(RtcEngineConfig config) {
        super(config);
    }

    /**
     * Returns a fixed word in this stub instead of the SDK's version string.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
                             IRtcEngineEventHandler handler) {
        exHandlers.put(connection.toString(), handler);
        settings.put("options:" + connection, options);
        return join(handler, connection.channelId, connection.localUid, null);
    }

    public int leaveChannelEx(RtcConnection connection) {
        IRtcEngineEventHandler handler = exHandlers.remove(connection.toString());
        return leave(handler != null ? handler : config.mEventHandler, "channel:" + connection.channelId);
    }

    /**
     * The options are ignored in this stub, unlike the engine, which applies them when it leaves
     * the connection.
     */
    public int leaveChannelEx(RtcConnection connection, LeaveChannelOptions options) {
        return leaveChannelEx(connection);
    }

    public int muteLocalAudioStreamEx(boolean muted, RtcConnection connection) {
        return set("muteLocalAudioStreamEx:" + connection, muted);
    }

    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
        return set("muteRemoteAudioStreamEx:" + uid + "@" + connection, muted);
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        return set("muteAllRemoteAudioStreamsEx:" + connection, muted);
    }
}
