/*
 * Pins how WsCapabilityLog formats values for logs. Null or empty values become a dash, whitespace
 * becomes underscores and values are cut to 96 characters. Codes pass only in upper-case form, and
 * others become EXTERNAL_REASON. A frame is logged as its character count plus a few scalar JSON
 * fields, with a parse failure or oversize flagged instead of any content.
 */
package dradelor.ws.capability.host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WsCapabilityLogTest {
    @Test
    public void valuesAreCutAndSanitised() {
        assertEquals("-", WsCapabilityLog.value(null));
        assertEquals("-", WsCapabilityLog.value(""));
        assertEquals("a_b_c", WsCapabilityLog.value("a b\nc"));
        // Two hundred characters are cut to the 96-character limit.
        assertEquals(96, WsCapabilityLog.value("x".repeat(200)).length());
    }

    @Test
    public void onlyUpperCaseCodesPass() {
        assertEquals("-", WsCapabilityLog.code(null));
        assertEquals("WS_DISCONNECTED", WsCapabilityLog.code("WS_DISCONNECTED"));
        // A lower-case free-text reason is replaced by the fixed code, so peer-supplied text never
        // reaches the log.
        assertEquals("EXTERNAL_REASON", WsCapabilityLog.code("closed by peer"));
    }

    @Test
    public void framesLogLengthAndScalarFieldsOnly() {
        assertEquals("chars=0 parsed=false", WsCapabilityLog.frame(null));
        assertEquals("chars=7 parsed=false", WsCapabilityLog.frame("no json"));
        String text = "{\"action\":\"cast play\",\"traceId\":{\"x\":1},\"code\":\"7\",\"data\":{\"operation\":\"op\",\"code\":3}}";
        // operation and code are taken from the nested data object, traceId and the top-level code
        // are left out, and the space in the action becomes an underscore.
        assertEquals("chars=" + text.length() + " action=cast_play operation=op code=3", WsCapabilityLog.frame(text));
        String big = "{\"action\":\"" + "x".repeat(CapabilityProtocol.MAX_TEXT_CHARS) + "\"}";
        // Text longer than MAX_TEXT_CHARS is reported unparsed, with only its length and an
        // oversized flag.
        assertEquals("chars=" + big.length() + " parsed=false oversized=true", WsCapabilityLog.frame(big));
    }
}
