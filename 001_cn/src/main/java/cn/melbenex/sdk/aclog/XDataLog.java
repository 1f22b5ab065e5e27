/*
 * Static entry point over one shared AcLog that wires a database store, a cache built on it,
 * AcLogUploader as the reporter and LogAppender. init must run first: the other methods check
 * sAcLog and do nothing, or return null or -1, when it is unset. The exception is newLogItem,
 * which throws. startStat registers one AbstractStat whose callbacks flush pending logs into the
 * database and run synchronous uploads at fixed intervals. stopStat closes the database and clears
 * sAcLog, so init has to be called again before logging resumes.
 */
package cn.melbenex.sdk.aclog;

import android.content.Context;

import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;
import cn.melbenex.sdk.info.ServerSessionManager;

import com.fenvevio.aclog.aclog.AbstractStat;
import com.fenvevio.aclog.aclog.AcLog;
import com.fenvevio.aclog.aclog.DefaultAcLogCache;
import com.fenvevio.aclog.aclog.DefaultAcLogDao;
import com.fenvevio.aclog.aclog.IAcLogAppender;
import com.fenvevio.aclog.aclog.IAcLogCache;
import com.fenvevio.aclog.aclog.IAcLogPersist;
import com.fenvevio.aclog.aclog.IAcLogReport;
import com.fenvevio.aclog.aclog.StatService;
import com.fenvevio.aclog.log.NGLog;

import java.util.concurrent.ExecutorService;

/**
 * 数据统计
 *
 */
public class XDataLog {

    private static final String TAG = "xdata#XDataLog";

    private static NGLog LOG = NGLog.createNGLog(XDataLog.class.getName());

    private static AcLog sAcLog = null;
    private static AbstractStat sStat = null;


