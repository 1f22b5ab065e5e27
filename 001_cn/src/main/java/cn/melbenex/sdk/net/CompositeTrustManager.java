/*
 * X509 trust manager that first offers the server chain to each trust manager in LogUploader's
 * shared custom map and accepts on the first one that passes. A CertificateException from a custom
 * manager is logged and the next one is tried. The wrapped default manager decides only when all
 * of them fail or the map is empty. Client checks and accepted issuers go straight to the default
 * manager.
 */
package cn.melbenex.sdk.net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * 支持自定义证书verify
 */
final class CompositeTrustManager implements X509TrustManager {

    final X509TrustManager defaultTm;

    CompositeTrustManager(final X509TrustManager defaultTrustManager) {
        this.defaultTm = defaultTrustManager;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTm.getAcceptedIssuers();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        // The map is a HashMap, so with several custom CAs the order in which they are tried is
        // unspecified.
        if (LogUploader.customTrustManagers != null && LogUploader.customTrustManagers.size() > 0) {
            Set<String> keySet = LogUploader.customTrustManagers.keySet();
            for (String key : keySet) {
                X509TrustManager customTm = LogUploader.customTrustManagers.get(key);
                try {
                    customTm.checkServerTrusted(x509Certificates, s);
                    LogUploader.logger.i("use custom cert");
                    return;
                } catch (CertificateException ce) { //自定义失败
                    LogUploader.logger.i("invalid cert for trust manager: " + key);
                }
            }
        }

        LogUploader.logger.i("use default cert");
        defaultTm.checkServerTrusted(x509Certificates, s);
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] x509Certificates, final String s)
            throws CertificateException {
        defaultTm.checkClientTrusted(x509Certificates, s);
    }

}
