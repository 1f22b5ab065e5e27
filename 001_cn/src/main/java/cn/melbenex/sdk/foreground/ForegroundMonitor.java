/*
 * Tracks whether this process is in the foreground, in the background or stopped, and tells one
 * listener about each change. startMonitoring seeds the state from the process importance,
 * registers a home-key receiver and a screen receiver, and starts a poll through TaskExecutor. The
 * poll, the receivers and stopMonitoring share the state and previousState fields. The poll
 * reaches updateState through postState on the ThreadUtils executor, while both receivers call
 * updateState directly. stopMonitoring undoes the setup and resets both states to -1, so a later
 * startMonitoring starts fresh.
 */
package cn.melbenex.sdk.foreground;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.sdk.core.oaid.CollectionUtils;
import cn.melbenex.sdk.core.oaid.ThreadUtils;
import cn.melbenex.sdk.utils.AppContextHolder;

import com.fenvevio.aclog.log.NGLog;

import java.util.List;

public class ForegroundMonitor {

    /**
     * 在前台 可交互
     */
    public static final int STATE_FOREGROUND = 0;
    /**
     * 在后台 不可交互，但已启动
     */
    public static final int STATE_BACKGROUND = 1;
    /**
     * 已停止
     */
    public static final int STATE_STOPPED = 2;

    /**
     * 轮询延迟
     */
    private static final long DELAY_MILLIS = 1 * 1000;

    private static final NGLog LOG = NGLog.createNGLog(ForegroundMonitor.class.getName());
    private static final String TAG = "ForeBackgroundState";
    /**
     * Read once when the class loads; isAppForeground finds this process in the running-process
     * list by comparing against it.
     */
    private static final int MY_PID = Process.myPid();
    private ScreenReceiver screenReceiver;
    private HomeKeyReceiver homeKeyReceiver;
    private Runnable pollTask;
    /**
     * -1 means not started or stopped; startMonitoring seeds state only while it is still -1, so a
     * repeated call keeps the current value.
     */
    private int state = -1;
    /**
     * Holds the value state had before its latest change; it stays -1 until the first real change.
     */
    private int previousState = -1;
    //监听器
    private ForegroundListener listener = null;

    private ForegroundMonitor() {
    }

    /**
     * The nested holder class is initialised on the first getInstance call, so the single instance
     * is created then and exactly once.
     */
    private static class SingletonHolder {
        private static ForegroundMonitor instance = new ForegroundMonitor();
    }


    public static ForegroundMonitor getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 获取最上层的App
     */
    public static ComponentName getTopActivity() {
        // Asks for only the newest running task; the result is null when the list is empty, its
        // first entry is null, or the call throws, which is logged as a warning.
        ComponentName cn = null;
        try {
            List<ActivityManager.RunningTaskInfo> infos = AppContextHolder.getActivityManager().getRunningTasks(1);
            if (CollectionUtils.isEmpty(infos)) {
                return cn;
            }
            ActivityManager.RunningTaskInfo info = infos.get(0);
            if (info != null) {
                cn = info.topActivity;
            }
        } catch (Throwable e) {
            LOG.w(e);
        }
        return cn;
    }