    /**
     * init data base
     */
    public synchronized static void init(final Context context) {
        // The method is synchronized and checks for null, so only the first call builds the
        // instance and later calls do nothing until stopStat clears it.
        if(sAcLog == null) {
            final IAcLogPersist persist = new DefaultAcLogDao(context, "agalog_stat.db", "");
            final IAcLogReport report = new AcLogUploader(context);
            // The row count is read on the calling thread before expiry cleanup runs, so it serves
            // as the baseline for the removed-row figure below.
            final int count = persist.getCount();
            sAcLog = new AcLog(new DefaultAcLogCache(persist), persist, report, new LogAppender(context));

            ExecutorService executor = NGThreadPoolFactory.getGlobalThreadPool();

            // Asynchronous uploads run on the same global pool as the expiry task.
            sAcLog.setUploadAsyncExecutor(executor);

            // 删除过期日志，并记录删除条数和原有总条数
            // The task keeps its own reference, so a stopStat before it runs cannot null it.
            final AcLog acLog = sAcLog;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    acLog.triggerRemoveExpires();

                    // Rows removed is the baseline minus what is left. For example, 500 before and
                    // 480 after gives 20. If the table grew in between, the difference is negative
                    // and is reported as 0.
                    int c = count - persist.getCount();
                    if(c <= 0) c = 0;

                    ServerSessionManager.getInstance().onExpiredRemoved(c);
                    // The persisted count handed to the session manager is the total before
                    // expired rows were removed.
                    ServerSessionManager.getInstance().setPersistedCount(count);
                }
            });
        }
    }

    /**
     * 数据库是否已初始化
     */
    public static boolean isInitialized() {
        return sAcLog != null;
    }

    public static void startStat(Context context) {
        StatService.startStat(context);

        // The stat is registered only once per process. stopStat does not clear sStat, so a later
        // startStat restarts StatService but does not register a second stat.
        if(sStat == null) {
            sStat = new AbstractStat() {

                @Override
                public void send(int count) {
                    // Each send from StatService runs a synchronous upload capped at the given
                    // count, on whatever thread StatService calls it from.
                    XDataLog.upload(count);
                }

                @Override
                public int logFlushInterval() {
                    // Pending logs are flushed into the database every 5 seconds; low-priority
                    // sends run every 120 seconds.
                    return 5 * ONE_SECOND;
                }

                @Override
                public int lowPrioritySendInterval() {
                    return 120 * ONE_SECOND;
                }

                @Override
                public int highPrioritySendInterval() {
                    // The field is read on each call rather than captured, so a value stored later
                    // by setHighPrioritySendInterval is returned the next time StatService asks.
                    return sHighPrioritySendInterval;
                }

                @Override
                public void flush() {
                    XDataLog.persist();
                }
            };
            StatService.registerStat(sStat);
        }
    }

    /**
     * Closing the database and dropping sAcLog turns every other method into a no-op, and makes
     * newLogItem throw, until init runs again.
     */
    public static void stopStat() {
        StatService.stopStat();
        if(sAcLog != null) {
            sAcLog.getAcLogPersist().close();
            sAcLog = null;
        }
    }

    /**
     * 创建一个item
     */
    public static LogItem newLogItem(String event) {
        // AssertionError is an Error, not an Exception, so callers that catch Exception will not
        // stop it.
        if(sAcLog == null) {
            LOG.w(TAG, "newAcLogItem fail, sAcLog is null.");
            throw new AssertionError("newAcLogItem fail, sAcLog is null.");
        }
        return LogItem.create(sAcLog, event);
    }

    /**
     * 触发入库
     */
    public static void persist() {
        if(sAcLog != null) {
            sAcLog.triggerPersist();
        }
    }

    /**
     * 触发异步上报
     * @param uploadCount 此次上报最多上传的条数
     */
    public static void uploadAsync(int uploadCount) {
        if(sAcLog != null) {
            sAcLog.uploadAsync(uploadCount);
        }
    }

    /**
     * 触发同步上报
     * @param uploadCount 此次上报最多上传的条数
     */
    public static void upload(int uploadCount) {
        if(sAcLog != null) {
            sAcLog.upload(uploadCount);
        }
    }

    /**
     * 设置agaccount
     * 多次调用会覆盖
     */
    public static void setGroupId(long agaAccount) {
        if(sAcLog != null) {
            sAcLog.setAcGroupId(agaAccount);
        }
    }

    /**
     * 获取groupId
     */
    public static long getGroupId() {
        if(sAcLog != null) {
            return sAcLog.getAcGroupId();
        }
        // -1 stands for "not initialized" here, not a stored group id.
        return -1;
    }

    public static IAcLogCache getCache() {
        if(sAcLog != null) {
            return sAcLog.getAcLogCache();
        }
        return null;
    }

    public static IAcLogPersist getPersist() {
        if(sAcLog != null) {
            return sAcLog.getAcLogPersist();
        }
        return null;
    }

    public static IAcLogReport getReport() {
        if(sAcLog != null) {
            return sAcLog.getAcLogReport();
        }
        return null;
    }

    public static IAcLogAppender getAppender() {
        if(sAcLog != null) {
            return sAcLog.getAcLogAppender();
        }
        return null;
    }

    /**
     * 设置日志过期时间(毫秒)
     */
    public static void setExpiredMillis(long millis) {
        if(sAcLog != null) {
            sAcLog.setLogExpiredTimeMillis(millis);
        }
    }

    /**
     * 设置数据库最多可以保存多少条日志
     */
    public static void setPersistLimit(int limitCount) {
        if(sAcLog != null) {
            sAcLog.setPersistLogLimitCount(limitCount);
        }
    }

    /**
     * 设置一次上传最多上传多少条数据
     */
    public static void setUploadLimit(int limitCount) {
        if(sAcLog != null) {
            sAcLog.setUploadLogOnceLimitCount(limitCount);
        }
    }

    /**
     * Defaults to 5 seconds. The setter below stores a new value only while sAcLog is set;
     * otherwise the call is ignored.
     */
    private static int sHighPrioritySendInterval = 5 * 1000;

    public static void setHighPrioritySendInterval(int highPrioritySendInterval) {
        if(sAcLog != null) {
            sHighPrioritySendInterval = highPrioritySendInterval;
        }
    }

    /**
     * ONE_WEEK is 604,800,000 ms, which still fits in an int.
     */
    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = 60 * ONE_SECOND;
    public static final int ONE_HOUR = 60 * ONE_MINUTE;
    public static final int ONE_DAY = 24 * ONE_HOUR;
    public static final int ONE_WEEK = 7 * ONE_DAY;
}
