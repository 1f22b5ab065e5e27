/*
 * Tells whether a name is one of the reserved keys; the match is exact and case-sensitive, so
 * "Time" is not reserved.
 */
package cn.melbenex.sdk.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The log keys that the SDK fills itself; no event may be named after one.
 */
public class SecurityKeyFilter {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "time", "uuid", "accountId", "openId", "personId", "chUserType", "chuid", "ucid",
            "runid", "event", "net", "ip", "latitude", "longitude"));

    public static boolean isKeyword(String event) {
        // A null event gives false, since the set holds no null.
        return KEYWORDS.contains(event);
    }
}
