package Abstracta.GXtest.Webdriver.Inspector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.json.Json;

/**
 * What the page-side inspector (modules/gxtest_forminspector.js) searches for. Row -1 means no
 * grid row, and a null WebComponent means outside any component.
 */
public class ControlNameFilterObject {
    public String ControlName;
    public int Row;
    public String WebComponent;
    public boolean IsTable;

    public ControlNameFilterObject(String controlName, int row, String webComponent, boolean isTable) {
        ControlName = controlName;
        Row = row;
        WebComponent = webComponent;
        IsTable = isTable;
    }

    /**
     * The filter as one JSON object with the keys controlName, row, webComponent and isTable.
     */
    public String ToJSon() {
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("controlName", ControlName);
        filter.put("row", Row);
        filter.put("webComponent", WebComponent);
        filter.put("isTable", IsTable);
        return new Json().toJson(filter);
    }
}
