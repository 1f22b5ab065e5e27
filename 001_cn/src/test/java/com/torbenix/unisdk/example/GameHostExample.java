/*
 * Writes what happens to standard output instead of asserting, with both vendors sharing the one
 * SDKProxy singleton. JF reports go to the local collector whose url is handed over as api_server.
 * awaitLines(3, 10000) waits up to ten seconds for three received lines before the count is
 * printed. The AGORA part needs CAST_INIT_ENGINE before the join, as for any engine call.
 */
package com.torbenix.unisdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.torbenix.stubs.LogCollector;
import com.torbenix.unisdk.SDKProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays a game host under Robolectric. It starts the log collector, inits
 * the JF vendor through SDKProxy, starts it, updates the player and commits two events; the
 * collector prints each line it receives. Then it inits the AGORA voice vendor on the engine
 * stand-in, joins a channel and prints the events its delegate hears. Only the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    @Test
    public void run() throws Exception {
        LogCollector collector = new LogCollector();
        System.out.println("log collector at " + collector.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKProxy proxy = SDKProxy.getInstance();

        // JF is inited with no config and no delegate; its server arrives with the CAST_INIT_JF
        // cast that follows.
        proxy.init(activity, "JF", null, () -> System.out.println("JF init success"), null);
        proxy.jsonCast("JF", "CAST_INIT_JF", "{\"api_server\":\"" + collector.url() + "\"}", null);
        proxy.jsonCast("JF", "CAST_UPDATE_DATA",
                "{\"player_id\":\"player-42\",\"player_name\":\"Ada\",\"player_level\":7,\"uid\":\"account-42\"}", null);
        proxy.jsonCast("JF", "CAST_COMMIT_EVENT",
                "{\"event_name\":\"game.level.up\",\"params\":{\"level\":7},\"opts\":{\"is_upload_now\":true}}", null);
        proxy.jsonCast("JF", "CAST_COMMIT_EVENT",
                "{\"event_name\":\"game.shop.buy\",\"params\":{\"item\":\"sword\"},\"opts\":{\"is_upload_now\":true}}", null);

        System.out.println("collector received " + collector.awaitLines(3, 10000).size() + " lines");

        // The AGORA delegate prints each event together with the vendor key it came from.
        proxy.init(activity, "AGORA", new JSONObject("{\"appId\":\"demo-app\",\"logLevel\":\"info\"}"),
                () -> System.out.println("AGORA init success"),
                (vendor, event, json, data) -> System.out.println("[" + vendor + "] " + event + " " + json));
        proxy.jsonCast("AGORA", "CAST_INIT_ENGINE", "{}", null);
        proxy.jsonCast("AGORA", "CAST_JOIN_CHANNEL", "{\"voice_channel\":\"demo-room\",\"uid\":\"player-42\"}", null);
        // Running the main looper lets the join's posted work and its delegate lines happen before
        // onDestroy.
        shadowOf(Looper.getMainLooper()).idle();
        proxy.onDestroy(activity);
        collector.stop();
    }
}
