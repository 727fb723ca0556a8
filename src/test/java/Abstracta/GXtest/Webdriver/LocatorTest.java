/*
 * Runs the locator variants of Webdriver actions and reads: ID, Name, CSS, XPath and link text.
 * These address HTML elements directly by generated ids such as vCUSTOMERNAME, without
 * control-name lookup. The tests also cover editable content, file upload, submission by key and
 * by form, element states, searching the page text, and explicit waits with a timeout.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocatorTest extends BrowserTest {

    @Test
    void actsOnElementsByLocator(@TempDir Path dir) throws Exception {
        driver.typeByID("vCUSTOMERNAME", "Ana");
        assertEquals("Ana", driver.getValueByID("vCUSTOMERNAME"));
        // Typing an empty string clears the field.
        driver.typeByName("vCUSTOMERNAME", "");
        assertEquals("", driver.getValueByName("vCUSTOMERNAME"));
        driver.doubleClickByCSS("#TXTDOUBLE");
        assertEquals("double-clicked", driver.getTextByID("DOUBLERESULT"));
        driver.selectByName("vCOUNTRY", "Brazil");
        assertEquals("BR", driver.getValueByID("vCOUNTRY"));
        driver.mouseMoveByXPath("//span[@id='HOVERME']");
        assertEquals("hovered", driver.getTextByID("HOVERRESULT"));
        driver.setAttributeByCSS("#vACTIVE", "title", "Active customer");
        assertEquals("Active customer", driver.getAttributeByID("vACTIVE", "title"));
        driver.editContentByID("NOTES", "New notes");
        assertEquals("New notes", driver.getTextByID("NOTES"));
        // editContentByID on a plain input throws, unlike on the NOTES element.
        assertThrows(RuntimeException.class, () -> driver.editContentByID("vCUSTOMERNAME", "x"));
        Files.writeString(dir.resolve("upload.txt"), "data");
        driver.setFileUploadBasePath(dir.toString());
        driver.fileUploadByID("vFILE", "upload.txt");
        assertTrue(driver.getValueByID("vFILE").endsWith("upload.txt"));

        // Pressing ENTER in SEARCHTEXT submits its form, which navigates to the page titled
        // "Second".
        driver.keysByID("SEARCHTEXT", "{ENTER}");
        assertEquals("Second", driver.getTitle());
        driver.clickByLinkText("Back to customer");
        assertEquals("Customer", driver.getTitle());
        // The XPath points at the form element itself, and submitting it goes to "Second" again.
        driver.submitByXPath("//form[@id='SEARCHFORM']");
        assertEquals("Second", driver.getTitle());
    }

    @Test
    void readsElementsByLocator() {
        assertEquals("Top document", driver.getTextByXPath("//span[@id='TOPTEXT']"));
        assertEquals("D1", driver.getValueByCSS("#vDISABLEDCODE"));
        assertTrue(driver.isElementPresentByID("vCUSTOMERNAME"));
        assertFalse(driver.isElementPresentByName("NOSUCHELEMENT"));
        assertFalse(driver.isElementVisibleByID("vHIDDENCODE"));
        assertFalse(driver.isElementEnabledByID("vDISABLEDCODE"));
        driver.clickByID("vCUSTOMERNAME");
        assertTrue(driver.isElementFocusedByID("vCUSTOMERNAME"));
        assertFalse(driver.isElementFocusedByID("vCOUNTRY"));
        // appearText looks for text anywhere on the page and returns false rather than throwing
        // when the text is absent.
        assertTrue(driver.appearText("Double-click me"));
        assertFalse(driver.appearText("Nowhere on the page"));
    }

    @Test
    void waitsForElements() {
        driver.clickByID("BTNSHOWLATER");
        // true here makes waitByID block until LATER, which the button shows after a delay, is
        // present.
        driver.waitByID("LATER", true);
        assertEquals("Arrived later", driver.getTextByID("LATER"));
        // With the timeout set to 1, waiting for #NEVER gives up and throws instead of hanging.
        driver.setExplicitWaitTimeout(1);
        assertThrows(RuntimeException.class, () -> driver.waitByCSS("#NEVER", false));
    }
}
