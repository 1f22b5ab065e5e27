/*
 * Bridges Agora per-user playback audio into per-player PCM ring buffers and, when asked, into a
 * timed dump on disk. registerAudioFrameObserver creates the shared PcmSharedBuffer and then asks
 * SDKProxy to register on the AGORA channel. From then on, sInternalObserver's before-mixing
 * callback maps each uid to a player id and writes the frame into that buffer. The first callback
 * after setDumpEnabled(true) starts PcmBufferDumper, and a main-thread timer stops it after
 * DUMP_DURATION_MS unless setDumpEnabled(false) stops it first. unregisterAudioFrameObserver sends
 * the matching cast and drops the buffer, after which frames are skipped.
 */
package com.torbenix.unisdk.agora.export;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torbenix.fenvevio.FenveVio;
import com.torbenix.fenvevio.utils.LogUtil;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.agora.VendorSDK;

import io.agora.rtc2.IAudioFrameObserver;
import io.agora.rtc2.audio.AudioParams;

import java.nio.ByteBuffer;

public class AgoraExport {
    /**
     * Channel and command strings passed to SDKProxy.jsonCast; register and unregister go through
     * the same channel.
     */
    private static final String CHANNEL = "AGORA";
    private static final String CAST_REGISTER_AUDIO_FRAME_OBSERVER = "CAST_REGISTER_AUDIO_FRAME_OBSERVER";
    private static final String CAST_UNREGISTER_AUDIO_FRAME_OBSERVER = "CAST_UNREGISTER_AUDIO_FRAME_OBSERVER";

    /**
     * Counted from the first frame seen after dumping is enabled, not from the setDumpEnabled
     * call.
     */
    private static final long DUMP_DURATION_MS = 10_000L;

    private static volatile boolean sDebugLog = true;
    /**
     * sDumpEnabled is the request, sDumpStarted marks a running dump, and sDumpDone blocks another
     * start after a timed dump ends until setDumpEnabled(true) clears it. They are volatile
     * because the audio callback thread, the main-thread timer and setDumpEnabled callers all read
     * and write them.
     */
    private static volatile boolean sDumpEnabled = false;
    private static volatile boolean sDumpStarted = false;
    private static volatile boolean sDumpDone = false;
    /** Counts the timed dumps, so a delayed stop acts only on the dump that posted it. */
    private static volatile int sDumpGeneration = 0;

    /**
     * Created lazily on register and nulled on unregister; the observer copies it into a local
     * once per frame, so the value it checks is the value it uses.
     */
    private static PcmSharedBuffer sBufferedWriter;

    /** 根据声网 uid 获取玩家 ID（delegation to VendorSDK） */
    public static String getPlayerIdByUid(String channelName, int uid) {
        return VendorSDK.getPlayerIdByUid(channelName, uid);
    }

    /** 设置是否输出调试日志 */
    public static void setDebugLog(boolean debug) {
        sDebugLog = debug;
        LogUtil.i("AgoraExport", "setDebugLog: " + debug);
    }

    /**
     * 设置是否输出 PCM 落盘到应用内部 pcm_dump/ 文件夹。
     *
     * @param enabled true=开始 debug dump；false=停止 debug dump
     */
    public static void setDumpEnabled(boolean enabled) {
        sDumpEnabled = enabled;
        if (enabled) {
            // Clearing sDumpDone lets a finished timed dump run again on the next frame.
            sDumpDone = false;
        }
        // 关闭 dump 时，若自动 dump 还在跑，立即停掉
        if (!enabled && sDumpStarted) {
            PcmBufferDumper.stop();
            // With sDumpStarted false, the pending delayed task for this dump also does nothing.
            sDumpStarted = false;
        }
        LogUtil.i("AgoraExport", "setDumpEnabled: " + enabled);
    }

