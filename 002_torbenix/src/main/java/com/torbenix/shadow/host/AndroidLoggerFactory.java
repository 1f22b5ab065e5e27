/*
 * Each getLogger call builds a fresh Logger whose only state is the requested name, and only the
 * info and error levels are mapped.
 */
package com.torbenix.shadow.host;

import android.util.Log;

import com.tencent.shadow.core.common.ILoggerFactory;
import com.tencent.shadow.core.common.Logger;

/**
 * Shadow's logs go to android.util.Log, tagged with the logger's name.
 */
public class AndroidLoggerFactory implements ILoggerFactory {
    @Override
    public Logger getLogger(final String name) {
        // Nothing is cached: two calls with one name give two loggers that log alike.
        return new Logger() {
            @Override
            public void info(String msg) {
                Log.i(name, msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                Log.e(name, msg, t);
            }
        };
    }
}
