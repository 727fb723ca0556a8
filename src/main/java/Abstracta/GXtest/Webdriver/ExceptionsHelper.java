package Abstracta.GXtest.Webdriver;

/**
 * Reads the messages of an exception and its causes
 */
public class ExceptionsHelper {

    /**
     * Message of the innermost cause in the chain.
     */
    public static String getLastExceptionMessage(Exception exc) {
        Throwable last = exc;
        while (last.getCause() != null)
            last = last.getCause();
        return last.getMessage();
    }

    /**
     * Messages of the whole cause chain, outermost first, one per line.
     */
    public static String getExceptionMessagesChain(Exception exc) {
        StringBuilder builder = new StringBuilder();
        for (Throwable current = exc; current != null; current = current.getCause()) {
            if (builder.length() > 0)
                builder.append(System.lineSeparator());
            builder.append(current.getMessage());
        }
        return builder.toString();
    }
}