    /**
     * 收到第一个音频帧时，若 dump 开关已打开，启动 PcmBufferDumper 落盘；
     * 10s 后自动停止。
     */
    private static void tryStartDump() {
        // Runs on every frame, so it returns at once unless a dump is requested, not running and
        // not already finished.
        if (!sDumpEnabled || sDumpStarted || sDumpDone) return;
        Activity ctx = FenveVio.getInstance().getCtx();
        // Without an Activity there is no files directory to write to; the check repeats on later
        // frames, so the dump starts once one is available.
        if (ctx == null) return;

        sDumpStarted = true;
        // The captured generation ties the delayed stop to this dump: if it is stopped and another
        // dump starts within 10 s, the old task sees a mismatch and leaves the new dump running.
        final int generation = ++sDumpGeneration;
        PcmBufferDumper.start(ctx);
        LogUtil.i("AgoraExport", "dump started, will stop in " + DUMP_DURATION_MS + "ms");

        // Posted to the main looper, which Toast requires, instead of running on the audio
        // callback thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If setDumpEnabled(false) already stopped the dump, this flag is false, or a later
                // dump has started, and the delayed task does nothing.
                if (sDumpStarted && generation == sDumpGeneration) {
                    PcmBufferDumper.stop();
                    sDumpStarted = false;
                    // Clearing sDumpEnabled and setting sDumpDone makes each enable yield one
                    // dump; setDumpEnabled(true) must be called again for another.
                    sDumpEnabled = false;
                    sDumpDone = true;
                    Activity ctx = FenveVio.getInstance().getCtx();
                    if (ctx != null) {
                        // Same pcm_dump directory that PcmBufferDumper creates under getFilesDir.
                        String dumpPath = ctx.getFilesDir() + "/pcm_dump/";
                        Toast.makeText(ctx, "PCM dump done: " + dumpPath, Toast.LENGTH_LONG).show();
                    }
                    LogUtil.i("AgoraExport", "dump auto-stopped after " + DUMP_DURATION_MS + "ms");
                }
            }
        }, DUMP_DURATION_MS);
    }

    /**
     * Only the before-mixing playback callback does any work; every other frame callback returns
     * false and every params getter returns null.
     */
    private static final IAudioFrameObserver sInternalObserver = new IAudioFrameObserver() {
        @Override
        public int getObservedAudioFramePosition() {
            // 仅观察混音前的播放帧
            return 8;
        }

        @Override
        public AudioParams getRecordAudioParams() {
            return null;
        }

        @Override
        public AudioParams getPlaybackAudioParams() {
            return null;
        }

        @Override
        public AudioParams getMixedAudioParams() {
            return null;
        }

        @Override
        public AudioParams getEarMonitoringAudioParams() {
            return null;
        }

        @Override
        public boolean onRecordAudioFrame(String channelId, int type,
                                          int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec,
                                          ByteBuffer buffer, long renderTimeMs, int avsync_type) {
            return false;
        }

        @Override
        public boolean onPlaybackAudioFrame(String channelId, int type,
                                            int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec,
                                            ByteBuffer buffer, long renderTimeMs, int avsync_type) {
            return false;
        }

        @Override
        public boolean onPlaybackAudioFrameBeforeMixing(String channelId, int uid, int type,
                                                        int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec,
                                                        ByteBuffer buffer, long renderTimeMs, int avsync_type, int rtpTimestamp, long presentationMs) {
            // Called before the writer check, so a dump can start with no buffer present; the
            // dumper then simply finds no active players.
            tryStartDump();
            PcmSharedBuffer writer = sBufferedWriter;
            if (writer == null) {
                return false;
            }
            try {
                // A null or empty player id makes writeFrame return without storing anything.
                String playerId = getPlayerIdByUid(channelId, uid);
                writer.writeFrame(playerId, buffer, samplesPerChannel, bytesPerSample, channels);
            } catch (Exception e) {
                LogUtil.e("AgoraExport", "buffered write error: " + e.getMessage());
            }
            // True whenever a writer exists, even if the write above failed.
            return true;
        }

        @Override
        public boolean onEarMonitoringAudioFrame(int type,
                                                 int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec,
                                                 ByteBuffer buffer, long renderTimeMs, int avsync_type) {
            return false;
        }

        @Override
        public boolean onMixedAudioFrame(String channelId, int type,
                                         int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec,
                                         ByteBuffer buffer, long renderTimeMs, int avsync_type) {
            return false;
        }
    };

    public static IAudioFrameObserver getInternalObserver() {
        return sInternalObserver;
    }

    /**
     * 由上层调用注册音频帧观察器。
     * 回调 sInternalObserver.onPlaybackAudioFrameBeforeMixing 触发数据写入。
     *
     * @param jsonStr JSON 参数
     */
    public static void registerAudioFrameObserver(String jsonStr) {
        // A second registration reuses the existing buffer, keeping earlier rings; it is created
        // before the cast so frames arriving right after registration have a target.
        if (sBufferedWriter == null) {
            sBufferedWriter = new PcmSharedBuffer();
        }
        SDKProxy.getInstance().jsonCast(CHANNEL, CAST_REGISTER_AUDIO_FRAME_OBSERVER, jsonStr, null);
        LogUtil.i("AgoraExport", "registerAudioFrameObserver, json=" + jsonStr);
    }

    /**
     * 由上层调用注销音频帧观察器。
     * 自动清理所有 buffered PCM。
     */
    public static void unregisterAudioFrameObserver() {
        // The cast goes out before the buffer is dropped; frames still arriving afterwards see a
        // null writer and are skipped.
        SDKProxy.getInstance().jsonCast(CHANNEL, CAST_UNREGISTER_AUDIO_FRAME_OBSERVER, "{}", null);
        if (sBufferedWriter != null) {
            // clear also resets PcmSharedBuffer's static instance, so a running dumper stops
            // seeing any players.
            sBufferedWriter.clear();
            sBufferedWriter = null;
        }
        LogUtil.i("AgoraExport", "unregisterAudioFrameObserver");
    }
}
