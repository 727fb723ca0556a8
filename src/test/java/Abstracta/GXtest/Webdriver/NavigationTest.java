/*
 * Checks navigation on the shared session: a relative and an absolute go, back, forward, refresh
 * and the page source. It then checks that the greeting is filled in as soon as clickByID on the
 * confirm button returns.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NavigationTest extends BrowserTest {

    @Test
    void navigatesAndWaitsForTheServerEvent() {
        driver.go("index.html");
        assertEquals("Customer", driver.getTitle());
        // A full URL is used as given, not joined to the base URL.
        driver.go(baseUrl + "second.html");
        assertEquals("Second", driver.getTitle());
        driver.goBack();
        assertEquals("Customer", driver.getTitle());
        driver.goForward();
        // forward returns to Second, and refresh stays there.
        driver.refresh();
        assertEquals("Second", driver.getTitle());
        assertTrue(driver.getSource().contains("SECONDTEXT"));

        driver.go("index.html");
        driver.typeByID("vCUSTOMERNAME", "Ana");
        driver.clickByID("BTNCONFIRM");
        assertEquals("Hello, Ana!", driver.getValueByID("vGREETING"));
    }
}
