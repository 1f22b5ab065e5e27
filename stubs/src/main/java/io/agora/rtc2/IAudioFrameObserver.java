/*
 * Stand-in for the Agora RTC engine (a native voice engine and service, not available here).
 */
package io.agora.rtc2;

import io.agora.rtc2.audio.AudioParams;

import java.nio.ByteBuffer;

/** Receives the engine's PCM frames. */
public interface IAudioFrameObserver {
    int getObservedAudioFramePosition();

    AudioParams getRecordAudioParams();

    AudioParams getPlaybackAudioParams();

    AudioParams getMixedAudioParams();

    AudioParams getEarMonitoringAudioParams();

    boolean onRecordAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample,
                               int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs,
                               int avsync_type);

    boolean onPlaybackAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample,
                                 int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs,
                                 int avsync_type);

    boolean onPlaybackAudioFrameBeforeMixing(String channelId, int uid, int type, int samplesPerChannel,
                                             int bytesPerSample, int channels, int samplesPerSec,
                                             ByteBuffer buffer, long renderTimeMs, int avsync_type,
                                             int rtpTimestamp, long presentationMs);

    boolean onEarMonitoringAudioFrame(int type, int samplesPerChannel, int bytesPerSample, int channels,
                                      int samplesPerSec, ByteBuffer buffer, long renderTimeMs,
                                      int avsync_type);

    boolean onMixedAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample,
                              int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs,
                              int avsync_type);
}
