/*
 * Polls a LogCollector until at least atLeast lines carry the given "event" value or the timeout
 * passes. Each pass scans every line received so far again.
 */
package cn.melbenex.sdk.core;

import com.torbenix.stubs.LogCollector;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the events of one name that the collector received. */
public class CollectedEvents {
    public static List<JSONObject> events(LogCollector collector, String name, int atLeast, long timeoutMs)
            throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        List<JSONObject> found = new ArrayList<>();
        do {
            // Cleared on each pass because all lines are scanned again; otherwise earlier matches
            // would be counted twice.
            found.clear();
            for (String line : collector.awaitLines(collector.received().size() + 1, 50)) {
                // Each line must be JSON with an "event" string, or the call throws.
                JSONObject json = new JSONObject(line);
                if (name.equals(json.getString("event"))) {
                    found.add(json);
                }
            }
        } while (found.size() < atLeast && System.currentTimeMillis() < end);
        return found;
    }
}
