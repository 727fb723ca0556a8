/*
 * Runs every browser test class on one shared session. startSession picks a free port, starts
 * StandInApplication there with USER and PASSWORD, creates a Webdriver whose report file already
 * exists, starts headless Chrome and then sets the base URL. Before each test, openForm loads
 * index.html, and endSession closes the browser before stopping the server. The driver, report
 * path and base URL are static, so all tests in a class share one browser and add steps to one
 * report, which lastStep reads. RemoteAndPhoneTest reuses freePort, newDriver and the constants.
 */
package Abstracta.GXtest.Webdriver;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import Abstracta.GXtest.Webdriver.Results.XMLReporterTest;
import stubs.StandInApplication;

/**
 * One headless Chromium session per test class, on the stand-in application started on a free port;
 * each test begins on its form.
 */
abstract class BrowserTest {
    static final String CHROMIUM_ARGUMENTS = "--headless --no-sandbox --disable-gpu --disable-dev-shm-usage"
            + " --no-first-run --disable-background-networking --disable-component-update --disable-sync";
    static final String USER = "tester", PASSWORD = "secret";

    static HttpServer application;
    static Webdriver driver;
    static Path report;
    static String baseUrl;

    /**
     * Binding port 0 makes the system choose a free port. The socket closes on return, so
     * StandInApplication or a hub can bind that port next.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A report file made the way a caller makes it, set before the session starts.
     */
    static Webdriver newDriver(Path dir) throws Exception {
        // This assigns the static report field, so after any later call lastStep and
        // readTestCase(report) read the newest driver's file.
        report = dir.resolve("report.xml");
        Files.writeString(report, XMLReporterTest.EMPTY_REPORT);
        Webdriver webdriver = new Webdriver();
        webdriver.setXmlReporterFilePath(report.toString());
        return webdriver;
    }

    /**
     * A field of the last step in the report.
     */
    static String lastStep(String field) throws Exception {
        // Parses the report anew on each call and takes the Step elements of the first Steps
        // element.
        var steps = ((org.w3c.dom.Element) XMLReporterTest.readTestCase(report).getElementsByTagName("Steps").item(0))
                .getElementsByTagName("Step");
        // With no steps yet, item(-1) gives null and the next line throws a NullPointerException.
        var step = (org.w3c.dom.Element) steps.item(steps.getLength() - 1);
        return step.getElementsByTagName(field).item(0).getTextContent();
    }

    @BeforeAll
    static void startSession(@TempDir Path dir) throws Exception {
        int port = freePort();
        application = StandInApplication.start(port, USER, PASSWORD);
        baseUrl = "http://localhost:" + port + "/";
        driver = newDriver(dir);
        driver.setBrowser("chrome");
        driver.setArguments(CHROMIUM_ARGUMENTS);
        // setBaseURL comes after start, on the running session; relative paths such as
        // "index.html" in go are then resolved against baseUrl.
        driver.start();
        driver.setBaseURL(baseUrl);
    }

    @BeforeEach
    void openForm() {
        driver.go("index.html");
    }

    @AfterAll
    static void endSession() {
        driver.silentEnd();
        application.stop(0);
    }
}
