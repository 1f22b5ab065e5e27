/*
 * Robolectric tests of FilePath normalizing and of the OaidHelper fallback. The first test shows
 * that repeated slashes collapse and trailing ones go, that getParent and parentCopy drop the last
 * segment, and that appendRaw and appendPath change the path they are called on, since the later
 * assert still sees d/e. It also shows that equals accepts a plain string.
 */
package cn.melbenex.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melbenex.sdk.oaid.OaidHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilePathTest {

    @Test
    public void separatorsCollapseAndParentsDropTheLastSegment() {
        FilePath path = new FilePath("a//b///c/");
        assertEquals("a/b/c", path.toString());
        assertEquals("a/b", path.getParent());
        assertEquals("a/b", path.parentCopy().toString());
        // A path made only of slashes becomes the root "/".
        assertEquals("/", new FilePath("///").toString());
        // A single segment under the root has parent "", not "/".
        assertEquals("", new FilePath("/a").getParent());
        assertEquals("a/b/c/d/e", path.appendRaw("d//e/").toString());
        assertEquals("a/b/c/d/e/x/y", path.appendPath("x/y").toString());
        assertTrue(path.equals("a/b/c/d/e/x/y"));
    }

    @Test
    public void oaidFallsBackToDefaultWithoutALibrary() {
        // In this test environment the helper returns the default "-1".
        assertEquals("-1", OaidHelper.getOaid(RuntimeEnvironment.getApplication()));
    }
}
