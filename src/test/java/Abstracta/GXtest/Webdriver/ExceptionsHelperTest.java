/*
 * Builds a three-level cause chain and checks both readers. One returns only the innermost
 * message. The other returns all messages, outermost first, joined by the platform line separator.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExceptionsHelperTest {

    @Test
    void readsTheCauseChain() {
        Exception chain = new RuntimeException("outer", new IllegalStateException("middle", new Exception("inner")));
        assertEquals("inner", ExceptionsHelper.getLastExceptionMessage(chain));
        assertEquals(String.join(System.lineSeparator(), "outer", "middle", "inner"),
                ExceptionsHelper.getExceptionMessagesChain(chain));
    }
}
