/*
 * Opens a file bundled in the app's assets as an InputSource. openStream needs a non-null Context,
 * given by the constructor or later through setContext, and turns any failure into a logged
 * warning and a null stream.
 */
package cn.melbenex.sdk.cache;

import android.content.Context;

import cn.melbenex.sdk.io.InputSource;

import com.fenvevio.aclog.log.NGLog;

import java.io.InputStream;

public class AssetStream implements InputSource {
    private static NGLog LOG = NGLog.createNGLog(AssetStream.class.getName());
    private String className;
    protected Context context;
    protected String assetPath;

    public AssetStream(Context context, String s) {
        className = getClass().getName();
        setContext(context);
        assetPath = s;
    }

    public void setContext(Context newContext) {
        context = newContext;
    }

    @Override
    public InputStream openStream() {
        try {
            // Any Throwable is caught here, including a missing asset or a null context, so
            // callers check for null rather than catch exceptions.
            return context.getAssets().open(assetPath.toString());
        } catch (Throwable e) {
            LOG.w("File " + assetPath + " doesn't exist in asset");
            return null;
        }
    }
}
