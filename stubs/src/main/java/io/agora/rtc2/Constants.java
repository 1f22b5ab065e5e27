/*
 * Stand-in for the Agora RTC engine (a native voice engine and service, not available here).
 */
package io.agora.rtc2;

public class Constants {
    public enum LogLevel {
        LOG_LEVEL_NONE(0x0000),
        LOG_LEVEL_INFO(0x0001),
        LOG_LEVEL_WARN(0x0002),
        LOG_LEVEL_ERROR(0x0004),
        LOG_LEVEL_FATAL(0x0008);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public static int getValue(LogLevel level) {
            return level.value;
        }
    }
}
