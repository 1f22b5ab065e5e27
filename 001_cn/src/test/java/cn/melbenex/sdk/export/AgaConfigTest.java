/*
 * Tests AgaConfig's event filters. The black list takes a type with a data array: "event_prefix"
 * matches names by prefix, "event_arr" matches exact names, and any other type matches nothing.
 * The white list accepts built-in prefixes plus extras given to the builder.
 */
package cn.melbenex.sdk.export;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgaConfigTest {

    @Test
    public void blackListMatchesByPrefixOrExactNameAndEachCallReplacesIt() throws Exception {
        AgaConfig.Builder builder = new AgaConfig.Builder();
        AgaConfig config = builder
                .setBlackEventObj(new JSONObject("{\"type\":\"event_prefix\",\"data\":[\"game.debug\"]}"))
                .build();
        assertTrue(config.isEventInBlackList("game.debug.fps"));
        assertFalse(config.isEventInBlackList("game.level"));
        // An empty name never matches, even in prefix mode.
        assertFalse(config.isEventInBlackList(""));

        // This builder call comes after build(), yet the built config sees it: the list is shared
        // with the builder. Each call replaces the previous list, so game.debug.fps no longer
        // matches.
        builder.setBlackEventObj(new JSONObject("{\"type\":\"event_arr\",\"data\":[\"game.level\"]}"));
        assertTrue(config.isEventInBlackList("game.level"));
        assertFalse(config.isEventInBlackList("game.level.up"));
        assertFalse(config.isEventInBlackList("game.debug.fps"));

        // An unknown type leaves nothing in the list.
        builder.setBlackEventObj(new JSONObject("{\"type\":\"other\",\"data\":[\"game.level\"]}"));
        assertFalse(config.isEventInBlackList("game.level"));
    }

    @Test
    public void whiteListTakesBuiltInAndExtraPrefixes() {
        AgaConfig config = new AgaConfig.Builder().setWhiteEventPrefixArr(new String[]{"shop."}).build();
        // The "sdk." and "client." prefixes pass without being listed, "shop." passes as an extra,
        // and null is refused.
        assertTrue(config.isEventPrefixValid("sdk.heartbeat"));
        assertTrue(config.isEventPrefixValid("client.click"));
        assertTrue(config.isEventPrefixValid("shop.buy"));
        assertFalse(config.isEventPrefixValid("other.buy"));
        assertFalse(config.isEventPrefixValid(null));
        // A default AgaConfig has no extra prefixes, so "shop.buy" fails there.
        assertFalse(new AgaConfig().isEventPrefixValid("shop.buy"));
    }
}
