/*
 * Stand-in for the Agora RTC engine (a native voice engine and service, not available here).
 */
package io.agora.rtc2;

/** The engine's callbacks; each does nothing unless overridden. */
public abstract class IRtcEngineEventHandler {
    /**
     * Carries only totalDuration, and leave in this stub always sends a fresh zeroed instance,
     * while the engine's RtcStats reports many measured fields from the session.
     */
    public static class RtcStats {
        public int totalDuration;
    }

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
        public int vad;
    }

    public void onMediaEngineStartCallSuccess() {
    }

    public void onMediaEngineLoadSuccess() {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
    }

    public void onLocalUserRegistered(int uid, String userAccount) {
    }

    public void onError(int err) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onLocalAudioStateChanged(int state, int reason) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }
}
