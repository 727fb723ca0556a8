/*
 * Tests three Utils helpers without a browser. EvidenceMustBeSaved is checked for every
 * CommandType and ResultType pair under each save mode. GetBrowserFromString is checked for how
 * browser names map to Utils.Browser. ResultToString is checked for how command results become
 * report text.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import Abstracta.GXtest.Webdriver.Results.ResultType;
import Abstracta.GXtest.Webdriver.Utils.CommandType;
import Abstracta.GXtest.Webdriver.Utils.CommandsSaveMode;

class UtilsTest {

    @Test
    void evidenceIsSavedByMode() {
        for (CommandType type : CommandType.values()) {
            for (ResultType result : ResultType.values()) {
                // Always saves for every pair and Never saves for none.
                assertTrue(Utils.EvidenceMustBeSaved(CommandsSaveMode.Always, type, result));
                assertFalse(Utils.EvidenceMustBeSaved(CommandsSaveMode.Never, type, result));
                // OnError saves only ERROR results, and OnWarning saves only WARNING results.
                assertEquals(result == ResultType.ERROR, Utils.EvidenceMustBeSaved(CommandsSaveMode.OnError, type, result));
                assertEquals(result == ResultType.WARNING, Utils.EvidenceMustBeSaved(CommandsSaveMode.OnWarning, type, result));
                // OnVerifyAndError saves every Verify command whatever its result, plus any ERROR
                // result.
                assertEquals(type == CommandType.Verify || result == ResultType.ERROR,
                        Utils.EvidenceMustBeSaved(CommandsSaveMode.OnVerifyAndError, type, result));
            }
        }
    }

    @Test
    void browserNamesMapToBrowsers() {
        // Spaces are trimmed and case is ignored, and both full names and short forms map: "
        // Google Chrome " gives Chrome and "FF" gives Firefox. "remoto" gives Remote, and "opera"
        // or null gives Unknown.
        assertEquals(Utils.Browser.Chrome, Utils.GetBrowserFromString("  Google Chrome "));
        assertEquals(Utils.Browser.Firefox, Utils.GetBrowserFromString("FF"));
        assertEquals(Utils.Browser.EdgeLegacy, Utils.GetBrowserFromString("edgelegacy"));
        assertEquals(Utils.Browser.Edge, Utils.GetBrowserFromString("Microsoft Edge"));
        assertEquals(Utils.Browser.IE, Utils.GetBrowserFromString("internet explorer"));
        assertEquals(Utils.Browser.iOS, Utils.GetBrowserFromString("iOS"));
        assertEquals(Utils.Browser.Remote, Utils.GetBrowserFromString("remoto"));
        assertEquals(Utils.Browser.Unknown, Utils.GetBrowserFromString("opera"));
        assertEquals(Utils.Browser.Unknown, Utils.GetBrowserFromString(null));
    }

    @Test
    void resultsAreWrittenAsText() {
        // null gives "", a string is wrapped in single quotes, and a number or boolean is plain
        // text.
        assertEquals("", Utils.ResultToString(null));
        assertEquals("true", Utils.ResultToString(true));
        assertEquals("'abc'", Utils.ResultToString("abc"));
        // A list becomes a JSON array of strings, with a null element written as "null" and an
        // empty list as "[]".
        assertEquals("[\"1\",\"null\"]", Utils.ResultToString(Arrays.asList(1, null)));
        assertEquals("[]", Utils.ResultToString(Arrays.asList()));
        assertEquals("3", Utils.ResultToString(3));
    }
}
