package Abstracta.GXtest.Webdriver.Results;

/**
 * Kind of item written into the report file
 */
public enum ItemType {
    Command
}
