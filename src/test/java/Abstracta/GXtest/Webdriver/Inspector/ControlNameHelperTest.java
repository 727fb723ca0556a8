/*
 * Tests ControlNameHelper without a browser. findBestResult picks one InspectorResult among
 * several candidates for a filter, and parseResults and parseMessages turn the lists returned by
 * Selenium script calls into results and strings. The result helper fills only the id, component
 * and rows fields, and every filter searches "Name" with row -1.
 */
package Abstracta.GXtest.Webdriver.Inspector;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ControlNameHelperTest {

    /**
     * Rows of -1 and an empty component mark a candidate that is outside any grid and any web
     * component.
     */
    private static InspectorResult result(String id, String component, int rows) {
        InspectorResult r = new InspectorResult();
        r.Id = id;
        r.WebComponent = component;
        r.Rows = rows;
        return r;
    }

    private static ControlNameFilterObject filter(String component, boolean isTable) {
        return new ControlNameFilterObject("Name", -1, component, isTable);
    }

    @Test
    void findBestResultRanksCandidates() {
        // An empty list gives null. A single candidate is returned even when its id is empty.
        assertNull(ControlNameHelper.findBestResult(new ArrayList<>(), filter(null, false)));
        InspectorResult only = result("", "", -1);
        assertSame(only, ControlNameHelper.findBestResult(List.of(only), filter(null, false)));

        InspectorResult named = result("vNAME", "", -1);
        // A candidate with an id is preferred over one with an empty id.
        assertSame(named, ControlNameHelper.findBestResult(List.of(result("", "", -1), named), filter(null, false)));

        InspectorResult inComponent = result("W0010vNAME", "W0010", -1);
        // The filter's "w0010" matches the component "W0010" despite the case difference. That
        // candidate wins over a top-level vNAME and over one in W0020.
        assertSame(inComponent, ControlNameHelper.findBestResult(
                List.of(result("vNAME", "", -1), inComponent, result("W0020vNAME", "W0020", -1)), filter("w0010", false)));

        InspectorResult table = result("Grid1ContainerTbl", "", 3);
        // With isTable set, the test expects Grid1ContainerTbl with 3 rows to win over Grid1 with
        // -1 rows and Grid1b with 2 rows.
        assertSame(table, ControlNameHelper.findBestResult(
                List.of(result("Grid1", "", -1), table, result("Grid1b", "", 2)), filter(null, true)));

        InspectorResult container = result("NameContainer", "", -1);
        // The test expects NameContainer to be chosen over objectName and Name_dp_trigger, even
        // though it comes first in the list.
        assertSame(container, ControlNameHelper.findBestResult(
                List.of(container, result("objectName", "", -1), result("Name_dp_trigger", "", -1)), filter(null, false)));

        InspectorResult later = result("vNAME2", "", -1);
        // Here the test expects vNAME2 to win over vNAME, NameContainer and objectX.
        assertSame(later, ControlNameHelper.findBestResult(
                List.of(result("vNAME", "", -1), container, later, result("objectX", "", -1)), filter(null, false)));
    }

    @Test
    void parseResultsAndMessagesReadSeleniumLists() {
        Map<String, Object> full = new HashMap<>();
        full.put("id", "Grid1ContainerTbl");
        full.put("inMasterPage", true);
        full.put("cmpctrl_gxid", "W0010");
        full.put("value", "v");
        full.put("text", "t");
        // Selenium returns script numbers as Long, so rows is given as 3L and expected back as the
        // int 3.
        full.put("rows", 3L);
        Map<String, Object> bare = new HashMap<>();
        bare.put("id", "vNAME");
        bare.put("inMasterPage", false);

        // The null entry is skipped, so three inputs give two results, in input order.
        List<InspectorResult> results = ControlNameHelper.parseResults(Arrays.asList(full, null, bare));
        assertEquals(2, results.size());
        InspectorResult first = results.get(0);
        assertEquals("Grid1ContainerTbl", first.Id);
        assertTrue(first.InMasterPage);
        assertEquals("W0010", first.WebComponent);
        assertEquals("v", first.Value);
        assertEquals("t", first.Text);
        assertEquals(3, first.Rows);
        InspectorResult second = results.get(1);
        // Missing keys default to "" for component and value and to -1 for rows.
        assertEquals("", second.WebComponent);
        assertEquals("", second.Value);
        assertEquals(-1, second.Rows);
        // A null list from the browser gives an empty list rather than an exception; parseMessages
        // behaves the same way.
        assertTrue(ControlNameHelper.parseResults(null).isEmpty());

        assertEquals(List.of("one", "two"), ControlNameHelper.parseMessages(List.of("one", "two")));
        assertTrue(ControlNameHelper.parseMessages(null).isEmpty());
    }
}
