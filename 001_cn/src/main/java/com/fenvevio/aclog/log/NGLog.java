/*
 * Keeps a static table of per-module log levels, filled from a map or from a key=value text file,
 * and hands out one shared logger per level. createNGLog looks up a module name by exact key or,
 * failing that, by the longest key that prefixes it, and returns the matching singleton, or the
 * silent NO_LOG one when nothing matches. Each logger drops calls below its own threshold,
 * prefixes the rest with the caller's class, method and line taken from the current stack, and
 * writes them through android.util.Log under one static tag. The level is fixed when the logger is
 * obtained, so loading or clearing the config afterwards only affects later createNGLog calls.
 */
package com.fenvevio.aclog.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NGLog {

    private static final String TAG_TRACE_LOG = "TRACE";

    private static final String TAG_DEBUG_LOG = "DEBUG";

    private static final String TAG_INFO_LOG = "INFO";

    private static final String TAG_WARN_LOG = "WARN";

    private static final String TAG_ERROR_LOG = "ERROR";

    private static final String TAG_FATAL_LOG = "FATAL";

    private static final String TAG_NO_LOG = "NO_LOG";

    /**
     * Levels are single bits that rise with severity and are compared numerically in canPrint, so
     * a threshold passes its own level and every higher one; 0 passes everything and 0xFF (255) is
     * above FATAL (32), so it passes nothing.
     */
    private static final int LOG_LEVEL_ALL = 0;

    private static final int LOG_LEVEL_TRACE = 0x1 << 0;

    private static final int LOG_LEVEL_DEBUG = 0x1 << 1;

    private static final int LOG_LEVEL_INFO = 0x1 << 2;

    private static final int LOG_LEVEL_WARN = 0x1 << 3;

    private static final int LOG_LEVEL_ERROR = 0x1 << 4;

    private static final int LOG_LEVEL_FATAL = 0x1 << 5;

    private static final int LOG_LEVEL_NO = 0xFF;

    /**
     * Static and shared by every instance, so setTAG changes the Android tag of all loggers at
     * once.
     */
    private static String TAG = "NGLog";

    // 放在静态域，只会初始化一次
    private static final Map<String, String> sMapModule2LogLevel = new HashMap<>();

    /**
     * Threshold compared in canPrint; set once in the constructor.
     */
    private int mLogLevel;

    /**
     * Position in Thread.getStackTrace() of the frame reported as the caller; the frames above it
     * include getStackTrace itself, getTag and the public log method. A value past the end of the
     * stack makes getTag throw ArrayIndexOutOfBoundsException.
     */
    private int mStackTraceTagIndex = 4;

    protected NGLog(final int levelValue) {
        mLogLevel = levelValue;
        // Runs once per level, because each instance lives in a holder class below.
        Log.d(TAG, "new log level=" + LogLevel2Str(mLogLevel));
    }

    /**
     * Instances are shared per level, so this changes the caller frame for every module that got
     * the same logger.
     */
    public void setStackTraceTagIndex(int stackTraceTagIndex) {
        this.mStackTraceTagIndex = stackTraceTagIndex;
    }

    /**
     * Both 0 and TRACE map to "TRACE"; any other unlisted value yields "". Used here only for the
     * constructor's message.
     */
    private static String LogLevel2Str(int logLevel) {
        if (logLevel == LOG_LEVEL_ALL) {
            return TAG_TRACE_LOG;
        } else if (logLevel == LOG_LEVEL_TRACE) {
            return TAG_TRACE_LOG;
        } else if (logLevel == LOG_LEVEL_DEBUG) {
            return TAG_DEBUG_LOG;
        } else if (logLevel == LOG_LEVEL_INFO) {
            return TAG_INFO_LOG;
        } else if (logLevel == LOG_LEVEL_WARN) {
            return TAG_WARN_LOG;
        } else if (logLevel == LOG_LEVEL_ERROR) {
            return TAG_ERROR_LOG;
        } else if (logLevel == LOG_LEVEL_FATAL) {
            return TAG_FATAL_LOG;
        } else if (logLevel == LOG_LEVEL_NO) {
            return TAG_NO_LOG;
        } else {
            return "";
        }
    }

    /**
     * Case-sensitive exact match; anything else, including null, gives -1.
     */
    private static int Str2LogLevel(String logLevel) {
        if (TAG_TRACE_LOG.equals(logLevel)) {
            return LOG_LEVEL_TRACE;
        } else if (TAG_DEBUG_LOG.equals(logLevel)) {
            return LOG_LEVEL_DEBUG;
        } else if (TAG_INFO_LOG.equals(logLevel)) {
            return LOG_LEVEL_INFO;
        } else if (TAG_WARN_LOG.equals(logLevel)) {
            return LOG_LEVEL_WARN;
        } else if (TAG_ERROR_LOG.equals(logLevel)) {
            return LOG_LEVEL_ERROR;
        } else if (TAG_FATAL_LOG.equals(logLevel)) {
            return LOG_LEVEL_FATAL;
        } else if (TAG_NO_LOG.equals(logLevel)) {
            return LOG_LEVEL_NO;
        } else {
            return -1;
        }
    }

    /**
     * Holder classes: the JVM creates each instance when its holder is first used, once and
     * thread-safely, so unused levels never build a logger.
     */
    private static class NGLOG_NO_LOG {
        static final NGLog instance = new NGLog(LOG_LEVEL_NO);
    }

    private static class NGLOG_TRACE_LOG {
        static final NGLog instance = new NGLog(LOG_LEVEL_TRACE);
    }

    private static class NGLOG_DEBUG_LOG {
        static final NGLog instance = new NGLog(LOG_LEVEL_DEBUG);
    }

    private static class NGLOG_INFO_LOG {
        static final NGLog instance = new NGLog(LOG_LEVEL_INFO);
    }

    private static class NGLOG_WARN_LOG {
        static final NGLog instance = new NGLog(LOG_LEVEL_WARN);
    }

    private static class NGLOG_ERROR_LOG {
        static final NGLog instance = new NGLog(LOG_LEVEL_ERROR);
    }

    private static class NGLOG_FATAL_LOG {
        static final NGLog instance = new NGLog(LOG_LEVEL_FATAL);
    }

    public static NGLog createNGLog(final String module) {
        // Matching below is case-insensitive: with config "com.app=debug" and module
        // "com.app.net", the longest prefix "com.app" gives "debug", which uppercases to "DEBUG"
        // and selects the debug logger. A missing or unknown value leaves the silent logger.
        String logLevelStr = getLogLevelOnStrictMode(module);
        NGLog log = NGLOG_NO_LOG.instance;
        if (!TextUtils.isEmpty(logLevelStr)) {
            String upperCaseLevelStr = logLevelStr.toUpperCase();
            if (upperCaseLevelStr.equals(TAG_TRACE_LOG)) {
                log = NGLOG_TRACE_LOG.instance;
            } else if (upperCaseLevelStr.equals(TAG_DEBUG_LOG)) {
                log = NGLOG_DEBUG_LOG.instance;
            } else if (upperCaseLevelStr.equals(TAG_INFO_LOG)) {
                log = NGLOG_INFO_LOG.instance;
            } else if (upperCaseLevelStr.equals(TAG_WARN_LOG)) {
                log = NGLOG_WARN_LOG.instance;
            } else if (upperCaseLevelStr.equals(TAG_ERROR_LOG)) {
                log = NGLOG_ERROR_LOG.instance;
            } else if (upperCaseLevelStr.equals(TAG_FATAL_LOG)) {
                log = NGLOG_FATAL_LOG.instance;
            } else {
                log = NGLOG_NO_LOG.instance;
            }
        }
        return log;
    }

    /**
     * 设置名称
     */
    public static void setTAG(final String tag) {
        TAG = tag;
    }

    public static boolean isDebug(final String module) {
        // Compares the stored string as it is, so the result is true only for the exact values
        // "DEBUG" or "TRACE".
        String logLevelStr = getLogLevelOnStrictMode(module);
        return TAG_DEBUG_LOG.equals(logLevelStr) || TAG_TRACE_LOG.equals(logLevelStr);
    }

    /**
     * 获取日志级别
     */
    public static String getLogLevel(final String module) {
        // Null when neither an exact key nor any prefix matches. The prefix loop takes the first
        // hit in HashMap order, which is unspecified, so with overlapping prefixes this may
        // disagree with getLogLevelOnStrictMode.
        String logLevelStr = "";
        synchronized (sMapModule2LogLevel) {
            logLevelStr = sMapModule2LogLevel.get(module);
            if (TextUtils.isEmpty(logLevelStr)) {
                for (Map.Entry<String, String> entry : sMapModule2LogLevel.entrySet()) {
                    if (module.startsWith(entry.getKey())) {
                        logLevelStr = entry.getValue();
                        break;
                    }
                }
            }
        }
        return logLevelStr;
    }

    /**
     * 精准获取日志级别
     */
    private static String getLogLevelOnStrictMode(final String module) {
        // With keys "com"=WARN and "com.app"=DEBUG, module "com.app.ui" matches both and the
        // longer "com.app" wins, giving DEBUG. Returns null when nothing matches; module must not
        // be null once the map has entries, since startsWith is called on it.
        String logLevelStr = "";
        synchronized (sMapModule2LogLevel) {
            logLevelStr = sMapModule2LogLevel.get(module);
            if (TextUtils.isEmpty(logLevelStr)) {
                String longestKey = "";
                for (Map.Entry<String, String> entry : sMapModule2LogLevel.entrySet()) {
                    String key = entry.getKey();
                    if (module.startsWith(key) && key.length() > longestKey.length()) {
                        longestKey = key;
                        logLevelStr = entry.getValue();
                    }
                }
            }
        }
        return logLevelStr;
    }

    /**
     * Merges into the table without clearing it, and a repeated key overwrites the earlier value.
     * A null key or value throws from trim(). Returns true even when every entry was skipped as
     * blank.
     */
    public static boolean loadConfig(final Map<String, String> config) {
        if (config == null || config.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, String> entry : config.entrySet()) {
            String key = entry.getKey().trim();
            String value = entry.getValue().trim();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                synchronized (sMapModule2LogLevel) {
                    sMapModule2LogLevel.put(key, value);
                }
            }
        }
        return true;
    }

    /**
     * Loggers already returned by createNGLog keep their level.
     */
    public static void clear() {
        synchronized (sMapModule2LogLevel) {
            sMapModule2LogLevel.clear();
        }
    }

    /**
     * 加载配置文件
     */
    public static boolean loadConfig(final String filePath) {
        // One key=value per line, lines starting with '#' skipped. The split is at the first '=',
        // so "net = a=b" stores key "net" with value "a=b"; lines without '=' are ignored.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // 注释跳过
                if (line.startsWith("#")) {
                    continue;
                }

                int pos = line.indexOf('=');
                if (pos == -1) {
                    continue;
                }

                String key = line.substring(0, pos).trim();
                String value = line.substring(pos + 1).trim();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    synchronized (sMapModule2LogLevel) {
                        sMapModule2LogLevel.put(key, value);
                    }
                }
            }

        } catch (Exception e) {
            // Entries read before the failure stay in the table even though false is returned.
            Log.w(TAG, e);
            return false;
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
        return true;
    }

    private boolean canPrint(final int level) {
        // For a WARN logger (8), d checks 2 >= 8 and is dropped, while e checks 16 >= 8 and
        // prints.
        return level >= mLogLevel;
    }

    public void d(final String msg, Object... args) {
        if (canPrint(LOG_LEVEL_DEBUG)) {
            String log = formatMessage(msg, args);
            // Output reads "Class.method#line message", the caller prefix coming from getTag.
            Log.d(TAG, String.format("%s %s", getTag(), log));
        }
    }

    public void i(final String msg, Object... args) {
        if (canPrint(LOG_LEVEL_INFO)) {
            String log = formatMessage(msg, args);
            Log.i(TAG, String.format("%s %s", getTag(), log));
        }
    }

    public void w(final String msg, Object... args) {
        if (canPrint(LOG_LEVEL_WARN)) {
            String log = formatMessage(msg, args);
            Log.w(TAG, String.format("%s %s", getTag(), log));
        }

    }

    public void w(final Throwable tr) {
        if (canPrint(LOG_LEVEL_WARN)) {
            // Log.getStackTraceString renders the throwable with its causes.
            Log.w(TAG, String.format("%s Throwable:\n%s", getTag(), Log.getStackTraceString(tr)));
        }
    }

    public void w(Throwable tr, final String msg, Object... args) {
        if (canPrint(LOG_LEVEL_ERROR)) {
            String log = formatMessage(msg, args);
            Log.w(TAG, String.format("%s %s\nThrowable:\n%s", getTag(), log, Log.getStackTraceString(tr)));
        }
    }

    public void e(final String msg, Object... args) {
        if (canPrint(LOG_LEVEL_ERROR)) {
            String log = formatMessage(msg, args);
            Log.e(TAG, String.format("%s %s", getTag(), log));
        }
    }

    public void e(final Throwable tr) {
        if (canPrint(LOG_LEVEL_ERROR)) {
            Log.e(TAG, String.format("%s Throwable:\n%s", getTag(), Log.getStackTraceString(tr)));
        }
    }

    public void e(Throwable tr, final String msg, Object... args) {
        if (canPrint(LOG_LEVEL_ERROR)) {
            String log = formatMessage(msg, args);
            Log.e(TAG, String.format("%s %s\nThrowable:\n%s", getTag(), log, Log.getStackTraceString(tr)));
        }
    }

    public void v(final String msg, Object... args) {
        if (canPrint(LOG_LEVEL_TRACE)) {
            String log = formatMessage(msg, args);
            Log.v(TAG, String.format("%s %s", getTag(), log));
        }
    }

    public void t(final String msg, Object... args) {
        v(msg, args);
    }

    /**
     * Written at Android error priority, the highest that the plain log calls here use.
     */
    public void f(final String msg, Object... args) {
        if (canPrint(LOG_LEVEL_FATAL)) {
            String log = formatMessage(msg, args);
            Log.e(TAG, String.format("%s %s", getTag(), log));
        }
    }

    /**
     * Returns "" for a null msg. Without args the text is passed through unformatted, so a literal
     * '%' is kept. A format error is logged as a warning and the raw msg is returned.
     */
    private String formatMessage(final String msg, Object... args) {
        String newMsg = "";
        if (msg == null) {
            return newMsg;
        }
        newMsg = msg;
        if (args != null && args.length > 0) {
            try {
                newMsg = String.format(msg, args);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        return newMsg;
    }

    public boolean isDebug() {
        // True for thresholds ALL (0), TRACE (1) and DEBUG (2).
        return mLogLevel <= LOG_LEVEL_DEBUG;
    }

    private String getTag() {
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        StackTraceElement ste = stes[mStackTraceTagIndex];
        String classFullName = ste.getClassName();
        int index = classFullName.lastIndexOf('.');
        String className = classFullName.substring(index + 1);
        String methodName = ste.getMethodName();
        return className + "." + methodName + "#" + ste.getLineNumber();
    }

    public void trace(final String msg) {
        if (canPrint(LOG_LEVEL_DEBUG)) {
            StringBuilder sb = new StringBuilder();
            // Reads this thread's stack from getAllStackTraces and skips the first four frames;
            // the class of frame 4 heads the message. It is gated by the DEBUG threshold but
            // written at verbose priority.
            StackTraceElement[] stes = Thread.getAllStackTraces().get(Thread.currentThread());
            if (stes != null) {
                String className = stes[4].getClassName();
                sb.append("#StackTrace of : ").append(msg).append('\n');
                int i = 0;
                for (StackTraceElement ste : stes) {
                    if (i >= 4) {
                        sb.append("at ").append(ste.toString()).append('\n');
                    }
                    i++;
                }
                Log.v(TAG, String.format("%s %s", className, sb.toString()));
            }
        }
    }

    /**
     * Not filtered by level; returns "" when the map has no entry for the current thread.
     */
    public String dumpCurrentTrace() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stes = Thread.getAllStackTraces().get(Thread.currentThread());
        if (stes != null) {
            int i = 0;
            for (StackTraceElement ste : stes) {
                if (i >= 4) {
                    sb.append("at ").append(ste.toString()).append('\n');
                }
                i++;
            }
            return sb.toString();
        } else {
            return "";
        }
    }
}
