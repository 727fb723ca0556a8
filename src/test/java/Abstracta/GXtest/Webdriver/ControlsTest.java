/*
 * Runs Webdriver actions that address GeneXus control names such as CustomerName, not HTML ids,
 * and reads the results back through the same names. The tests cover typing and appending, grid
 * rows by number, combo labels and values, file upload, drag and drop, controls inside web
 * component W0010, control states, grids and the page's message list.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlsTest extends BrowserTest {

    @Test
    void actsOnControlsByName(@TempDir Path dir) throws Exception {
        // type replaces the content, while sendKeys appends to it, so "Ana" followed by " Maria"
        // reads back as "Ana Maria".
        driver.type("CustomerName", "Ana");
        assertEquals("Ana", driver.getValue("CustomerName"));
        driver.sendKeys("CustomerName", " Maria");
        assertEquals("Ana Maria", driver.getText("CustomerName"));
        // The row argument picks a grid row: writing "Bea" into row 2 leaves row 1 reading "Ana".
        driver.type("Name", 2, "Bea");
        assertEquals("Bea", driver.getValue("Name", 2));
        assertEquals("Ana", driver.getValue("Name", 1));
        driver.click("BtnConfirm");
        assertEquals("Hello, Ana Maria!", driver.getValue("Greeting"));
        driver.doubleClick("TxtDouble");
        assertEquals("double-clicked", driver.getText("DoubleResult"));
        driver.select("Country", "Brazil");
        // On a combo, getText gives the chosen option's label ("Brazil") and getValue gives its
        // value ("BR").
        assertEquals("Brazil", driver.getText("Country"));
        assertEquals("BR", driver.getValue("Country"));
        Files.writeString(dir.resolve("upload.txt"), "data");
        // fileUpload takes a file name relative to this base path, so "upload.txt" points to the
        // file written just above.
        driver.setFileUploadBasePath(dir.toString());
        driver.fileUpload("File", "upload.txt");
        assertTrue(driver.getValue("File").endsWith("upload.txt"));
        driver.dragAndDrop("DragSource", "DropTarget");
        assertEquals("dropped", driver.getText("DropResult"));

        // A "W0010." prefix addresses the control inside web component W0010. Typing there leaves
        // the top-level CustomerName at "Ana Maria".
        assertEquals("Component customer", driver.getValue("W0010.CustomerName"));
        driver.type("W0010.CustomerName", "Inside");
        assertEquals("Inside", driver.getValue("W0010.CustomerName"));
        assertEquals("Ana Maria", driver.getValue("CustomerName"));
    }

    @Test
    void readsControlStates() throws Exception {
        assertTrue(driver.isControlPresent("CustomerName"));
        assertFalse(driver.isControlPresent("NoSuchControl"));
        assertFalse(driver.isControlVisible("HiddenCode"));
        assertTrue(driver.isControlVisible("CustomerName"));
        assertFalse(driver.isControlEnabled("DisabledCode"));
        driver.click("CustomerName");
        assertTrue(driver.isControlFocused("CustomerName"));
        assertFalse(driver.isControlFocused("Country"));
        // A failed lookup throws, and the failure is recorded as an ERROR step in the shared
        // report.
        assertThrows(RuntimeException.class, () -> driver.click("NoSuchControl"));
        assertEquals("ERROR", lastStep("Result"));
    }

    @Test
    void worksWithGridsAndCombos() {
        // Grid1 reports 3 rows and SmartGrid reports 2.
        assertEquals(3, driver.getRowsCount("Grid1"));
        assertEquals(2, driver.getRowsCount("SmartGrid"));
        assertTrue(driver.isItemInList("Country", "Brazil"));
        assertFalse(driver.isItemInList("Country", "Chile"));
        driver.clickHeader("Grid1", "Name");
        assertEquals("Sorted by Name", driver.getText("SortResult"));
        // After sorting by Name the grid counts as ascending on Name only. Descending order and
        // the Country column both give false.
        assertTrue(driver.isTableOrderedBy("Grid1", "Name", true));
        assertFalse(driver.isTableOrderedBy("Grid1", "Name", false));
        assertFalse(driver.isTableOrderedBy("Grid1", "Country", true));
    }

    @Test
    void readsTheMessages() {
        // Before any server round trip the message list is empty, not null.
        assertEquals(List.of(), driver.getMessages());
        driver.type("CustomerName", "Ana");
        driver.click("BtnConfirm");
        assertEquals(List.of("Customer Ana confirmed", "Greeting sent"), driver.getMessages());
    }
}
