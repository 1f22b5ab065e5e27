/*
 * Saves an OkHttp response body to a local file, either writing it whole from byte zero or
 * appending it at a resume offset, while pausing for the speed limiter and stopping early when
 * cancelled. readFromResponse takes over the base read: it accepts a 206 only when the request
 * Range start, the Content-Range start and the local file size all agree, and then appends through
 * readFromResponseRange. Other 2xx responses fall back to the base read, which in turn calls this
 * class's readFrom, so the file is deleted and rewritten. fileCompleteLength is shared across the
 * steps: a HEAD result, the Content-Range total, the response Content-Length, or the bytes finally
 * written may set it. Subclasses get the file through the File-typed onSuccess/onFailure
 * overloads, which the byte[] callbacks forward to.
 */
package com.torbenix.fenvevio.http;

import android.text.TextUtils;
import android.util.Pair;

import com.torbenix.fenvevio.utils.LogUtil;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

public abstract class FileHttpResponseHandler extends HttpResponseHandler {

    protected File file;
    protected long fileCompleteLength;
    protected float interval_limit;
    protected double kps_limit;
    protected ProgressController progressController;
    protected int priority;

    private static final String TAG = "FileHttpResponseHandler";

    /**
     * The speed limits are not kept on the instance; they go to the shared HttpLimitSpeed instance
     * returned by getInstance. priority is later passed to every checkSleep and receiveBytes call
     * from this handler.
     */
    public FileHttpResponseHandler(final File file, double kps_limit, float interval_limit, final String taskId, final int priority){
        this.file = file;
        HttpLimitSpeed.getInstance().setLimit(kps_limit, interval_limit);
        this.taskId = taskId;
        this.progressController = new ProgressController();
        this.priority = priority;
    }

