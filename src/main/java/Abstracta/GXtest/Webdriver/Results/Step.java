/*
 * Holds one report entry for an executed command: its name and parameters, result, elapsed time
 * and evidence text. XMLReporter marshals it with JAXB under the element name Step. Every
 * constructor sets the string fields to empty rather than null, so formatting and serialization
 * never see a null there.
 */
package Abstracta.GXtest.Webdriver.Results;

import Abstracta.GXtest.Webdriver.Utils;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents an item of the report file
 */
@XmlRootElement(name = "Step")
public class Step {

    public ItemType Type =  ItemType.Command;
    public String Name;
    public String NameAndParams;
    /**
     * The result starts as ERROR, so a step whose outcome is never set is reported as an error.
     */
    public ResultType Result = ResultType.ERROR;
    public String Expected;
    public String Screenshot;
    public String Obtained;
    public String Html;
    public String Info;
    public double Elapsed;
    public String SourceLine;
    public int LineNumber;

    public Step(String name, String params) {
        Name = name;
        // For example, name "click" with params "btn1" gives "click(btn1)".
        NameAndParams = String.format("%s(%s)",name, params);
        Expected = "";
        Screenshot = "";
        Obtained = "";
        Html = "";
        Info = "";
        SourceLine = "";
        LineNumber = 0;
    }

    public Step(String nameAndParams) {
        // The name is the text before the first parenthesis, so "type(a,b)" gives "type".
        Name = Utils.getCommandName(nameAndParams);
        NameAndParams = nameAndParams;
        Expected = "";
        Screenshot = "";
        Obtained = "";
        Html = "";
        Info = "";
        SourceLine = "";
        LineNumber = 0;
    }

    public Step() {
        Name = "";
        NameAndParams = "";
        Expected = "";
        Screenshot = "";
        Obtained = "";
        Html = "";
        Info = "";
        SourceLine = "";
        LineNumber = 0;
    }

    /**
     * Action and Verify steps print the call, the result and the elapsed time rounded to whole
     * milliseconds; Elapsed 12.4 prints "took 12ms". Function steps also append Obtained. Any
     * other item type or command type yields an empty string.
     */
    public String ToCustomString(Utils.CommandType commandType) {
        if(Type == ItemType.Command) {
            if(commandType == Utils.CommandType.Action || commandType == Utils.CommandType.Verify)
                return String.format("%s %s took %.0fms",NameAndParams,Result,Elapsed);
            else if(commandType == Utils.CommandType.Function)
                return String.format("%s %s took %.0fms. Returned %s",NameAndParams, Result,Elapsed,Obtained);
            else
                return "";
        }
        else
            return "";
    }
}
