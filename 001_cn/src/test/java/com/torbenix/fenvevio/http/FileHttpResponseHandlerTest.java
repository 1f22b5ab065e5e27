/*
 * Tests FileHttpResponseHandler against a local HttpServer that serves a fixed 24000-byte payload.
 * fetch runs a blocking OkHttp call and hands the response to processResponse on the same thread,
 * so the Recorder's codes are set by the time it returns. Recorder keeps -1 for any callback that
 * never ran, which lets the tests tell success from failure. The tests cover a full download under
 * a speed limit and resumes by Range that either append or fail and delete the file.
 */
package com.torbenix.fenvevio.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class FileHttpResponseHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] payload = new byte[24000];
    private HttpServer server;
    private final OkHttpClient client = new OkHttpClient();

    /** Serves the payload; a Range gets 206 from the asked start, or from 0 with "?shift". */
    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < payload.length; i++) {
            // Each byte is i * 31 truncated to a byte, so a shifted or misplaced block shows up in
            // the array comparisons.
            payload[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port; fetch reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int code = 200;
            if (range != null) {
                code = 206;
                // substring(6, ...) skips "bytes=", so "bytes=1000-" gives 1000. With a "?shift"
                // query, the server answers 206 from offset 0 instead of the asked start.
                start = exchange.getRequestURI().getQuery() != null ? 0
                        : Integer.parseInt(range.substring(6, range.indexOf('-')));
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + start + "-" + (payload.length - 1) + "/" + payload.length);
            }
            // The body length is the remaining bytes, for example 24000 - 1000 = 23000 for a
            // resume at 1000.
            exchange.sendResponseHeaders(code, payload.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(payload, start, payload.length - start);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Resets the read size to 0, which the first test relies on to mean the default 8 KiB
        // reads.
        HttpResponseHandler.updateReadBufferSize(0);
    }

    private static class Recorder extends FileHttpResponseHandler {
        int successCode = -1;
        int failureCode = -1;

        Recorder(File file, double kps, float interval) {
            super(file, kps, interval, "task", 0);
        }

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, File file) {
            successCode = statusCode;
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, File file) {
            failureCode = statusCode;
        }

        @Override
        public void onFailure(Throwable error) {
            // A thrown error is recorded as 0, apart from any HTTP status.
            failureCode = 0;
        }

        @Override
        public void onFileReceivedHeader(Map<String, List<String>> headers) {
        }

        @Override
        public void onStopped() {
        }
    }

    private Recorder fetch(File file, String query, Long from, double kps) throws Exception {
        Request.Builder request = new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/file" + query);
        if (from != null) {
            request.header("Range", "bytes=" + from + "-");
        }
        // The 0.5f interval is the pacing window that the speed test's numbers assume.
        Recorder handler = new Recorder(file, kps, 0.5f);
        handler.processResponse(client.newCall(request.build()).execute());
        return handler;
    }

    @Test
    public void fullDownloadLandsWholeAndIsPacedByTheSpeedLimit() throws Exception {
        // 1 KiB reads, then the default 8 KiB ones, larger than the 4096 bytes that 8 KiB/s lets
        // through in a window of 0.5 s.
        for (int readSize : new int[]{1024, 0}) {
            File file = tmp.newFile("full" + readSize + ".bin");
            // Two bytes already in the file must be replaced by the full 200 download, as the
            // array comparison checks.
            Files.write(file.toPath(), new byte[]{9, 9});
            HttpResponseHandler.updateReadBufferSize(readSize);
            long begin = System.currentTimeMillis();
            Recorder handler = fetch(file, "", null, 8);
            double seconds = (System.currentTimeMillis() - begin) / 1000.0;
            // The first window's share comes at once; the rest is paced.
            double ratio = (payload.length - 4096) / seconds / (8 * 1024);
            assertTrue(readSize + ": " + ratio, ratio <= 1.0);
            assertEquals(200, handler.successCode);
            assertArrayEquals(payload, Files.readAllBytes(file.toPath()));
            assertEquals(payload.length, handler.fileCompleteLength);
        }
    }

    @Test
    public void rangeResponseAppendsAndAMismatchedStartFails() throws Exception {
        File file = tmp.newFile("part.bin");
        Files.write(file.toPath(), Arrays.copyOf(payload, 1000));
        // The local file holds the first 1000 bytes and the server sends the rest from 1000, so
        // appending yields the whole payload.
        Recorder resumed = fetch(file, "", 1000L, 0);
        assertEquals(206, resumed.successCode);
        assertArrayEquals(payload, Files.readAllBytes(file.toPath()));

        Files.write(file.toPath(), Arrays.copyOf(payload, 1000));
        // The server's Content-Range starts at 0 while the local file ends at 1000. The handler
        // fails with 7011013 and removes the file.
        Recorder mismatch = fetch(file, "?shift", 1000L, 0);
        assertEquals(7011013, mismatch.failureCode);
        assertEquals(-1, mismatch.successCode);
        assertFalse(file.exists());

        // A local file shorter than the asked start cannot take the rest either.
        Files.write(file.toPath(), Arrays.copyOf(payload, 900));
        Recorder gap = fetch(file, "", 1000L, 0);
        assertEquals(7011013, gap.failureCode);
        assertEquals(-1, gap.successCode);
        assertFalse(file.exists());
    }
}
