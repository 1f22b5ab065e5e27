/*
 * Turns stored log strings, each a JSON object of string fields, into newline-separated event
 * records, GZIP-compresses them and sends them through LogUploader. The single-string upload wraps
 * its input in a one-element list and hands it to the collection upload, which does the parsing
 * and reporting. The collection upload calls onUploadStart on ServerSessionManager, then reports
 * the outcome to both the session manager and the caller's listener.
 */
package cn.melbenex.sdk.aclog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.melbenex.library.util.GZIP;
import cn.melbenex.sdk.event.EventLog;
import cn.melbenex.sdk.http.UploadClient;
import cn.melbenex.sdk.net.LogUploader;
import cn.melbenex.sdk.info.ServerSessionManager;
import cn.melbenex.sdk.utils.JsonUtils;

import com.fenvevio.aclog.aclog.IAcLogReport;
import com.fenvevio.aclog.aclog.IAcLogReportListener;
import com.fenvevio.aclog.log.NGLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AcLogUploader implements IAcLogReport {

    private static final String TAG = "xdata#AcLogReport";
    private static final NGLog LOG = NGLog.createNGLog(AcLogUploader.class.getName());

    private Context context;

    public AcLogUploader(Context context) {
        this.context = context;
    }

    /**
     * The upload outcome reaches the session manager and the listener only through the callback
     * below. If compression yields no bytes, the method logs and returns without notifying either
     * of them.
     */
    private void uploadCompressed(final String data, int lines, final IAcLogReportListener listener) {
        byte [] buf = GZIP.compressToByte(data);
        if(buf == null || buf.length < 1) {
            LOG.e(TAG + "上传压缩时出错, buf size:" + (buf != null ? buf.length : 0));
            return;
        }
        LogUploader.upload(buf, new UploadClient.UploadCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "UploadResponse onSuccess");
                // The session manager is updated before the caller's listener, on both success and
                // failure.
                ServerSessionManager.getInstance().onUploadSuccess();
                if(listener != null) {
                    listener.onUploadSuccess();
                }
            }

            @Override
            public void onFailed(Object error) {
                Log.d(TAG, "UploadResponse onFailed, " + error);
                ServerSessionManager.getInstance().onUploadFailed();
                if(listener != null) {
                    // The listener takes an exception, so the callback's plain error object is
                    // wrapped in one with its text in the message.
                    listener.onUploadFailed(new RuntimeException("upload err: " + error));
                }
            }
        });
    }

    @Override
    public void upload(String data, IAcLogReportListener listener) {
        // Empty data or a null listener ends the call with only a log line: no callback fires and
        // the session manager is not told anything.
        if(TextUtils.isEmpty(data)) {
            LOG.e(TAG + "data is null!!!");
            return;
        }
        if(listener == null) {
            LOG.e(TAG + "IAcLogReportListener is null!!!");
            return;
        }

        // The collection upload catches its own exceptions, so this catch only sees failures from
        // building the list or the call itself.
        try {
            ArrayList<String> list = new ArrayList<>();
            list.add(data);
            upload(list, listener);
        } catch (Exception e) {
            LOG.w(e);
            ServerSessionManager.getInstance().onUploadFailed();
            listener.onUploadFailed(e);
        }
    }

    @Override
    public void upload(Collection<String> collection, IAcLogReportListener listener) {
        if(collection == null || collection.isEmpty()) {
            LOG.e(TAG + "collection is empty!");
            return;
        }
        if(listener == null) {
            LOG.e(TAG + "IAcLogReportListener is null!");
            return;
        }

        try {
            // Start is signalled before any parsing. Every later branch ends in a success or
            // failure report, including the case where all entries are skipped.
            ServerSessionManager.getInstance().onUploadStart();

            StringBuilder d = new StringBuilder();

            int lines = 0;

            for (String log : collection) {
                if(TextUtils.isEmpty(log)) {
                    continue;
                }

                // Each entry must be a flat JSON object with string values. An entry Gson cannot
                // read into that shape throws, and the catch below then fails the whole batch
                // rather than just that entry.
                Map<String, String> item = new Gson().fromJson(log, new TypeToken<Map<String, String>>(){}.getType());
                if(item == null || item.isEmpty()) {
                    continue;
                }
                if(LOG.isDebug()) {
                    LOG.d(log);
                }

                // The event name is taken out of the map so the remaining fields become the
                // record's attributes. For example, {"event":"click","page":"home"} becomes
                // EventLog.create("click", {page=home}).
                String eve = item.remove("event");
                if(TextUtils.isEmpty(eve)) {
                    continue;
                }

                // Only entries that reach this point count as lines; blank, empty or nameless
                // entries are skipped without being counted.
                lines++;
                EventLog event = EventLog.create(eve, item);

                d.append(JsonUtils.getGson().toJson(event));
                d.append("\n");
            }
            // Drops the newline added after the last record, so two records "A\nB\n" become
            // "A\nB".
            if(d.length() > 1) {
                d.setLength(d.length() - 1);
            }

            final String data = d.toString();

            // The result is empty only when every entry was skipped. That case is reported as a
            // success without any network call.
            if(TextUtils.isEmpty(data)) {
                listener.onUploadSuccess();
                ServerSessionManager.getInstance().onUploadSuccess();
            } else {
                if(LOG.isDebug()) {
                    LOG.d(data);
                }
                uploadCompressed(data, lines, listener);
            }
        } catch (Exception e) {
            LOG.w(e);
            ServerSessionManager.getInstance().onUploadFailed();
            listener.onUploadFailed(e);
        }
    }
}
