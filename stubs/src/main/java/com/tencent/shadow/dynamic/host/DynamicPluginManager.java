/*
 * Stand-in for the Tencent Shadow plug-in framework and its manager apk (not served by any
 * registry). It does the manager's part from its input: it reads the part keys from config.json
 * inside the plug-in zip, answers preloads through the caller's Messenger, and starts a plug-in's
 * activity for result. As the manager apk keeps what it installed, the path of the zip it was last
 * given stays in the context's SharedPreferences for the calls, of this or a later process, that
 * name none. The plug-in's classes are on the host's class path here, so nothing is installed or
 * loaded from the apk.
 */
package com.tencent.shadow.dynamic.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.tencent.shadow.core.common.Logger;
import com.tencent.shadow.core.common.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicPluginManager implements PluginManager {
    private static final long FROM_ID_START_ACTIVITY_FOR_RESULT = 1003;
    private static final long FROM_ID_PRELOAD = 1005;
    private static final long FROM_ID_LOAD_PLUGIN = 1006;
    private static final int CODE_FAILED = 320;
    private static final String KEY_ZIP_PATH = "pluginZipPath";

    private final PluginManagerUpdater updater;
    private final Logger logger = LoggerFactory.getLogger(DynamicPluginManager.class);

    public DynamicPluginManager(PluginManagerUpdater updater) {
        this.updater = updater;
    }

    /**
     * Unlike Shadow's DynamicPluginManager, which loads the manager apk that the updater returns
     * and hands enter to the implementation inside it, this enter only checks that getLatest is
     * not null and then answers each fromId itself.
     */
    @Override
    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        SharedPreferences installed = context.getSharedPreferences("shadow_plugin_manager", Context.MODE_PRIVATE);
        String zipPath = bundle.getString(KEY_ZIP_PATH);
        if (zipPath != null) {
            installed.edit().putString(KEY_ZIP_PATH, zipPath).apply();
        } else {
            zipPath = installed.getString(KEY_ZIP_PATH, null);
        }
        int requestId = bundle.getInt("requestId", -1);
        Messenger messenger = bundle.getParcelable("pluginResultMessenger");
        try {
            if (updater.getLatest() == null) {
                throw new IllegalStateException("no manager apk");
            }
            if (fromId == FROM_ID_PRELOAD || fromId == FROM_ID_LOAD_PLUGIN) {
                List<String> loaded = load(zipPath, fromId == FROM_ID_LOAD_PLUGIN
                        ? new String[]{bundle.getString("pluginPartKey")}
                        : bundle.getStringArray("preloadPartKeys"),
                        bundle.getBoolean("preloadLoadAllPluginsFromZip", false));
                reply(messenger, requestId, result(true, 0, "ok").put("loadedPluginNames", new JSONArray(loaded)));
            } else if (fromId == FROM_ID_START_ACTIVITY_FOR_RESULT) {
                String partKey = bundle.getString("pluginPartKey");
                load(zipPath, new String[]{partKey}, false);
                Intent intent = new Intent();
                intent.setClassName(context, bundle.getString("KEY_ACTIVITY_CLASSNAME"));
                Bundle extras = bundle.getBundle("KEY_EXTRAS");
                if (extras != null) {
                    intent.putExtras(extras);
                }
                intent.putExtra("requestId", requestId);
                intent.putExtra("pluginResultMessenger", messenger);
                ((Activity) context).startActivityForResult(intent, requestId);
                if (callback != null) {
                    callback.onEnterComplete();
                }
            } else {
                throw new IllegalArgumentException("unknown fromId " + fromId);
            }
        } catch (Exception e) {
            logger.error("enter " + fromId + " failed", e);
            reply(messenger, requestId, result(false, CODE_FAILED, String.valueOf(e.getMessage())));
        }
    }

    /**
     * The part keys that the zip holds: all of them, or those asked for; a key the zip lacks fails.
     */
    private List<String> load(String path, String[] partKeys, boolean all) throws Exception {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalStateException("plugin zip not found: " + path);
        }
        Set<String> inZip = new LinkedHashSet<>();
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry("config.json");
            if (entry == null) {
                throw new IllegalStateException("config.json not in " + path);
            }
            JSONArray plugins = new JSONObject(read(zip.getInputStream(entry))).getJSONArray("plugins");
            for (int i = 0; i < plugins.length(); i++) {
                inZip.add(plugins.getJSONObject(i).getString("partKey"));
            }
        }
        if (all) {
            return new ArrayList<>(inZip);
        }
        List<String> keys = partKeys != null ? Arrays.asList(partKeys) : new ArrayList<String>();
        for (String key : keys) {
            if (!inZip.contains(key)) {
                throw new IllegalStateException("plugin " + key + " not in zip");
            }
        }
        logger.info("loaded plugins " + keys);
        return new ArrayList<>(keys);
    }

    private static JSONObject result(boolean succ, int code, String msg) {
        try {
            return new JSONObject().put("succ", succ).put("code", code).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(Messenger messenger, int requestId, JSONObject result) {
        if (messenger == null) {
            return;
        }
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putInt("requestId", requestId);
        data.putString("pluginAsyncResultJson", result.toString());
        message.setData(data);
        try {
            messenger.send(message);
        } catch (Exception e) {
            logger.error("reply failed", e);
        }
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
