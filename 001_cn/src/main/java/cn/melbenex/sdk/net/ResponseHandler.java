/*
 * Decodes an encrypted server reply in stages and exposes the resulting state. The raw bytes are
 * parsed as a JSON envelope whose c field must be 1. Its d field is Base64-decoded, decrypted with
 * the request's EncryptSpec and, for GZ_RA mode, gunzipped; then the state and data objects of the
 * plain JSON are read. Subclasses implement handleData for successful replies and may override
 * handleEmptyData for non-success replies that still carry data. Most failures only log and
 * return, which leaves state at its default code 2 and generic message.
 */
package cn.melbenex.sdk.net;

import android.util.Base64;

import cn.melbenex.sdk.crypto.Cryptor;
import cn.melbenex.sdk.crypto.CryptoMode;
import cn.melbenex.sdk.crypto.EncryptSpec;
import cn.melbenex.sdk.utils.GzipUtil;
import cn.melbenex.sdk.utils.JsonUtils;

import com.fenvevio.aclog.log.NGLog;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public abstract class ResponseHandler implements ResponseCallback {

    private static final String defaultErrorMessage = "网络请求发生异常";
    private static final NGLog logger = NGLog.createNGLog(ResponseHandler.class.getName());
    private static final Cryptor cryptor = new Cryptor();

    protected ResponseState state = new ResponseState();


    @Override
    public void handleResponse(byte[] bytes, EncryptSpec encryptSpec) {
        // Only empty or null input sets an explicit network-error state, code -1.
        if (bytes == null || bytes.length == 0) {
            state.code = -1;
            state.message = "网络连接发生错误";
            return;
        }

        if (encryptSpec == null) {
            logger.w("encryptSpec is null");
            return;
        }

        String plain = new String(bytes);
        ResponseEnvelope response;
        try {
            response = JsonUtils.getGson().fromJson(plain, ResponseEnvelope.class);
        } catch (Exception e) {
            logger.w(e);
            return;
        }
        // A body that is no envelope, or an envelope code other than 1, is logged and leaves state
        // unchanged.
        if (response == null || !response.isOk()) {
            logger.w("request body encrypted with wrong key.");
            return;
        }

        byte[] cipher;
        try {
            cipher = Base64.decode(response.message, Base64.DEFAULT);
        } catch (Exception e) {
            logger.w(e);
            return;
        }

        byte[] decrypted = cryptor.decrypt(cipher, encryptSpec);
        if (decrypted == null || decrypted.length == 0) {
            logger.w("decrypt body failed.");
            return;
        }

        if (encryptSpec.getMode() == CryptoMode.GZ_RA) {
            try {
                decrypted = GzipUtil.decompress(decrypted);
            } catch (IOException e) {
                logger.w(e);
                // A gzip failure is the only decode error that sets a code. The code it sets, 1,
                // still counts as failure in isSuccess.
                state.code = 1;
                return;
            }
        }

        plain = new String(decrypted);
        JsonObject body = JsonUtils.parseJsonObject(plain);
        if (body == null) {
            logger.w("Invalid Response body." + plain);
            return;
        }

        try {
            ResponseState responseState = JsonUtils.getGson().fromJson(body.getAsJsonObject("state"), ResponseState.class);
            if (responseState == null) {
                logger.w("Response body without state tag.");
                return;
            }
            // state is replaced before data is read, so getCode and getMessage reflect the
            // server's values even when data is absent.
            state = responseState;
            JsonObject data = body.getAsJsonObject("data");
            if (data == null) {
                return;
            }
            if (isSuccess()) {
                handleData(data);
            } else {
                handleEmptyData(data);
            }
        } catch (Exception e) {
            logger.w(e);
        }
    }

    @Override
    public boolean isSuccess() {
        // Success means exactly code 2000000. The default 2 and the codes -1 and 1 set above all
        // count as failure.
        return state.code == 2000000;
    }

    @Override
    public int getCode() {
        return state.code;
    }

    @Override
    public String getMessage() {
        return state.message;
    }

    @Override
    public String describe() {
        return "(" + state.code + ")" + state.message;
    }

    protected boolean handleEmptyData(JsonObject body) {
        return true;
    }

    protected abstract boolean handleData(JsonObject body);

    /**
     * The default code 2 and the generic message are what callers see when a reply never gets past
     * decoding.
     */
    private class ResponseState {
        @Expose
        @SerializedName("code")
        private int code = 2;
        @Expose
        @SerializedName("msg")
        private String message = defaultErrorMessage;
    }

    private class ResponseEnvelope {
        @Expose
        @SerializedName("c")
        private int code = -1;
        @Expose
        @SerializedName("d")
        private String message = "";

        public boolean isOk() {
            return code == 1;
        }
    }
}
