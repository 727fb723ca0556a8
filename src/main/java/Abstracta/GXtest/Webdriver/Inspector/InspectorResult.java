/*
 * Data for one matched page element; Rows stays -1 unless the script reported a row count.
 */
package Abstracta.GXtest.Webdriver.Inspector;

public class InspectorResult {
    public String Id = "";
    public boolean InMasterPage = false;
    public String WebComponent = "";
    public String Value = "";
    public String Text = "";
    public int Rows = -1;
}
