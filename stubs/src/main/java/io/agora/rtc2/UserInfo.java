/*
 * Stand-in for the Agora RTC engine (a native voice engine and service, not available here).
 */
package io.agora.rtc2;

public class UserInfo {
    public int uid;
    public String userAccount;
}
