/*
 * Checks keys sent to whichever element has focus, switching between windows by alias and between
 * frames by path, and answering JavaScript dialogs and an HTTP authentication prompt, all on the
 * shared session.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KeysWindowsAlertsTest extends BrowserTest {

    @Test
    void pressesKeysOnTheFocusedElement() {
        driver.typeByID("vCUSTOMERNAME", "Ana");
        // "{CTRL}|a" selects the text just typed, so the following "x" replaces it and the value
        // reads "x".
        driver.sendKeys("{CTRL}|a");
        driver.sendKeys("x");
        assertEquals("x", driver.getValueByID("vCUSTOMERNAME"));
        // A key name that is not recognised, such as {FOO}, throws instead of being typed.
        assertThrows(RuntimeException.class, () -> driver.sendKeys("{FOO}|a"));
    }

    @Test
    void movesBetweenWindowsAndFrames() {
        driver.clickByID("OPENWINDOW");
        // The first window opened from the page is addressed as win_ser_1, and "0" leads back to
        // the starting window.
        driver.switchWindow("win_ser_1");
        assertEquals("Second", driver.getTitle());
        driver.switchWindow("0");
        assertEquals("Customer", driver.getTitle());
        driver.scriptEval("window.open('frame.html')");
        driver.switchWindow("win_ser_1");
        // An empty name closes the current window, here win_ser_1. win_ser_local then returns to
        // the starting window.
        driver.closeWindow("");
        driver.switchWindow("win_ser_local");
        assertEquals("Customer", driver.getTitle());
        // A window opened after the middle one closed gets a new alias; win_ser_2 keeps its window.
        driver.scriptEval("window.open('inner.html')");
        driver.switchWindow("win_ser_2");
        assertEquals("Frame", driver.getTitle());
        driver.switchWindow("win_ser_3");
        assertEquals("Inner frame", driver.getTitle());
        driver.switchWindow("win_ser_local");

        driver.switchFrame("FRAME1");
        assertEquals("Outer frame", driver.getTextByID("FRAMETEXT"));
        // Inside FRAME1, "index=0" enters its first inner frame. "relative=parent" goes up one
        // level and "relative=top" returns to the top document.
        driver.switchFrame("index=0");
        assertEquals("Inner frame", driver.getTextByID("INNERTEXT"));
        driver.switchFrame("relative=parent");
        assertEquals("Outer frame", driver.getTextByID("FRAMETEXT"));
        driver.switchFrame("relative=top");
        assertEquals("Top document", driver.getTextByID("TOPTEXT"));
    }

    @Test
    void answersAlertsAndAuthentication() {
        driver.clickByID("BTNALERT");
        assertEquals("Saved", driver.getAlertText());
        driver.alertAccept();
        assertEquals("alert closed", driver.getTextByID("DIALOGRESULT"));
        driver.clickByID("BTNCONFIRMDIALOG");
        driver.alertDismiss();
        assertEquals("cancelled", driver.getTextByID("DIALOGRESULT"));
        driver.clickByID("BTNPROMPT");
        driver.alertSendKeys("Ana");
        driver.alertAccept();
        assertEquals("prompt: Ana", driver.getTextByID("DIALOGRESULT"));

        driver.go("protected.html");
        // With the wrong password the protected content never loads. The test then reloads the
        // page before trying the right credentials.
        driver.alertAuth(USER, "wrong");
        assertFalse(driver.isElementPresentByID("SECRETTEXT"));
        driver.go("protected.html");
        driver.alertAuth(USER, PASSWORD);
        assertEquals("Protected content", driver.getTextByID("SECRETTEXT"));
    }
}
