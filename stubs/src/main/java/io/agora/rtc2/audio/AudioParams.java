/*
 * Stand-in for the Agora RTC engine (a native voice engine and service, not available here).
 */
package io.agora.rtc2.audio;

public class AudioParams {
    public int sampleRate;
    public int channel;
    public int mode;
    public int samplesPerCall;
}
