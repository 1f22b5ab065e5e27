/*
 * Uploads a raw log blob to the configured API server on a background network task and reports the
 * result through UploadClient.UploadCallback. For HTTPS servers it lazily builds one shared TLS
 * context. Its trust manager, the f class created by reflection, consults the custom CA trust
 * managers from the config before the system default. Plain HTTP, or a failed TLS setup, uses a
 * shared default OkHttpClient. The static clients, the SSL context and customTrustManagers are
 * process-wide and are created on first use.
 */
package cn.melbenex.sdk.net;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.URLUtil;

import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.library.thread.task.NGRunnable;
import cn.melbenex.library.thread.task.NGRunnableEnum;
import cn.melbenex.library.thread.task.NGRunnablePriority;
import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.http.UploadClient;

import com.fenvevio.aclog.log.NGLog;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class LogUploader {
    /**
     * Returns at once; the request and both callbacks run on the executor thread, not on the
     * caller's thread.
     */
    public static void upload(final byte[] logData, final UploadClient.UploadCallback callback){

        TaskExecutor.executeTask(new NGRunnable(NGRunnableEnum.NETWORK, NGRunnablePriority.NORMAL) {
            @Override
            public void run() {
                String server = XDataSdkImpl.getInstance().getConfig().apiServer;
                OkHttpClient client = clientFor(server);

                MediaType type = MediaType.parse("binary/octet-stream");
                // The bytes are sent as a single multipart form part named data, with file name
                // xdata-log.
                MultipartBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("data", "xdata-log",
                                RequestBody.create(type, logData))
                        .build();

                Request request = new Request.Builder()
                        .url(server)
                        .post(body)
                        .header("User-Agent", "ExampleAgent")
                        .build();

                try {
                    // Success means code 0 in the JSON reply. A missing or non-numeric code also
                    // reads as 0 through optInt. Any exception, including a non-JSON reply, goes
                    // to onFailed with its message, which may be null.
                    String resp = client.newCall(request).execute().body().string();
                    JSONObject o = new JSONObject(resp);
                    int code = o.optInt("code");
                    if (code == 0) {
                        callback.onSuccess(resp);
                    } else {
                        callback.onFailed(code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailed(e.getMessage());
                }
            }
        });

    }

    /**
     * Returns the cached HTTPS client for an https URL when TLS setup succeeded, and the cached
     * default client otherwise. For example, an http URL and a null SSL context both end with
     * defaultClient.
     */
    private static OkHttpClient clientFor(String server) {

        OkHttpClient sslClient = null;

        //HTTPS 的话先试图用CA 加密
        if (URLUtil.isHttpsUrl(server)) {
            // The HTTPS client is built once. If preparation fails it stays null, and the check is
            // repeated on the next upload.
            if (httpsClient == null) {
                SSLContext caContext = prepareSslContext();
                if (caContext != null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.sslSocketFactory(sslContext.getSocketFactory(), sslTrustManager);
                    httpsClient = builder.build();
                }
            }
            sslClient = httpsClient;
        }

        if (sslClient == null) {
            if (defaultClient == null) {
                defaultClient = new OkHttpClient();
            }
            return defaultClient;
        }
        return sslClient;
    }

    /**
     * Turns the configured (subject, certificate bytes) pair into an X509TrustManager backed by a
     * one-entry keystore and registers it under that subject. A missing subject, null bytes, an
     * already registered subject or any parse error leaves the map unchanged.
     */
    private static void loadCustomCa() {
        Pair<String, byte[]> caData = XDataSdkImpl.getInstance().getConfig().caData;

        if (caData == null || TextUtils.isEmpty(caData.first)|| caData.second == null)
            return;

        String caSubject = caData.first;
        byte[] caBytes = caData.second;

        // Locking the shared map makes the contains-then-put step atomic against other calls to
        // this method.
        synchronized (customTrustManagers) {
                if (customTrustManagers.containsKey(caSubject))   //证书已经存在
                    return;
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(caBytes);

                if (byteArrayInputStream.available() < 0) { //证书不存在.
                    return;
                }

                Certificate ca = cf.generateCertificate(byteArrayInputStream);

                // The keystore is empty and in memory and holds only this CA, so the resulting
                // manager accepts only chains that end at this CA.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                //设置证书  -----1
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);       //设置证书  -----2

                X509TrustManager customTm = null;
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        customTm = (X509TrustManager) tm;
                        break;
                    }
                }

                if (customTm != null)
                    customTrustManagers.put(caSubject, customTm);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the TLS context only once. On any failure sslContext stays null, so the next call
     * retries. The custom CA is loaded first, so the map given to the trust manager already holds
     * it.
     */
    private static SSLContext prepareSslContext() {
        if (sslContext == null) {
            loadCustomCa();

            X509TrustManager defaultTm = null;
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null keystore selects the platform's default trust store.
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        defaultTm = (X509TrustManager) tm;
                        break;
                    }
                }

                if (defaultTm == null) {
                    logger.e("defaultTm is null");
                    return null;
                }

                logger.i("current androidSDK version %d", Build.VERSION.SDK_INT);

                // 通过反射构造自定义 TrustManager
                Class<?> cls = Class.forName("cn.melbenex.sdk.net.f");
                Class[] paramTypes = {X509TrustManager.class, Map.class, NGLog.class};
                Constructor<X509TrustManager> constructor = (Constructor<X509TrustManager>) cls.getConstructor(paramTypes);

                X509TrustManager tm = constructor.newInstance(defaultTm, customTrustManagers, logger);
                SSLContext newSslContext = SSLContext.getInstance("TLS");
                newSslContext.init(null, new TrustManager[]{tm}, null);
                sslContext = newSslContext;
                sslTrustManager = tm;
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("prepareCACertContext fail");
            }
        }

        return sslContext;
    }

    /**
     * Keyed by the certificate subject from the config. The trust managers read it during
     * handshakes without taking the lock.
     */
    static Map<String, X509TrustManager> customTrustManagers = new HashMap<>();

    private static OkHttpClient defaultClient;
    private static OkHttpClient httpsClient;
    private static SSLContext sslContext;
    private static X509TrustManager sslTrustManager;

    static final NGLog logger =  NGLog.createNGLog(LogUploader.class.getName());
}
