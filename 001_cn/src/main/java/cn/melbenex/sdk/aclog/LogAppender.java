/*
 * Turns an item's field map into the text line the log store keeps, using the shared Gson, so the
 * keys come out in the map's iteration order.
 */
package cn.melbenex.sdk.aclog;

import android.content.Context;

import cn.melbenex.sdk.utils.JsonUtils;

import com.fenvevio.aclog.aclog.IAcLogAppender;

import java.util.Map;

/**
 * A stored line is one JSON object of the item's string fields.
 */
public class LogAppender implements IAcLogAppender {
    private final Context context;

    public LogAppender(Context context) {
        this.context = context;
    }

    @Override
    public String append(Map<String, String> fields) {
        return JsonUtils.getGson().toJson(fields);
    }
}
