/*
 * Checked exception that carries a message and, through the second constructor, keeps an
 * underlying exception as its cause.
 */
package Abstracta.GXtest.Webdriver;

/**
 * Error type
 */
public class ControlNotFoundException extends Exception {

    public ControlNotFoundException(String message) {
        super(message);
    }

    public ControlNotFoundException(String message, Exception inner) {
        super(message, inner);
    }

}
