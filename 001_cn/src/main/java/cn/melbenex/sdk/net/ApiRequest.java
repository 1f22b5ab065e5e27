/*
 * Base request provider that builds the endpoint URL and an encrypted body from the subclass
 * itself. buildUrl first triggers buildBody, then resolves a base server for the action and falls
 * back to the configured API server. It appends the action as a path segment along with fixed ver,
 * df, cver and os query parameters. buildBody serializes getSelf() through RequestBuilder with one
 * shared Cryptor and records the EncryptSpec the builder reports, which getEncryptSpec returns.
 */
package cn.melbenex.sdk.net;

import android.text.TextUtils;

import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.crypto.CryptoMode;
import cn.melbenex.sdk.crypto.Cryptor;
import cn.melbenex.sdk.crypto.EncryptSpec;
import cn.melbenex.sdk.g.resolver.DefaultUrlResolver;
import cn.melbenex.sdk.g.resolver.UrlResolver;

import com.fenvevio.aclog.log.NGLog;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class ApiRequest implements RequestProvider {
    private static NGLog logger = NGLog.createNGLog(ApiRequest.class.getName());
    private static Cryptor bodyFactory = new Cryptor();

    private RequestBody body;
    private EncryptSpec encryptSpec;

    @Override
    public final String buildUrl(String action) {
        // The body is built before the URL, so encryptSpec is already set when the caller gets the
        // URL.
        body = buildBody();
        String baseUrl = resolveServer(action);
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = XDataSdkImpl.getInstance().getConfig().apiServer;
        }
        // A base URL that cannot be parsed makes buildUrl return null rather than throw, so
        // callers must handle a null URL.
        HttpUrl httpUrl = HttpUrl.parse(baseUrl);
        if (httpUrl == null) {
            return null;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        builder.addPathSegment(action)
                .addQueryParameter("ver", apiVersion)
                .addQueryParameter("df", CryptoMode.RA.toString())
                .addQueryParameter("cver", XDataSdkImpl.getSdkVersion())
                .addQueryParameter("os", "android");

        String url = builder.build().toString();
        logger.d("Url:" + url);
        return url;
    }

    @Override
    public final RequestBody buildBody() {
        if (body == null) {
            RequestBuilder builder = new RequestBuilder().withSource(getSelf());
            this.encryptSpec = builder.encryptSpec();
            RequestBody newBody = builder.build(bodyFactory);
            // Only the value read after build is kept, because this assignment overwrites the one
            // above.
            this.encryptSpec = builder.encryptSpec();
            return newBody;
        }
        return body;
    }

    @Override
    public void setParams(ParamMap params){

    }

    @Override
    public EncryptSpec getEncryptSpec() {
        return encryptSpec;
    }

    /**
     * A subclass can return a different object here to be serialized as the request source in
     * place of this instance.
     */
    protected Object getSelf() {
        return this;
    }

    protected String resolveServer(String action) {
        return serverResolver.resolve(action);
    }

    private static String apiVersion = "1.0";

    private static UrlResolver serverResolver = new DefaultUrlResolver();
}
