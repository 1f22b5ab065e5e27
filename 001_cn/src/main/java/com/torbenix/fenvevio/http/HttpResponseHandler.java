/*
 * Turns an HTTP response, from either HttpURLConnection or OkHttp, into callbacks. processResponse
 * reads the body through readFromResponse and readFrom, then calls onSuccess for 2xx, onFailure
 * with the status otherwise, and onFailure(Throwable) when reading throws. Subclasses can override
 * the read methods. A read that sets failureNotifiedInRead suppresses onSuccess, and the stopped
 * flag set by setStopped turns a finished 2xx into a cancellation failure. The read buffer size is
 * static and shared by all handlers.
 */
package com.torbenix.fenvevio.http;

import com.torbenix.fenvevio.utils.LogUtil;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public abstract class HttpResponseHandler {
    private static final String TAG = "HttpResponseHandler";
    /**
     * This flag is polled by subclass read loops and checked by processResponse after reading.
     */
    protected boolean stopped = false;
    public static int BUFFER_SIZE = 8 * 1024;
    private static int mReadBufferSize = 0;
    protected String taskId;

    public HttpResponseHandler() {
        this.stopped = false;
    }

    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] response);

    public abstract void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse);

    public abstract void onFailure(Throwable error);

    /**
     * A subclass sets this true after raising its own onFailure inside a read, so processResponse
     * skips onSuccess for that response.
     */
    protected boolean failureNotifiedInRead = false;

    /**
     * A null stream, as a connection may give when there is no body, yields an empty array. The
     * progress callback receives each chunk's length rather than a running total.
     */
    protected byte[] readFrom(InputStream inputs, long contentLength, Map<String, List<String>> responseHeader) throws IOException {
        if (inputs == null) {
            return new byte[0];
        }

        ByteArrayOutputStream outputs = new ByteArrayOutputStream();
        byte[] buffer = new byte[getReadBufferSize()];
        int length = 0;
        while ((length = inputs.read(buffer, 0, buffer.length)) != -1) {
            outputs.write(buffer, 0, length);
            onProgressChanged(length, contentLength, responseHeader);
        }

        outputs.flush();
        outputs.close();
        return outputs.toByteArray();
    }

    /**
     * A missing Content-Length header makes parseLong throw, and the exception is caught. The code
     * then falls back to the body's length, which OkHttp gives as -1 when unknown, so callers must
     * handle a result of zero or less.
     */
    protected long getContentLengthFromResponse(Response response) {
        ResponseBody body = response.body();
        String errorMsg = "";
        long contentLength = 0;
        try {
            contentLength = Long.parseLong(response.header("Content-Length"));
        } catch (Exception e) {
            errorMsg += "from header failed: " + e.getMessage();
        }
        if (contentLength <= 0){
            contentLength = body.contentLength();
            if (contentLength <= 0) {
                errorMsg += ", from body failed";
            }
        }
        return contentLength;
    }

    protected byte[] readFromResponse(Response response) throws IOException {
        long contentLength = getContentLengthFromResponse(response);

        return readFrom(response.body().byteStream(), contentLength, response.headers().toMultimap());
    }

    protected void processResponse(HttpURLConnection conn) {
        try {
            int status = conn.getResponseCode();
            long contentLength = conn.getContentLength();
            Map<String, List<String>> responseHeader = conn.getHeaderFields();
            if(status >= 200 && status < 300) {
                byte[] responseBody = readFrom(conn.getInputStream(), contentLength, responseHeader);
                onSuccess(status, responseHeader, responseBody);
            } else {
                byte[] errorBody = readFrom(conn.getErrorStream(), contentLength, responseHeader);
                onFailure(status, responseHeader, errorBody);
            }
        } catch (IOException e) {
            onFailure(e);
        }
    }

    /**
     * The body is closed in finally, whether reading succeeds or throws.
     */
    protected void processResponse(Response response) {
        ResponseBody body = null;
        try {
            body = response.body();
            int status = response.code();

            Map<String, List<String>> responseHeader = response.headers().toMultimap();

            if (status >= 200 && status < 300) {
                byte[] responseBody = readFromResponse(response);
                if (failureNotifiedInRead) {
                    LogUtil.w(TAG, "failure already notified in readFromResponse, skip onSuccess. code:" + status
                            + ", taskId:" + taskId);
                } else if (stopped) {
                    onFailure(7011001, responseHeader, responseBody);
                } else {
                    onSuccess(status, responseHeader, responseBody);
                }
            } else {
                // Non-2xx bodies still go through readFromResponse, so an override decides what is
                // read; the file subclass returns null here.
                byte[] responseBody = readFromResponse(response);
                onFailure(status, responseHeader, responseBody);
            }

        } catch (IOException e) {
            // An IOException that arrives after setStopped is reported as a CustomHttpException
            // with code 7011001 and the message "cancelled", instead of the raw error.
            onFailure(stopped ? new CustomHttpException(7011001, "cancelled") : e);
        } finally {
            if (body != null) {
                body.close();
                body = null;
            }
        }
    }

    public void onStart(HttpURLConnection conn) {
    }

    public void onProgressChanged(long progress, long fileSize, Map<String, List<String>> headers) {
    }

    public void onFinish(HttpURLConnection conn) {
    }

    public void setStopped() {
        this.stopped = true;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public abstract void onStopped();

    /**
     * A value of zero or less makes getReadBufferSize fall back to BUFFER_SIZE, 8192 bytes.
     */
    public static void updateReadBufferSize(int bufferSize) {
        mReadBufferSize = bufferSize;
    }

    public static int getReadBufferSize() {
        if (mReadBufferSize > 0) {
            return mReadBufferSize;
        }
        return BUFFER_SIZE;
    }

    public static class CustomHttpException extends RuntimeException {

        private int errCode;
        private String errMsg;

        public CustomHttpException(int code, String msg) {
            this.errCode = code;
            this.errMsg = msg;
        }

        public int getCode() {
            return errCode;
        }

        /**
         * This override is needed because the superclass constructor is never given the message.
         */
        public String getMessage() {
            return errMsg;
        }
    }
}
