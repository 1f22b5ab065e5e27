/*
 * Stand-in for the log collector server behind AgaConfig.apiServer (not available here): a small
 * HTTP(S) server on 127.0.0.1 that takes the multipart POST of LogUploader, gunzips its part
 * "data", keeps and prints each received line and answers {"code":<answer code>} (0 by default).
 */
package com.torbenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public class LogCollector {
    private final HttpServer server;
    private final List<String> lines = new ArrayList<>();
    private volatile int answerCode = 0;
    private volatile boolean print = true;

    /** Plain HTTP on a free port of 127.0.0.1. */
    public LogCollector() throws IOException {
        this(null);
    }

    /** HTTPS with the given context when it is not null. */
    public LogCollector(SSLContext sslContext) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (sslContext != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/log/gbi_log";
    }

    /** The code of the answer to each later upload. */
    public void setAnswerCode(int code) {
        answerCode = code;
    }

    public void setPrint(boolean print) {
        this.print = print;
    }

    public synchronized List<String> received() {
        return new ArrayList<>(lines);
    }

    /** Waits until at least count lines arrived, or the time is up; returns what arrived. */
    public synchronized List<String> awaitLines(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (lines.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return received();
    }

    public synchronized void clear() {
        lines.clear();
    }

    /** Waits up to a second for an answer being written. */
    public void stop() {
        server.stop(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] data = contentType == null ? null : dataPart(body, contentType);
        int status = 200;
        String answer = "{\"code\":" + answerCode + "}";
        String text = null;
        if (data == null) {
            status = 400;
            answer = "{\"code\":400,\"msg\":\"no part data\"}";
        } else {
            text = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(data))),
                    StandardCharsets.UTF_8);
        }
        // Kept before the answer goes out, so whoever has the answer finds the lines kept.
        if (text != null) {
            synchronized (this) {
                for (String line : text.split("\n")) {
                    if (!line.isEmpty()) {
                        lines.add(line);
                        if (print) {
                            System.out.println("[collector] " + line);
                        }
                    }
                }
                notifyAll();
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The bytes of the multipart part named "data", or null. */
    private static byte[] dataPart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                return null;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, Math.max(0, headersEnd - headersStart),
                    StandardCharsets.ISO_8859_1);
            if (headersEnd > 0 && headersEnd < next && headers.contains("name=\"data\"")) {
                int from = headersEnd + 4;
                int to = next - 2; // the CRLF before the next delimiter
                byte[] part = new byte[to - from];
                System.arraycopy(body, from, part, 0, part.length);
                return part;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the collector alone until the process ends. */
    public static void main(String[] args) throws Exception {
        LogCollector collector = new LogCollector();
        System.out.println("log collector at " + collector.url());
        Thread.currentThread().join();
    }
}
