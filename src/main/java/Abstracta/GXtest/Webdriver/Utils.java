/*
 * Static helpers shared by the driver code. They format values and lists as text, decide when
 * evidence is saved, convert seconds to milliseconds, extract command names from call strings, and
 * map free-form browser names to the Browser enum.
 */
package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Results.ResultType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Util methods
 */
public class Utils {

    public enum CommandType {
        Action,
        Function,
        Verify
    }
    
    /**
     * EvidenceMustBeSaved combines this mode with the command type and the result.
     */
    protected enum CommandsSaveMode {
        Never,
        OnWarning,
        OnError,
        OnVerifyAndError,
        Always
    }

    protected enum Browser {
        Unknown,
        IE,
        Chrome,
        Firefox,
        Edge,
        EdgeLegacy,
        Android,
        iOS,
        Remote
    }

    /**
     * Formats local time as year, month, day, an underscore, then hours, minutes and seconds, so
     * the strings sort in time order.
     */
    protected static String getCurrentTimeStr() {
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return formatter.format(currentTime);
    }

    /**
     * Null becomes an empty string and booleans print plainly. Strings are single-quoted, so hello
     * becomes 'hello'. Lists go through toJson, and anything else uses toString.
     */
    public static String ResultToString(Object result){
        String resultValue = "";
        if(result == null){
            return "";
        }
        if(result instanceof Boolean) {
            resultValue = Boolean.toString((boolean)result);
        } else if(result instanceof String) {
            resultValue = String.format("'%s'",result);
        }
        else if(result instanceof List){
            resultValue = toJson((List)result);
        }
        else {
            resultValue = result.toString();
        }
        return resultValue;
    }

    /**
     * Each item is double-quoted using its toString text, and the trailing comma is cut before
     * closing. For example, a and b give ["a","b"].
     */
    private static String toJson(List collection){
        if(collection == null || collection.size() == 0)
            return "[]";

        String result = "[";

        for(Object item : collection){
            result += String.format("\"%s\",",item);
        }

        return result.substring(0,result.length()-1) + "]";
    }

    /**
     * A null separator or surrounder counts as empty, and a null or empty list gives "". The list
     * a, b with "," and "'" gives 'a','b'.
     */
    public static String toString(List<String> list, String separator, String surrounderString){
        StringBuilder builder = new StringBuilder();
        if(separator == null){
            separator = "";
        }
        if(surrounderString == null){
            surrounderString = "";
        }
        if(list != null && list.size() > 0){
            for (String item : list) {
                builder.append(surrounderString + item + surrounderString + separator);
            }
            // Every item appended the separator, so the last one is removed here.
            return builder.substring(0, builder.length() - separator.length());
        }
        else {
            return builder.toString();
        }
    }

    /**
     * Always saves everything and Never matches no clause. OnError saves on ERROR only.
     * OnVerifyAndError saves any Verify command or any ERROR. OnWarning saves on WARNING only, not
     * on ERROR.
     */
    public static boolean EvidenceMustBeSaved(CommandsSaveMode mode, CommandType commandType, ResultType result){
        return (mode == CommandsSaveMode.Always || (mode == CommandsSaveMode.OnError && result == ResultType.ERROR) ||
            (mode == CommandsSaveMode.OnVerifyAndError && (commandType == CommandType.Verify || result == ResultType.ERROR)) ||
            (mode == CommandsSaveMode.OnWarning && result == ResultType.WARNING));
    }

    /**
     * The cast truncates toward zero, so 1.2345 seconds gives 1234 ms.
     */
    public static long secsToMillis(double seconds){
        return  (long)(seconds * 1000);
    }

    public static boolean isNullOrEmpty(String str) {
        if(str == null || str.isEmpty())
            return true;
        return false;
    }

    public static String getCommandName(String nameAndParams) {
        // Returns the text before the first "(", or the whole string when there is none, so
        // "click(a)" gives "click".
        return nameAndParams.contains("(") ? nameAndParams.split("\\(")[0] : nameAndParams;
    }

    /**
     * Null returns Unknown without logging. Input is trimmed and lowercased first, so " Chrome "
     * maps to Chrome. Unmatched names are logged as errors and also return Unknown.
     */
    protected static Browser GetBrowserFromString(String browser) {
        if (browser == null) {
            return Browser.Unknown;
        }

        switch(browser.trim().toLowerCase()) {
            case "chrome":
            case "c":
            case "ch":
            case "googlechrome":
            case "google chrome":
            case "google":
            case "gc":
            case "g":
                return Browser.Chrome;
            case "firefox":
            case "mozilla firefox":
            case "mozilla":
            case "ff":
            case "f":
            case "mf":
                return  Browser.Firefox;
            case "ie":
            case "internetexplorer":
            case "internet explorer":
            case "explorer":
                return Browser.IE;
            case "edge":
            case "me":
            case "microsoft edge":
            case "microsoftedge":
                return Browser.Edge;
            case "edgel":
            case "edgelegacy":
            case "mel":
            case "microsoft edge legacy":
            case "microsoftedgelegacy":
                return Browser.EdgeLegacy;
            case "android":
                return Browser.Android;
            case "ios":
                return Browser.iOS;
            case "remote":
            case "remoto":
                return Browser.Remote;
            default:
                Logger.LogError(String.format("Unknown target browser '%s'.",browser));
                return Browser.Unknown;
        }
    }
}
