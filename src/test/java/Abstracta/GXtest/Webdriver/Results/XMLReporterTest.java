/*
 * Tests XMLReporter on a report file whose root element holds the test case as escaped XML text.
 * It also supplies EMPTY_REPORT and readTestCase, which other tests use to create and read such
 * files. readTestCase parses twice: once for the outer file, then again for the text of its root,
 * which becomes a second document.
 */
package Abstracta.GXtest.Webdriver.Results;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLReporterTest {

    /**
     * The report file as a caller makes it: the test case is escaped text inside the root element.
     */
    public static final String EMPTY_REPORT = "<GXtest>&lt;TestCase Name=\"Sample\"&gt;&lt;Browser/&gt;"
            + "&lt;BrowserVersion/&gt;&lt;/TestCase&gt;</GXtest>";

    /**
     * Reads the test case that the root element of a report file holds as text.
     */
    public static Document readTestCase(Path report) throws Exception {
        var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        String testCase = builder.parse(report.toFile()).getDocumentElement().getTextContent();
        // The unescaped text is re-encoded as UTF-8 bytes and parsed, which fails if the reporter
        // left it malformed.
        return builder.parse(new java.io.ByteArrayInputStream(testCase.getBytes("UTF-8")));
    }

    @Test
    void writesBrowserAndStepsInOrder(@TempDir Path dir) throws Exception {
        Path report = dir.resolve("report.xml");
        Files.writeString(report, EMPTY_REPORT);
        XMLReporter reporter = new XMLReporter(report.toString());

        // Browser "Chrome" and version "120.0" fill the empty Browser and BrowserVersion elements
        // of EMPTY_REPORT.
        reporter.ReportBrowserAndVersion("Chrome", "120.0");
        Step first = new Step("Click", "Button1");
        first.Result = ResultType.OK;
        reporter.ReportCommandResult(first);
        // This step is built from one string and has no Result set.
        reporter.ReportCommandResult(new Step("GetValue(Name)"));

        Document testCase = readTestCase(report);
        assertEquals("Chrome", testCase.getElementsByTagName("Browser").item(0).getTextContent());
        assertEquals("120.0", testCase.getElementsByTagName("BrowserVersion").item(0).getTextContent());
        // Both steps share a single Steps element rather than each adding one.
        assertEquals(1, testCase.getElementsByTagName("Steps").getLength());
        NodeList steps = testCase.getElementsByTagName("Step");
        assertEquals(2, steps.getLength());
        Document doc = steps.item(0).getOwnerDocument();
        // Step("Click", "Button1") is written with NameAndParams "Click(Button1)".
        assertEquals("Click(Button1)", doc.getElementsByTagName("NameAndParams").item(0).getTextContent());
        assertEquals("OK", doc.getElementsByTagName("Result").item(0).getTextContent());
        // The test expects the Step from one string to have Name "GetValue", without the
        // parameters, and its unset result to be written as ERROR. Index 0 is the first step's
        // "Click".
        assertEquals("GetValue", doc.getElementsByTagName("Name").item(1).getTextContent());
        assertEquals("ERROR", doc.getElementsByTagName("Result").item(1).getTextContent());
    }
}
