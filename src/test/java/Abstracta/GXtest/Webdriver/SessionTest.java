/*
 * Checks what start writes to the report, which is browser "Chrome" and a version of digits, a dot
 * and more, and then window sizing. It then ends the shared driver, and endSession afterwards
 * still calls silentEnd on it.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import Abstracta.GXtest.Webdriver.Results.XMLReporterTest;

class SessionTest extends BrowserTest {

    @Test
    void startReportsBrowserAndSizesWindow() throws Exception {
        Document testCase = XMLReporterTest.readTestCase(report);
        assertEquals("Chrome", testCase.getElementsByTagName("Browser").item(0).getTextContent());
        assertTrue(testCase.getElementsByTagName("BrowserVersion").item(0).getTextContent().matches("\\d+\\..+"));
        assertEquals("Chrome", driver.getBrowser());

        driver.maximize();
        driver.setWindowSize(800, 600);
        // After setWindowSize(800, 600), window.outerWidth reads back as the text "800".
        assertEquals("800", driver.scriptEval("return window.outerWidth"));
        driver.end();
        // Once the session has ended, the report holds exactly four steps.
        assertEquals(4, XMLReporterTest.readTestCase(report).getElementsByTagName("Step").getLength());
    }
}
