/*
 * Writes messages to standard output, each prefixed by its kind. Only LogInfo is public; the other
 * methods are reachable only within this package and from subclasses.
 */
package Abstracta.GXtest.Webdriver;

/**
 * Used to log messages in console
 */
public class Logger {

    public static void LogInfo(String message) {
        System.out.println(String.format("Info: %s",message));
    }

    protected static void LogCommandFailed(String message) {
        System.out.println(String.format("Command failed => %s",message));
    }

    protected static void LogCommand(String message) {
        System.out.println(String.format("Command %s",message));
    }

    protected static void LogWarn(String message) {
        System.out.println(String.format("Warning: %s",message));
    }

    protected static void LogError(String message) {
        System.out.println(String.format("Error: %s",message));
    }
}