    public static boolean isAppForeground() {
        // Returns false when CollectionUtils reports the list empty or this pid is not in it. It
        // returns true only for the two importance values checked below.
        List<ActivityManager.RunningAppProcessInfo> processes = AppContextHolder.getActivityManager().getRunningAppProcesses();
        if (CollectionUtils.isEmpty(processes)) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == MY_PID) {
                // foreground (100) or top-sleeping (150) importance
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 开始监控
     */
    public void startMonitoring() {
        // The first seed is FOREGROUND or STOPPED, never BACKGROUND; starting from STOPPED, the
        // poll cannot report BACKGROUND until the app has been in the foreground once.
        if (state == -1) {
            state = isAppForeground() ? STATE_FOREGROUND : STATE_STOPPED;
        }
        // The null checks keep repeated calls from registering a receiver twice or starting a
        // second poll chain.
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyReceiver();
            AppContextHolder.registerReceiver(homeKeyReceiver, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            AppContextHolder.registerReceiver(screenReceiver, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT);
        }
        if (pollTask == null) {
            pollTask = new Runnable() {
                @Override
                public void run() {
                    // Posting FOREGROUND on every tick is harmless because updateState ignores an
                    // unchanged value. The else branch only demotes from FOREGROUND, so a STOPPED
                    // set by screen-off or the home key is not turned into BACKGROUND.
                    if (isAppForeground()) {
                        postState(STATE_FOREGROUND);
                    } else {
                        // 如果上次是前台, 则转换状态
                        if (state == STATE_FOREGROUND) {
                            postState(STATE_BACKGROUND);
                        }
                    }
                    // Rescheduling itself makes a chain that runs once per DELAY_MILLIS, that is
                    // every 1000 ms.
                    TaskExecutor.scheduleTask(DELAY_MILLIS, this);
                }
            };
            // The first run also waits DELAY_MILLIS, so until then state holds only the seed
            // value.
            TaskExecutor.scheduleTask(DELAY_MILLIS, pollTask);
        }
    }

    /**
     * 停止监测
     */
    public void stopMonitoring() {
        // Teardown is handed to ThreadUtils rather than run inline, so getState can still return
        // the old value right after this call returns.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (homeKeyReceiver != null) {
                    AppContextHolder.getContext().unregisterReceiver(homeKeyReceiver);
                    homeKeyReceiver = null;
                }
                if (screenReceiver != null) {
                    AppContextHolder.getContext().unregisterReceiver(screenReceiver);
                    screenReceiver = null;
                }
                TaskExecutor.shutdown();
                // Clearing pollTask lets the next startMonitoring build and schedule a new poll
                // chain.
                pollTask = null;
                // Back to -1, the next startMonitoring seeds the state again, and ScreenReceiver
                // skips its restore step.
                previousState = state = -1;
                // The listener is dropped, so it must be set again after a restart.
                if (listener != null) {
                    listener = null;
                }
            }
        });
    }

    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public int getPreviousState() {
        return previousState;
    }

    /**
     * The parameter shadows the field, so the runnable captures the new value rather than the
     * current one.
     */
    private void postState(final int state) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                updateState(state);
            }
        });
    }

    /**
     * Does nothing when the value is unchanged, so the listener sees only transitions. For
     * example, going from FOREGROUND to screen-off sets previousState to 0 and state to 2, and the
     * listener receives 2.
     */
    private void updateState(int stateArg) {
        if (state != stateArg) {
            previousState = state;
            state = stateArg;
            //回调

            final ForegroundListener listener = ForegroundMonitor.this.listener;
            // The field is read once into a local, so the check and the call use the same
            // reference.
            if (listener != null) {
                listener.setForegroundState(stateArg);
            }
        }
    }

    /**
     * 专门接收屏幕关屏、解屏服务
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Example: FOREGROUND, then screen-off, gives previous 0 and state 2; unlock then
            // restores 0 and leaves previous at 2.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 直接进入停止状态
                updateState(STATE_STOPPED);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 回到之前保存的状态
                // Before the first real transition none is saved (-1), and the state stays.
                if (getPreviousState() != -1) {
                    updateState(getPreviousState());
                }
            }
        }
    }

    /**
     * 专门接收homekey事件
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        final static String REASON_KEY = "reason";
        final static String HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra(REASON_KEY);
                // Only the "homekey" reason counts; other reasons for closing system dialogs are
                // ignored.
                if (reason != null && HOME_KEY.equals(reason)) {
                    int currentState = state;
                    // Only a started, active state drops to STOPPED; STOPPED or -1 is left as it
                    // is.
                    if (currentState == STATE_FOREGROUND || currentState == STATE_BACKGROUND) {
                        updateState(STATE_STOPPED);
                    }
                }
            }
        }
    }
}
