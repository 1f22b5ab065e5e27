/*
 * Holds only the callback type; its Object parameters leave the caller to check what was actually
 * passed.
 */
package cn.melbenex.sdk.http;

/**
 * The outcome of one upload: the server's reply, or the failure (a code or a message).
 */
public class UploadClient {
    public interface UploadCallback {
        void onSuccess(Object response);

        void onFailed(Object error);
    }
}
