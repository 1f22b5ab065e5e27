/*
 * Stand-in for the Agora RTC engine (a native voice engine and service, not available here).
 */
package io.agora.rtc2;

/** Options of a joinChannelEx; null means the engine's default. */
public class ChannelMediaOptions {
    /**
     * Only a few of the engine's channel options are present in this stub, and joinChannelEx here
     * just stores them.
     */
    public Boolean publishMicrophoneTrack;
    public Boolean autoSubscribeAudio;
    public Boolean enableAudioRecordingOrPlayout;
    public Integer channelProfile;
    public Integer clientRoleType;
}
