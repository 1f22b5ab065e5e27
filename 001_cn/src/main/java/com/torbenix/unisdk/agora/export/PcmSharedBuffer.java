/*
 * Keeps one direct little-endian ring per player, keyed by player id in a concurrent map; each
 * ring is an 8-byte header followed by RING_BYTES of data. writeFrame, called from the audio
 * callback, copies a frame in at the offset given by the running write index, splitting the copy
 * when it crosses the end, then stores the new index in the header. The static accessors reach the
 * most recently constructed instance through sInstance, and clear empties the map and drops that
 * reference. Buffer addresses come from a native library when it loads, and from reflection on
 * Buffer.address otherwise.
 */
package com.torbenix.unisdk.agora.export;

import com.torbenix.fenvevio.utils.LogUtil;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PCM 共享循环缓冲区 — 多玩家支持。
 *
 * 每个玩家拥有独立的 UserRing（固定 1 秒 + 8B 头部），
 * 使用 DirectByteBuffer 保证 native 可见。
 *
 * 写入使用无锁 overwrite 模式，读取侧（PcmBufferDumper）通过 writeIndex 跳变感知新数据。
 */
public class PcmSharedBuffer {

    private static final String TAG = "PcmSharedBuffer";

    private static final int RING_BYTES = 32000;           // 固定 1 秒 16kHz PCM
    private static final int HEADER = 8;                   // writeIndex at offset 0 (long)
    private static final int SAMPLE_RATE = 16000;

    /**
     * Set by the constructor and cleared by clear; while it is null the static accessors return an
     * empty array, null or 0.
     */
    private static PcmSharedBuffer sInstance;
    private final Map<String, UserRing> mRings = new ConcurrentHashMap<>();

    private static final boolean sNativeAvailable;
    static {
        // Decided once at class load; a load failure only turns off the native address path.
        boolean loaded = false;
        try {
            System.loadLibrary("ejoy_agora_pcm");
            loaded = true;
        } catch (Throwable t) {
            LogUtil.e(TAG, "load ejoy_agora_pcm failed, fallback to reflection: " + t.getMessage());
        }
        sNativeAvailable = loaded;
    }
    private static native long nativeGetBufferAddress(ByteBuffer buf);

    static final class UserRing {
        final ByteBuffer buf;
        final ByteBuffer writer;
        /**
         * Absolute count of bytes ever written to this ring; modulo RING_BYTES it gives the next
         * write offset, and readers see it only through the header copy.
         */
        volatile long writeIndex = 0;

        UserRing() {
            this.buf = ByteBuffer.allocateDirect(RING_BYTES + HEADER).order(ByteOrder.LITTLE_ENDIAN);
            // The writer view moves its own position, while readers use buf by absolute index or
            // through their own duplicate.
            this.writer = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            buf.putLong(0, 0);
        }
    }

    PcmSharedBuffer() {
        sInstance = this;
    }

    // ---- 无锁写入，由 AgoraExport observer 调用 ----
    void writeFrame(String playerId, ByteBuffer buffer, int samplesPerChannel, int bytesPerSample, int channels) {
        if (playerId == null || playerId.isEmpty()) return;

        UserRing ring = mRings.get(playerId);
        // A ring is created on the player's first frame, and this is what makes the player show up
        // in getActivePlayers.
        if (ring == null) {
            ring = new UserRing();
            mRings.put(playerId, ring);
            LogUtil.i(TAG, "new UserRing created for player: " + playerId);
        }

        // Length is taken as samplesPerChannel * 2 bytes, regardless of bytesPerSample and
        // channels.
        int byteLen = samplesPerChannel * 2;
        int writePos = (int) (ring.writeIndex % RING_BYTES);

        // Copying starts at the frame's beginning; afterwards the source position sits just past
        // the copied bytes.
        buffer.position(0);

        // Example: writeIndex 31900 and 160 samples give byteLen 320 and writePos 31900, so
        // firstPart is 100 and the other 220 bytes go to offset HEADER; writeIndex becomes 32220.
        int firstPart = Math.min(byteLen, RING_BYTES - writePos);

        ring.writer.position(writePos + HEADER);
        int origLimit = buffer.limit();
        // Narrowing the source limit makes put copy exactly firstPart bytes; the second narrowing
        // copies the remainder.
        buffer.limit(buffer.position() + firstPart);
        ring.writer.put(buffer);

        if (byteLen > firstPart) {
            ring.writer.position(HEADER);
            buffer.limit(buffer.position() + byteLen - firstPart);
            ring.writer.put(buffer);
        }
        // Restores the caller's limit.
        buffer.limit(origLimit);

        ring.writeIndex += byteLen;
        // The header is written last, after this frame's data.
        ring.buf.putLong(0, ring.writeIndex);
    }

    /** 由 PcmBufferDumper 调用：获取所有活跃玩家 ID */
    public static String[] getActivePlayers() {
        if (sInstance == null) return new String[0];
        // Returns a snapshot array, so later additions or removals do not change it.
        return sInstance.mRings.keySet().toArray(new String[0]);
    }

    /** 由 PcmBufferDumper 调用：获取指定玩家的 ByteBuffer */
    public static ByteBuffer getBuffer(String playerId) {
        if (sInstance == null) return null;
        UserRing ring = sInstance.mRings.get(playerId);
        return ring != null ? ring.buf : null;
    }

    /** 获取指定玩家的 ByteBuffer 地址 */
    public static long getBufferAddr(String playerId) {
        if (sInstance == null) return 0;
        UserRing ring = sInstance.mRings.get(playerId);
        if (ring == null) return 0;
        return getDirectBufferAddress(ring.buf);
    }

    /** 获取 DirectByteBuffer 的 native 地址：优先 native 方法，失败时回退到反射 */
    private static long getDirectBufferAddress(ByteBuffer buf) {
        // Tries the native lookup first; if it throws, falls through to reflection.
        if (sNativeAvailable) {
            try {
                long addr = nativeGetBufferAddress(buf);
                LogUtil.d(TAG, "getDirectBufferAddress from native, addr:" + addr);
                return addr;
            } catch (Throwable t) {
                LogUtil.e(TAG, "getDirectBufferAddress nativeGetBufferAddress failed, fallback to reflection: " + t.getMessage());
            }
        }
        try {
            Field addressField = Buffer.class.getDeclaredField("address");
            addressField.setAccessible(true);
            long addr = addressField.getLong(buf);
            LogUtil.d(TAG, "getDirectBufferAddress from java, addr:" + addr);
            return addr;
        } catch (Exception e) {
            LogUtil.e(TAG, "getDirectBufferAddress failed: " + e.getMessage());
            // Returns 0 on failure, the same value as for a missing instance or player.
            return 0;
        }
    }

    /** 清理指定玩家的 buffered PCM */
    public static void releasePlayer(String playerId) {
        if (sInstance == null) return;
        // After removal, getBuffer returns null for this player, and the dumper skips it while
        // keeping its file open.
        UserRing removed = sInstance.mRings.remove(playerId);
        if (removed != null) {
            LogUtil.i(TAG, "releasePlayer: " + playerId);
        }
    }

    /** 清理所有 PCM 数据 */
    void clear() {
        mRings.clear();
        // A new PcmSharedBuffer must be constructed before the static accessors report any players
        // again.
        sInstance = null;
        LogUtil.i(TAG, "cleared");
    }
}
