/*
 * Checks that PromiseHolder builds a map with code, message, success and a nested data map and
 * hands it to the callback. sendSuccess sets success to true. sendFailed sets it to false and,
 * when nothing else was set, gives code 0 and an empty message. A holder made without a callback
 * resolves nothing and starts with empty data.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.plugin.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dradelor.sdk.support.args.EsMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PromiseHolderTest {
    @Test
    public void buildsTheResultAndResolvesThePromise() {
        List<Object> resolved = new ArrayList<>();
        // The builder calls chain, and put writes into the nested data map rather than the top
        // level.
        PromiseHolder.create(resolved::add).code(3).message("busy").put("k", "v").sendSuccess();
        EsMap result = (EsMap) resolved.get(0);
        assertEquals(3, result.get("code"));
        assertEquals("busy", result.get("message"));
        assertEquals(true, result.get("success"));
        assertEquals("v", ((EsMap) result.get("data")).get("k"));

        PromiseHolder.create(resolved::add).sendFailed();
        EsMap failed = (EsMap) resolved.get(1);
        assertEquals(0, failed.get("code"));
        assertEquals("", failed.get("message"));
        assertEquals(false, failed.get("success"));

        // No callback, so the list still holds only the two earlier results.
        PromiseHolder.create().sendSuccess();
        assertEquals(2, resolved.size());
        assertNull(PromiseHolder.create().getData().get("k"));
    }
}
