/*
 * Stand-in for the Tencent Shadow plug-in framework (not served by any registry).
 */
package com.tencent.shadow.core.common;

public interface Logger {
    void info(String msg);

    void error(String msg, Throwable t);
}
