/*
 * A caller of the library: a short test of the stand-in GeneXus application (stubs/StandInApplication.java).
 * Run it from the repository root, after the build, as the README shows.
 */
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import Abstracta.GXtest.Webdriver.Webdriver;

public class Example {

    public static void main(String[] args) throws Exception {
        String baseUrl = args.length > 0 ? args[0] : "http://localhost:8080/";

        // The report file: its root element holds the test case as escaped XML text.
        Path report = Path.of("target", "example-report.xml");
        Files.writeString(report, "<GXtest>&lt;TestCase Name=\"Example\"&gt;&lt;Browser/&gt;"
                + "&lt;BrowserVersion/&gt;&lt;/TestCase&gt;</GXtest>");

        Webdriver driver = new Webdriver();
        driver.setXmlReporterFilePath(report.toString());
        driver.setBrowser("chrome");
        driver.setArguments("--headless --no-sandbox --disable-gpu --disable-dev-shm-usage --no-first-run"
                + " --disable-background-networking --disable-component-update --disable-sync");
        driver.start();
        try {
            driver.setBaseURL(baseUrl);
            driver.go("index.html");
            driver.typeByID("vCUSTOMERNAME", "Ana");
            driver.click("BtnConfirm");
            System.out.println("Greeting: " + driver.getValue("Greeting"));
            System.out.println("Grid rows: " + driver.getRowsCount("Grid1"));
            List<String> messages = driver.getMessages();
            System.out.println("Messages: " + messages);
            driver.verify(messages.contains("Customer Ana confirmed"), false, "Customer confirmed");
        } finally {
            driver.end();
        }

        // The steps that the library wrote into the report.
        var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        String testCase = builder.parse(report.toFile()).getDocumentElement().getTextContent();
        NodeList steps = builder.parse(new ByteArrayInputStream(testCase.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("Step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            System.out.println(step.getElementsByTagName("NameAndParams").item(0).getTextContent() + " "
                    + step.getElementsByTagName("Result").item(0).getTextContent());
        }
    }
}