    /**
     * The byte[] body is ignored, because both read paths return null and leave the data in the
     * file.
     */
    public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
        onSuccess(statusCode, headers, file);
    }

    public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody){
        onFailure(statusCode, headers, file);
    }

    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, File file);

    public abstract void onFailure(int statusCode, Map<String, List<String>> headers, File file);

    public abstract void onFailure(Throwable error);

    public abstract void onFileReceivedHeader(Map<String, List<String>> headers);

    /**
     * Rewrites the file from byte zero and always returns null. A Content-Length is adopted only
     * when no total is known yet, so a size already set by a HEAD request or by readAsFullDownload
     * stays in place. The headers callback fires before the old file is deleted.
     */
    protected  byte[] readFrom(InputStream inputs, long contentLength, Map<String, List<String>> headers) throws IOException {
        if (inputs == null) {
            return null;
        }

        if (fileCompleteLength <= 0 && contentLength > 0) {
            fileCompleteLength = contentLength;
        }

        onFileReceivedHeader(headers);
        if(file.exists())
            file.delete();

        file.createNewFile();
        FileOutputStream outputs = new FileOutputStream(file);

        int readBufferSize = getReadBufferSize();
        byte[] buffer = new byte[readBufferSize];
        int length = 0;
        long fileWriteSize = 0;
        do {
            if (stopped) {
                LogUtil.d(TAG, "cancelled in read buffer state");
                break;
            }
            // A nonzero wait from the limiter before a read skips the read, reports unchanged
            // progress, sleeps and loops. On the first pass length is still 0, so the loop
            // condition holds and the read is retried.
            long sleepTime = HttpLimitSpeed.getInstance().checkSleep(priority, true);
            if (sleepTime != 0) {
                onProgressChanged(fileWriteSize, contentLength, headers);
                sleep(sleepTime);
                continue;
            }
            length = inputs.read(buffer, 0, readBufferSize);
            if (length != -1){
                outputs.write(buffer, 0, length);
                fileWriteSize += length;
                onProgressChanged(fileWriteSize, contentLength, headers);
                // Each chunk is reported to the limiter, and a second check after the write can
                // pause the loop before the next read.
                HttpLimitSpeed.getInstance().receiveBytes(priority, length);
                sleepTime = HttpLimitSpeed.getInstance().checkSleep(priority, false);
                if (sleepTime > 0) {
                    onProgressChanged(fileWriteSize, contentLength, headers);
                    sleep(sleepTime);
                }
            }
        } while (length != -1);
        // With no size from headers, the count of written bytes becomes the total. For example,
        // 12,345 bytes read makes fileCompleteLength 12345. A cancelled read also lands here, with
        // a partial count.
        if (fileCompleteLength <= 0) {
            fileCompleteLength = fileWriteSize;
        }
        outputs.flush();
        outputs.close();
        return null;
    }

	/**
	 * Writes the response body to the individual file starting at the given offset
     * in 断点续传 mode.
	 *
     * @param response The response being processed.
     * @param range Byte range being downloaded, start[, end]
     * @return Always null; the data is written to the file.
	 * @throws IOException
	 */
    protected byte[] readFromResponseRange(Response response, Pair<Long, Long> range) throws IOException {
        // The caller, readFromResponse, has already checked that range.first equals both the local
        // file length and the requested start, so writing begins exactly at the current end of the
        // file.
        InputStream inputs = response.body().byteStream();

        // Mode "rwd" writes each chunk's content to storage synchronously, so bytes written before
        // a cancel or crash remain usable for the next resume.
        RandomAccessFile raf = new RandomAccessFile(file,"rwd");
        raf.seek(range.first);

        // Progress is counted from the resume offset, so listeners see an absolute position. For
        // example, a resume at 4096 after reading 1000 bytes reports 5096.
        long fileWriteSize = range.first;
        int readBufferSize = getReadBufferSize();
        LogUtil.w(TAG, "current read buffer size:" + readBufferSize);
        byte[] buffer = new byte[readBufferSize];
        int length = 0;
        do {
            if (stopped) {
                LogUtil.d(TAG, "cancelled in read buffer state");
                break;
            }
            long sleepTime = HttpLimitSpeed.getInstance().checkSleep(priority, true);
            if (sleepTime != 0) {
                onProgressChanged(fileWriteSize, fileCompleteLength, response.headers().toMultimap());
                sleep(sleepTime);
                continue;
            }
            length = inputs.read(buffer, 0, readBufferSize);
            if (length != -1) {
                raf.write(buffer, 0, length);
                fileWriteSize += length;
                onProgressChanged(fileWriteSize, fileCompleteLength, response.headers().toMultimap());
                HttpLimitSpeed.getInstance().receiveBytes(priority, length);
                sleepTime = HttpLimitSpeed.getInstance().checkSleep(priority, false);
                if (sleepTime > 0) {
                    onProgressChanged(fileWriteSize, fileCompleteLength, response.headers().toMultimap());
                    sleep(sleepTime);
                }
            }
        } while (length != -1);
        if (fileCompleteLength <= 0) {
            fileCompleteLength = fileWriteSize;
        }
        // Truncates to the last byte written, so the file length matches the data received even
        // when the loop stops early. range.second plays no part in this method.
        raf.setLength(fileWriteSize);
        raf.close();
        return null;
    }


    /**
     * An interrupt is logged and swallowed, so the read loop goes on and only the stopped flag
     * ends it.
     */
    private void sleep(final long sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a single log line for range diagnostics. localSize is -1 when the file does not
     * exist.
     */
    private String describeRange(Response response) {
        StringBuilder sb = new StringBuilder()
            .append("taskId:").append(taskId)
            .append(", code:").append(response.code())
            .append(", reqRange:").append(response.request().header("Range"))
            .append(", contentRange:").append(response.header("Content-Range"))
            .append(", localSize:").append(file.exists() ? file.length() : -1L)
            .append(", headLen:").append(fileCompleteLength)
            .append(", url:").append(response.request().url());
        return sb.toString();
    }

    /**
     * A known Content-Length is set before the base read runs. readFrom adopts a length only when
     * none is known, so without this step a stale total from an earlier HEAD or range would
     * survive a full re-download.
     */
    private byte[] readAsFullDownload(Response response, String reason) throws IOException {
        LogUtil.w(TAG, "[RANGE_FALLBACK] " + reason + ", " + describeRange(response));
        long fileCompleteSize = getContentLengthFromResponse(response);
        if (fileCompleteSize > 0) {
            fileCompleteLength = fileCompleteSize;
        }
        return super.readFromResponse(response);
    }

    /**
     * Returns without touching the file for non-2xx codes. A 2xx other than 206, such as 200,
     * means the server sent the whole body, so the download restarts from zero.
     */
    protected byte[] readFromResponse(Response response) throws IOException {
        int code = response.code();
        if (code < 200 || code >= 300) {
            LogUtil.w(TAG, "non-2xx response, keep local file untouched. " + describeRange(response));
            return null;
        }

        if (code != 206) {
            return readAsFullDownload(response, "response code " + code);
        }

        String reqRange = response.request().header("Range");
        if (TextUtils.isEmpty(reqRange)) {
            // No Range was requested; treat as full body.
            return readAsFullDownload(response, "206 without request Range");
        }

        String contentRange = response.header("Content-Range");
        ContentRange parsedRange = ContentRange.parse(contentRange);
        if (parsedRange == null) {
            return readAsFullDownload(response, "unparseable Content-Range:" + contentRange);
        }

        long requestStart = parseRequestRangeStart(reqRange);
        if (requestStart < 0) {
            return readAsFullDownload(response, "unparseable request Range:" + reqRange);
        }

        // On a mismatch the file is deleted and onFailure is raised here. failureNotifiedInRead
        // then stops processResponse from also calling onSuccess.
        if (parsedRange.start != requestStart) {
            // Response starts elsewhere than requested; discard the local file and report failure.
            LogUtil.w(TAG, "[RANGE_MISMATCH] responseStart:" + parsedRange.start
                    + " != requestStart:" + requestStart + ", " + describeRange(response));
            file.delete();
            failureNotifiedInRead = true;
            onFailure(7011013, response.headers().toMultimap(), file);
            return null;
        }

        // Appended bytes only line up when the local size equals the requested start. For example,
        // local 4000 with request 4096 discards the local file and reports failure, as above.
        long localSize = file.exists() ? file.length() : 0;
        if (localSize != requestStart) {
            LogUtil.w(TAG, "[RANGE_MISMATCH] localFileSize:" + localSize
                    + " != requestStart:" + requestStart + ", " + describeRange(response));
            file.delete();
            failureNotifiedInRead = true;
            onFailure(7011013, response.headers().toMultimap(), file);
            return null;
        }

        // A known total from Content-Range replaces any earlier size. For example, "bytes
        // 4096-9999/10000" sets it to 10000.
        if (parsedRange.total > 0) {
            fileCompleteLength = parsedRange.total;
        }
        // A bounded reply such as "bytes 0-999/5000", where 999 is less than 4999, is only logged;
        // its bytes are still written, and the file stays short of the total.
        if (parsedRange.end >= 0 && parsedRange.total > 0
                && parsedRange.end < parsedRange.total - 1) {
            LogUtil.w(TAG, "[RANGE_PARTIAL] server returned bounded range, "
                    + describeRange(response));
        }

        LogUtil.d(TAG, "readFromResponse resume from " + parsedRange.start + ", taskId:" + taskId);
        // end is -1 when Content-Range left it open, as in "bytes 4096-/10000".
        return readFromResponseRange(response, new Pair<>(parsedRange.start, parsedRange.end));
    }

    /**
     * Parsed {@code Content-Range} header of an OkHttp response.
     * <p>
     * Accepted forms: "bytes start-end/total", "bytes start-end/*" and "bytes start-/total".
     * A range beginning with "*" or an unknown unit yields null.
     */
    static final class ContentRange {
        /**
         * Fields end and total hold -1 when the header omits them or gives "*" for the total.
         */
        final long start;
        final long end;
        final long total;

        private ContentRange(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.total = total;
        }

        /**
         * The unit is matched case-insensitively, so "BYTES 0-9/10" is accepted. Example: "bytes
         * 100-199/1000" gives start 100, end 199, total 1000.
         */
        static ContentRange parse(String header) {
            if (TextUtils.isEmpty(header)) {
                return null;
            }
            String trimmed = header.trim();
            int unitLen = 5;
            if (trimmed.length() < unitLen || !trimmed.regionMatches(true, 0, "bytes", 0, unitLen)) {
                LogUtil.w(TAG, "ContentRange.parse unrecognized unit:" + header);
                return null;
            }
            String rest = trimmed.substring(unitLen).trim();
            if (rest.startsWith("*")) {
                return null;
            }

            String rangePart;
            String totalPart;
            int slashIdx = rest.indexOf('/');
            if (slashIdx < 0) {
                rangePart = rest;
                totalPart = null;
            } else {
                rangePart = rest.substring(0, slashIdx).trim();
                totalPart = rest.substring(slashIdx + 1).trim();
            }

            int dashIdx = rangePart.indexOf('-');
            // An index of 0 means nothing comes before the dash, as in a suffix form like "-500",
            // which carries no start offset.
            if (dashIdx <= 0) {
                LogUtil.w(TAG, "ContentRange.parse no first-byte-pos:" + header);
                return null;
            }

            try {
                long start = Long.parseLong(rangePart.substring(0, dashIdx).trim());
                String endStr = rangePart.substring(dashIdx + 1).trim();
                long end = TextUtils.isEmpty(endStr) ? -1 : Long.parseLong(endStr);
                long total = -1;
                // A malformed total is logged but does not reject the header; total just stays -1.
                if (!TextUtils.isEmpty(totalPart) && !"*".equals(totalPart)) {
                    try {
                        total = Long.parseLong(totalPart);
                    } catch (NumberFormatException e) {
                        LogUtil.w(TAG, "ContentRange.parse invalid total:" + header);
                    }
                }
                // Rejects a negative start or an end below the start, such as "bytes
                // 200-100/1000". An open end of -1 passes this check.
                if (start < 0 || (end >= 0 && end < start)) {
                    LogUtil.w(TAG, "ContentRange.parse illogical range:" + header);
                    return null;
                }
                return new ContentRange(start, end, total);
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "ContentRange.parse invalid range numbers:" + header);
                return null;
            }
        }
    }

    /**
     * Extract the start byte position from a single-range {@code Range: bytes=<start>-[<end>]} header.
     * Returns -1 if the header cannot be parsed (treated as not verifiable by the caller).
     */
    static long parseRequestRangeStart(String reqRange) {
        // The unit before "=" is not checked. Example: "bytes=4096-" gives 4096, while the suffix
        // form "bytes=-500" gives -1 because the dash is at index 0.
        if (TextUtils.isEmpty(reqRange)) {
            return -1;
        }
        int eq = reqRange.indexOf('=');
        if (eq < 0) {
            return -1;
        }
        String rest = reqRange.substring(eq + 1).trim();
        // Multiple ranges are not supported.
        if (rest.indexOf(',') >= 0) {
            return -1;
        }
        int dashIdx = rest.indexOf('-');
        if (dashIdx <= 0) {
            return -1;
        }
        try {
            return Long.parseLong(rest.substring(0, dashIdx).trim());
        } catch (NumberFormatException e) {
            LogUtil.w(TAG, "parseRequestRangeStart failed:" + reqRange);
            return -1;
        }
    }

    /**
     * Overwrites any earlier total, including the default -1 when the HEAD gave no size, in which
     * case readFrom may later take the response Content-Length.
     */
    public void onHeadRequestResponseReceived(HeadRequestResult result){
        LogUtil.d(TAG, "onHeadRequestResponseReceived setFileCompleteLength:" + result.completeSize);
        fileCompleteLength = result.completeSize;
        onFileReceivedHeader(result.headersMap);
    }

    /**
     * completeSize begins at -1, which the rest of this class treats as size unknown.
     */
    public static class HeadRequestResult {
        public long completeSize;
        public String ifRangeField;
        public String eTag;
        public String lastModified;
        public Map<String, List<String>> headersMap;

        public HeadRequestResult() {
            this.completeSize = -1;
        }

        /**
         * An ETag is preferred, and lastModified is used only when the ETag is null or empty. The
         * chosen value, which may itself be empty, is stored and returned.
         */
        public String setIfRangeField(String etag, String lastModified) {
            this.ifRangeField = etag;
            if (TextUtils.isEmpty(ifRangeField)) {
                this.ifRangeField = lastModified;
            }
            return this.ifRangeField;
        }
    }

    public static void updateProgressNotifyInterval(int interval) {
        ProgressController.updateProgressNotifyInterval(interval);
    }

    /**
     * The notify interval is static and shared by every handler, while the time of the last
     * notification is kept per instance.
     */
    public static class ProgressController {
        private static int mProgressNotifyInterval = -1;
        private long lastProgressNotifyTime = -1;

        /**
         * A negative interval lets every call pass. Otherwise a call passes only when more than
         * the interval in milliseconds has gone by; for example, with 500 the first call passes,
         * because the start value -1 makes the gap huge.
         */
        public boolean checkIfProgress() {
            if (mProgressNotifyInterval < 0) {
                return true;
            }
            boolean result = false;
            long curTime = System.currentTimeMillis();
            if ((curTime - lastProgressNotifyTime) > mProgressNotifyInterval) {
                lastProgressNotifyTime = curTime;
                result = true;
            }
            return result;
        }

        public static void updateProgressNotifyInterval(int progressNotifyInterval) {
            LogUtil.d(TAG, "update progress notify interval >> " + progressNotifyInterval);
            mProgressNotifyInterval = progressNotifyInterval;
        }

        public static int getProgressNotifyInterval() {
            return mProgressNotifyInterval;
        }
    }

}
