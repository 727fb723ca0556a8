package Abstracta.GXtest.Webdriver.Results;

/**
 * Outcome of a reported step
 */
public enum ResultType {
    OK,
    WARNING,
    ERROR
}
