package cn.melbenex.sdk.aclog;

import com.fenvevio.aclog.aclog.AcLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log line being built: its string fields, and whether it is of high priority.
 */
public class LogItem {
    /**
     * Builder for one log line: add calls collect string fields, addLt flags it, and commit or
     * upload hands the fields to the AcLog given at creation.
     */
    private final AcLog acLog;
    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private boolean highPriority = false;

    private LogItem(AcLog acLog, String name) {
        this.acLog = acLog;
        this.name = name;
    }

    public static LogItem create(AcLog acLog, String name) {
        return new LogItem(acLog, name);
    }

    public LogItem add(String key, String value) {
        // A repeated key replaces the earlier value but keeps its first position, as LinkedHashMap
        // does.
        fields.put(key, value);
        return this;
    }

    public LogItem add(Map<String, String> values) {
        if (values != null) {
            // A null map adds nothing; its entries override fields of the same name that were
            // added earlier.
            fields.putAll(values);
        }
        return this;
    }

    /** Marks the item as high priority. */
    public LogItem addLt() {
        highPriority = true;
        return this;
    }

    /** Into the store; sent with the next send. */
    public void commit() {
        acLog.commit(fields, highPriority);
    }

    /** Sent at once; kept in the store when that fails. */
    public void upload() {
        acLog.uploadNow(fields);
    }
}
