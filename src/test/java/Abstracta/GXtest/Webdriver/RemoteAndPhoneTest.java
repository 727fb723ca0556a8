/*
 * Opens sessions on StandInHub servers instead of a local browser. One hub listens on a free port
 * given by setRemoteWebDriver, one on 4444 serves start() when no browser is set, and one on 4723
 * serves the "android" and "ios" browser names. Each test builds its own Webdriver through
 * BrowserTest.newDriver, so BrowserTest.report points at the latest one. Ports 4444 and 4723 are
 * fixed, so they must be free when the class runs.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import Abstracta.GXtest.Webdriver.Results.XMLReporterTest;
import stubs.StandInApplication;
import stubs.StandInHub;

/**
 * Sessions on the stand-in hub (a free port, and the default 4444) and the stand-in Appium (4723).
 */
class RemoteAndPhoneTest {
    static HttpServer application;
    static StandInHub hub, defaultHub, appium;
    static int hubPort;
    static String baseUrl;

    @BeforeAll
    static void startStandIns() throws Exception {
        // All servers start once for the class and are stopped together in stopStandIns.
        int port = BrowserTest.freePort();
        application = StandInApplication.start(port, BrowserTest.USER, BrowserTest.PASSWORD);
        baseUrl = "http://localhost:" + port + "/";
        hubPort = BrowserTest.freePort();
        hub = new StandInHub(hubPort);
        defaultHub = new StandInHub(4444);
        appium = new StandInHub(4723);
    }

    @AfterAll
    static void stopStandIns() {
        hub.stop();
        defaultHub.stop();
        appium.stop();
        application.stop(0);
    }

    @Test
    void opensSessionsOnARemoteHub(@TempDir Path dir) throws Exception {
        Webdriver remote = BrowserTest.newDriver(dir);
        // The hub URL and browserName capability are set before start, which opens the session on
        // that hub.
        remote.setRemoteWebDriver("http://localhost:" + hubPort + "/wd/hub");
        remote.addCapability("browserName", "chrome");
        remote.start();
        remote.go(baseUrl + "index.html");
        assertEquals("Customer", remote.getTitle());
        remote.end();
        // After end, the report names the browser "Remote", not the browserName capability.
        assertEquals("Remote", XMLReporterTest.readTestCase(BrowserTest.report).getElementsByTagName("Browser").item(0).getTextContent());

        Webdriver onDefaultHub = BrowserTest.newDriver(dir);
        // No setBrowser or setRemoteWebDriver call is made, yet the session opens on the hub at
        // 4444 and getBrowser gives "Remote".
        onDefaultHub.start();
        onDefaultHub.go(baseUrl + "second.html");
        assertEquals("Second", onDefaultHub.getTitle());
        assertEquals("Remote", onDefaultHub.getBrowser());
        onDefaultHub.end();
    }

    @Test
    void opensPhoneSessionsThroughAppium(@TempDir Path dir) throws Exception {
        // Each phone name gets a fresh driver and a rewritten report.xml, and runs the same type,
        // read, click and greeting check.
        for (String phone : new String[] { "android", "ios" }) {
            Webdriver driver = BrowserTest.newDriver(dir);
            driver.setBrowser(phone);
            driver.start();
            driver.go(baseUrl + "index.html");
            driver.typeByID("vCUSTOMERNAME", "Ana");
            assertEquals("Ana", driver.getValueByID("vCUSTOMERNAME"));
            driver.clickByName("BTNCONFIRM");
            assertEquals("Hello, Ana!", driver.getValueByID("vGREETING"));
            driver.end();
        }
    }

    @Test
    void addsCapabilitiesBeforeStart(@TempDir Path dir) throws Exception {
        Webdriver driver = BrowserTest.newDriver(dir);
        driver.setBrowser("chrome");
        driver.setArguments(BrowserTest.CHROMIUM_ARGUMENTS);
        // With unhandledPromptBehavior set to "accept", the alert raised by BTNALERT is answered
        // automatically, so DIALOGRESULT reads "alert closed" without a call to alertAccept.
        driver.addCapability("unhandledPromptBehavior", "accept");
        // Both drivers use the same dir, so this call rewrites report.xml before either session
        // starts.
        Webdriver onDefaultHub = BrowserTest.newDriver(dir);
        // Added before any browser is chosen, for the session that start() opens on the default hub.
        onDefaultHub.addCapability("unhandledPromptBehavior", "accept");
        for (Webdriver session : new Webdriver[] { driver, onDefaultHub }) {
            session.start();
            session.go(baseUrl + "index.html");
            session.clickByID("BTNALERT");
            assertEquals("alert closed", session.getTextByID("DIALOGRESULT"));
            session.end();
        }
    }
}
