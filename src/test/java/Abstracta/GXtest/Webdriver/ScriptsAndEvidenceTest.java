/*
 * Checks how verify is recorded in the report, script evaluation and pausing, and the screenshot
 * and HTML evidence attached to failed steps under each mode. It also checks an explicit
 * screenshot saved as a PNG file.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptsAndEvidenceTest extends BrowserTest {

    @Test
    void verifiesAndRunsScripts() throws Exception {
        driver.verify(true);
        assertEquals("OK", lastStep("Result"));
        // verify(false, false, "msg") records an ERROR step named "Verify(msg)" without throwing,
        // while verify(false) throws.
        driver.verify(false, false, "msg");
        assertEquals("Verify(msg)", lastStep("NameAndParams"));
        assertEquals("ERROR", lastStep("Result"));
        assertThrows(RuntimeException.class, () -> driver.verify(false));
        // Script results come back as text: "return 1 + 1" gives "2".
        assertEquals("2", driver.scriptEval("return 1 + 1"));
        long started = System.currentTimeMillis();
        // pauseFor(1) must block for at least 1000 ms.
        driver.pauseFor(1);
        assertTrue(System.currentTimeMillis() - started >= 1000);
    }

    @Test
    void keepsEvidenceOfFailures(@TempDir Path dir) throws Exception {
        // In OnError mode, a failed step stores an error Info, a screenshot path whose file name
        // starts with gxtestScreenshot_, and a path to the saved page HTML.
        driver.setScreenshotMode("OnError");
        driver.setHtmlMode("OnError");
        assertThrows(RuntimeException.class, () -> driver.clickByID("NOSUCHELEMENT"));
        assertEquals("ERROR", lastStep("Result"));
        assertFalse(lastStep("Info").isEmpty());
        Path screenshot = Paths.get(lastStep("Screenshot"));
        Path html = Paths.get(lastStep("Html"));
        assertTrue(screenshot.getFileName().toString().startsWith("gxtestScreenshot_"));
        assertTrue(Files.readString(html).contains("vCUSTOMERNAME"));
        // The evidence files are deleted because they are not written inside the test's temporary
        // directory.
        Files.delete(screenshot);
        Files.delete(html);

        // In Never mode the failed step's Screenshot and Html fields are empty.
        driver.setScreenshotMode("Never");
        driver.setHtmlMode("Never");
        assertThrows(RuntimeException.class, () -> driver.submitByID("NOSUCHELEMENT"));
        assertEquals("", lastStep("Screenshot"));
        assertEquals("", lastStep("Html"));

        Path picture = dir.resolve("page.png");
        driver.takeScreenshot(picture.toString(), 0);
        byte[] png = Files.readAllBytes(picture);
        // Bytes 1 to 3 of every PNG file spell "PNG", which shows the file is a real PNG.
        assertEquals("PNG", new String(png, 1, 3));
    }
}
