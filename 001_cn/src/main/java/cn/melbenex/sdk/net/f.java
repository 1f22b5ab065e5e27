/*
 * Extended X509 trust manager installed in the upload TLS context. Each server check tries the
 * custom trust managers in the shared map in turn and returns on the first that accepts, and
 * otherwise falls back to the default manager. The socket and engine variants pass the endpoint on
 * to the default manager when it supports the extended interface, while custom managers always
 * receive the two-argument check. Client checks never consult the custom managers.
 */
package cn.melbenex.sdk.net;

import com.fenvevio.aclog.log.NGLog;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 支持自定义证书verify
 */
public class f extends X509ExtendedTrustManager {

    private X509TrustManager defaultTm;
    /**
     * Kept by reference, not copied, so CAs registered after construction take part in later
     * handshakes.
     */
    private Map<String, X509TrustManager> customTms;
    private NGLog logger;


    /**
     * All three arguments are stored as given. LogUploader calls this constructor by reflection,
     * so its parameter list must stay (X509TrustManager, Map, NGLog).
     */
    public f(X509TrustManager defaultTm,
            Map<String, X509TrustManager> customTms, NGLog logger) {
        this.defaultTm = defaultTm;
        this.customTms = customTms;
        this.logger = logger;
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTm.getAcceptedIssuers();
    }


    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        logger.i("TrustManager in jf with 2 args");
        // A custom manager that throws CertificateException is logged and skipped. Any other
        // runtime exception it throws propagates and ends the check.
        if (customTms != null && !customTms.isEmpty()) {
            Set<String> keySet = customTms.keySet();
            for (String key : keySet) {
                try {
                    customTms.get(key).checkServerTrusted(certificates, authType);
                    return;
                } catch (CertificateException ce) { //自定义失败
                    logger.i("invalid cert for custom trust manager: " + key);
                }
            }
        }

        logger.i("Falling back to default trust manager (2-arg)");
        // Reached when the map is null or empty, or every custom manager rejected the chain. An
        // exception from the default manager then fails the handshake.
        defaultTm.checkServerTrusted(certificates, authType);
        return;
    }


    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        logger.i("TrustManager in jf with 3 args");
        if (customTms != null && !customTms.isEmpty()) {
            Set<String> keySet = customTms.keySet();
            for (String key : keySet) {
                try {
                    customTms.get(key).checkServerTrusted(x509Certificates, authType);
                    logger.i("use custom cert for host: " + socket);
                    return;
                } catch (CertificateException ce) { //自定义失败
                    logger.i("invalid cert for trust manager: " + key);
                }
            }
        }

        logger.i("use default cert for host: " + socket);
        // The extended overload lets the default manager see the socket as well, for example
        // endpoint identification set on it. A plain manager receives only the chain and auth
        // type.
        if (defaultTm instanceof X509ExtendedTrustManager)
            ((X509ExtendedTrustManager) defaultTm).checkServerTrusted(x509Certificates, authType, socket);
        else
            defaultTm.checkServerTrusted(x509Certificates, authType);
    }


    @Override
    public void checkServerTrusted(
            X509Certificate[] x509Certificates, String authType, SSLEngine engine)
            throws CertificateException {
        // Same order as the socket variant, without the log lines.
        if (customTms != null && !customTms.isEmpty()) {
            Set<String> keySet = customTms.keySet();
            for (String key : keySet) {
                try {
                    customTms.get(key).checkServerTrusted(x509Certificates, authType);
                    return;
                } catch (CertificateException ce) { //自定义失败
                    logger.i("invalid cert for trust manager: " + key);
                }
            }
        }

        if (defaultTm instanceof X509ExtendedTrustManager)
            ((X509ExtendedTrustManager) defaultTm).checkServerTrusted(x509Certificates, authType, engine);
        else
            defaultTm.checkServerTrusted(x509Certificates, authType);
    }


    //以下都是 client相关的
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        // Client certificates are checked by the default manager alone, with the socket forwarded
        // where the default manager supports it.
        if (defaultTm instanceof X509ExtendedTrustManager)
            ((X509ExtendedTrustManager) defaultTm).checkClientTrusted(x509Certificates, authType, socket);
        else
            defaultTm.checkClientTrusted(x509Certificates, authType);
    }


    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        defaultTm.checkClientTrusted(x509Certificates, authType);
    }


    @Override
    public void checkClientTrusted(
                final X509Certificate[] x509Certificates, final String authType, final SSLEngine engine)
                throws CertificateException {

        if(defaultTm instanceof X509ExtendedTrustManager)
            ((X509ExtendedTrustManager) defaultTm).checkClientTrusted(x509Certificates, authType, engine);
        else
            defaultTm.checkClientTrusted(x509Certificates, authType);
    }
}
