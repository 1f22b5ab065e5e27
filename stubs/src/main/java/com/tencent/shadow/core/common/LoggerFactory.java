/*
 * Stand-in for the Tencent Shadow plug-in framework (not served by any registry).
 */
package com.tencent.shadow.core.common;

/** The framework logs through the factory that the host sets; nothing is logged before that. */
public class LoggerFactory {
    private static volatile ILoggerFactory sFactory;

    public static void setILoggerFactory(ILoggerFactory factory) {
        sFactory = factory;
    }

    public static Logger getLogger(Class<?> clazz) {
        ILoggerFactory factory = sFactory;
        if (factory != null) {
            return factory.getLogger(clazz.getName());
        }
        return new Logger() {
            @Override
            public void info(String msg) {
            }

            @Override
            public void error(String msg, Throwable t) {
            }
        };
    }
}
