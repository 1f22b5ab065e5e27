/*
 * Polls PcmSharedBuffer on a daemon thread and copies each player's newly written ring bytes into
 * a per-player file. start spawns the thread; stop clears sRunning, interrupts it and waits up to
 * two seconds. Each pass lists the active players and opens a file for any player not seen yet,
 * setting its read position to the ring's current write index. It then reads each ring's
 * little-endian write index from the header and copies every byte between the two indexes, in two
 * pieces when the range wraps. Files are flushed and closed when the loop exits.
 */
package com.torbenix.unisdk.agora.export;

import android.content.Context;

import com.torbenix.fenvevio.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * PCM 缓冲读取器（无锁轮询版，多玩家支持）。
 *
 * 定期扫描 PcmSharedBuffer 中所有活跃玩家的 ring buffer，
 * 以 writeIndex 的 jump 作为感知手段，一次性 drain 所有新增数据。
 *
 * 每个玩家独立维护一份 FileOutputStream，写入 filesDir/pcm_dump/pcm_{playerId}_{ts}.pcm。
 */
public class PcmBufferDumper {

    private static final String TAG = "PcmBufferDumper";

    /**
     * Both must equal PcmSharedBuffer's header and ring sizes, because ring offsets are derived
     * from the writer's index with them.
     */
    private static final int HEADER = 8;
    private static final int RING_BYTES = 32000;  // 固定 1 秒 16kHz PCM

    /**
     * If a writer produces more than RING_BYTES between two passes, the overwritten part is lost.
     */
    private static final int POLL_INTERVAL_MS = 10;

    private static volatile boolean sRunning = false;
    private static Thread sReadThread;
    /**
     * Holds the application context, so the thread keeps no Activity alive.
     */
    private static Context sContext;

    /**
     * Per-player state, used only by the dump thread; readIndex is an absolute byte count in the
     * writer's index space, not a ring offset.
     */
    private static final class ReaderState {
        long readIndex = 0;
        FileOutputStream fos;
        String filePath;
    }

    public static void start(Context ctx) {
        // While running, a second start is ignored along with its context.
        if (sRunning) {
            LogUtil.w(TAG, "already running");
            return;
        }
        sContext = ctx.getApplicationContext();
        sRunning = true;
        sReadThread = new Thread(new Runnable() {
            @Override
            public void run() { dumpLoop(); }
        }, "PcmBufferDumper");
        sReadThread.setDaemon(true);
        sReadThread.start();
        LogUtil.i(TAG, "started");
    }

    public static void stop() {
        // The loop also ends after its current pass once the flag is false; the interrupt cuts
        // short the sleep, and its InterruptedException breaks the loop.
        sRunning = false;
        if (sReadThread != null) {
            sReadThread.interrupt();
            try {
                // Waits at most 2 s for the files to close; after that the reference is dropped
                // even if the thread is still running.
                sReadThread.join(2000);
            } catch (InterruptedException ignored) {}
            sReadThread = null;
        }
        LogUtil.i(TAG, "stopped");
    }

