/*
 * Tests NGLog's per-module level config, loaded from a map or from a properties-style file. A
 * module name takes the level of its longest configured prefix. NGLog keeps this config
 * statically, so tearDown clears it after each test.
 */
package com.fenvevio.aclog.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NGLogTest {

    @After
    public void tearDown() {
        NGLog.clear();
    }

    @Test
    public void longestPrefixWinsFromMap() {
        Map<String, String> config = new HashMap<>();
        config.put("net", "ERROR");
        config.put("net.http", "debug");
        config.put(" ", "INFO");
        assertTrue(NGLog.loadConfig(config));

        // "net.http.client" takes "debug" from the longer "net.http" key. "net.socket" matches
        // only "net" and gets ERROR, and createNGLog gives back the same object for it as for
        // "net".
        assertTrue(NGLog.createNGLog("net.http.client").isDebug());
        assertFalse(NGLog.createNGLog("net.socket").isDebug());
        assertSame(NGLog.createNGLog("net.socket"), NGLog.createNGLog("net"));
        // isDebug(module) matches the level text exactly, so lower-case "debug" does not count.
        assertFalse(NGLog.isDebug("net.http.client"));
        assertEquals("ERROR", NGLog.getLogLevel("net"));
        // An empty map loads nothing, and loadConfig reports false.
        assertFalse(NGLog.loadConfig(new HashMap<String, String>()));
    }

    @Test
    public void loadsFileSkippingCommentsAndLinesWithoutEquals() throws Exception {
        File file = File.createTempFile("nglog", ".properties");
        try (FileWriter writer = new FileWriter(file)) {
            // The file holds a "#" line (skipped), a line whose key and value are padded with
            // spaces (trimmed), a line with no "=" (skipped) and a line split at its first "=",
            // which gives the value "WARN=x".
            writer.write("# comment=DEBUG\ncn.melbenex = DEBUG\nno equals here\ncn.melbenex.sdk=WARN=x\n");
        }
        assertTrue(NGLog.loadConfig(file.getAbsolutePath()));

        assertTrue(NGLog.isDebug("cn.melbenex.library.Task"));
        assertEquals("WARN=x", NGLog.getLogLevel("cn.melbenex.sdk"));
        assertFalse(NGLog.isDebug("# comment"));
        // A missing file makes loadConfig return false.
        assertFalse(NGLog.loadConfig(new File(file.getParent(), "missing.properties").getAbsolutePath()));
    }
}