    private static void dumpLoop() {
        // Local to the run, so each start reopens files and re-reads starting positions.
        Map<String, ReaderState> readerMap = new HashMap<>();

        // 创建 dump 目录
        File dumpDir = new File(sContext.getFilesDir(), "pcm_dump");
        if (!dumpDir.exists()) {
            dumpDir.mkdirs();
        }
        // One timestamp per run goes into every file name, so files from different runs get
        // different names.
        long startTs = System.currentTimeMillis();

        LogUtil.i(TAG, "dumpLoop started, output dir: " + dumpDir.getAbsolutePath());

        while (sRunning) {
            try {
                // ========== 检测新增玩家 ==========
                String[] activePlayers = PcmSharedBuffer.getActivePlayers();
                for (String playerId : activePlayers) {
                    if (!readerMap.containsKey(playerId)) {
                        // 新玩家，创建 ReaderState
                        ReaderState rs = new ReaderState();

                        // 打开对应 pcm 文件
                        String fileName = "pcm_" + sanitize(playerId) + "_" + startTs + ".pcm";
                        File pcmFile = new File(dumpDir, fileName);
                        try {
                            rs.fos = new FileOutputStream(pcmFile);
                            rs.filePath = pcmFile.getAbsolutePath();

                            // 初始化 readIndex = 当前 writeIndex（避免 replay 历史数据）
                            ByteBuffer buf = PcmSharedBuffer.getBuffer(playerId);
                            if (buf != null) {
                                // Starting from the current write index means only audio written
                                // after the player is first seen is dumped.
                                rs.readIndex = buf.getLong(0);
                                // Diagnostic only: logs whether both ways of getting the address
                                // agree; neither value is used afterwards.
                                long sharedBufferAddr = PcmSharedBuffer.getBufferAddr(playerId);
                                long byteBufferAddr = bufferAddressByReflection(buf);
                                LogUtil.i(TAG, "addr check player=" + playerId
                                        + ", getBufferAddr=" + sharedBufferAddr
                                        + ", byteBufferAddr=" + byteBufferAddr
                                        + ", match=" + (sharedBufferAddr == byteBufferAddr));
                            }
                            readerMap.put(playerId, rs);
                            LogUtil.i(TAG, "new player: " + playerId + ", file: " + rs.filePath
                                    + ", startReadIndex: " + rs.readIndex);
                        } catch (IOException e) {
                            LogUtil.e(TAG, "open file failed: " + e.getMessage());
                            // The player is not put in the map, so opening is tried again on the
                            // next pass.
                            continue;
                        }
                    }
                }

                // ========== 逐个玩家 drain 数据 ==========
                for (Map.Entry<String, ReaderState> entry : readerMap.entrySet()) {
                    String playerId = entry.getKey();
                    ReaderState rs = entry.getValue();
                    if (rs.fos == null) continue;

                    ByteBuffer buf = PcmSharedBuffer.getBuffer(playerId);
                    if (buf == null) continue;

                    // buf is little-endian, matching the writer's putLong at offset 0.
                    long writeIndex = buf.getLong(0);
                    long available = writeIndex - rs.readIndex;
                    if (available <= 0) continue;

                    // 如果写入超过 ring 容量，说明数据已被覆盖，跳到最新位置
                    if (available > RING_BYTES) {
                        long skipped = available - RING_BYTES;
                        rs.readIndex += skipped;
                        LogUtil.w(TAG, "player " + playerId + " overrun, skipped " + skipped + " bytes");
                        available = RING_BYTES;
                    }

                    int toRead = (int) available;
                    byte[] tmp = new byte[toRead];

                    // 环绕处理：分两次复制（静态 buf 共享，使用 duplicate 本地化 position）
                    int readPos = (int) (rs.readIndex % RING_BYTES);
                    int firstPart = Math.min(toRead, RING_BYTES - readPos);
                    // The duplicate has its own position, so reading here never moves the shared
                    // buffer's position.
                    ByteBuffer reader = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                    reader.position(readPos + HEADER);
                    reader.get(tmp, 0, firstPart);
                    if (toRead > firstPart) {
                        reader.position(HEADER);
                        reader.get(tmp, firstPart, toRead - firstPart);
                    }

                    // 写入文件
                    try {
                        rs.fos.write(tmp);
                        // readIndex advances only after a successful write; a failed write retries
                        // the same range on the next pass, unless an overrun skips part of it
                        // first.
                        rs.readIndex += toRead;
                    } catch (IOException e) {
                        LogUtil.e(TAG, "write file error: " + e.getMessage());
                    }
                }

                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                LogUtil.e(TAG, "dumpLoop error: " + e.getMessage());
            }
        }

        // 关闭所有文件
        for (Map.Entry<String, ReaderState> entry : readerMap.entrySet()) {
            ReaderState rs = entry.getValue();
            if (rs.fos != null) {
                try {
                    rs.fos.flush();
                    rs.fos.close();
                    // totalBytes logs the final readIndex, an absolute position that includes the
                    // write index the player started at.
                    LogUtil.i(TAG, "closed: " + rs.filePath
                            + ", totalBytes: " + rs.readIndex);
                } catch (IOException ignored) {}
            }
        }
        readerMap.clear();
        LogUtil.i(TAG, "dumpLoop stopped");
    }

    /** 将 playerId 中的非法文件名字符替换为下划线 */
    private static String sanitize(String name) {
        // For example, "a:b/c d" becomes "a_b_c_d".
        return name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    // ---- reflection diag ----
    private static long bufferAddressByReflection(ByteBuffer buf) {
        // Returns -1 when the field cannot be read, so the log shows a mismatch instead of
        // failing.
        try {
            Field f = Buffer.class.getDeclaredField("address");
            f.setAccessible(true);
            return f.getLong(buf);
        } catch (Throwable t) {
            return -1L;
        }
    }
}
