/*
 * Unit-tests WsCapabilityRouter without Android. Plugins are keyed by an owner object and register
 * an id plus actions. The router passes socket generations to their endpoints, routes incoming
 * frames by action, and checks each send by owner, action and generation before handing the text
 * to the sender. The fake sender records every text and rejects any containing "reject". The fake
 * endpoints log events as strings so that call order can be asserted.
 */
package dradelor.ws.capability.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WsCapabilityRouterTest {
    private final List<String> sent = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * "reserved" is an action no plugin may claim; the lambda's boolean stands for whether the
     * socket accepted the text.
     */
    private final WsCapabilityRouter router = new WsCapabilityRouter(new String[] {"reserved"}, text -> {
        sent.add(text);
        return !text.contains("reject");
    });

    private WsCapabilityRouter.Endpoint endpoint(String name) {
        return new WsCapabilityRouter.Endpoint() {
            @Override
            public void connected(long generation, String deviceId) {
                events.add(name + " connected " + generation + " " + deviceId);
            }

            @Override
            public void disconnected(long generation, String reason) {
                events.add(name + " disconnected " + generation + " " + reason);
            }

            @Override
            public void receive(String rawPayload, long generation) throws Exception {
                // Throwing lets the test check that a plugin whose callback fails is dropped.
                if (rawPayload.contains("throw")) {
                    throw new Exception("plugin failed");
                }
                events.add(name + " receive " + rawPayload);
            }
        };
    }

    @Test
    public void registrationRules() {
        Object a = new Object();
        Object b = new Object();
        // An id containing a space, an empty action list, a duplicated action and a reserved
        // action are each refused with their own code.
        assertEquals("INVALID_REGISTRATION", router.register(a, "bad id", new String[] {"x"}, endpoint("a")));
        assertEquals("INVALID_REGISTRATION", router.register(a, "a", new String[0], endpoint("a")));
        assertEquals("INVALID_ACTION", router.register(a, "a", new String[] {"x", "x"}, endpoint("a")));
        assertEquals("RESERVED_ACTION", router.register(a, "a", new String[] {"reserved"}, endpoint("a")));
        assertNull(router.register(a, "a", new String[] {"x", "y"}, endpoint("a")));
        // Conflicts are checked against other owners: b can take neither a's action x nor a's id.
        assertEquals("ACTION_IN_USE", router.register(b, "b", new String[] {"x"}, endpoint("b")));
        assertEquals("ID_IN_USE", router.register(b, "a", new String[] {"z"}, endpoint("b")));
        // Registering again replaces the actions: y is free afterwards.
        assertNull(router.register(a, "a", new String[] {"x"}, endpoint("a")));
        assertNull(router.register(b, "b", new String[] {"y"}, endpoint("b")));
        // Fills the table to 64 owners: a and b plus p2 through p63.
        for (int i = 2; i < 64; i++) {
            assertNull(router.register(new Object(), "p" + i, new String[] {"a" + i}, endpoint("p")));
        }
        // The 65th distinct owner is refused with REGISTRATION_LIMIT.
        assertEquals("REGISTRATION_LIMIT", router.register(new Object(), "late", new String[] {"late"}, endpoint("p")));
        // An owner already in the table can still change its actions at the limit, since it
        // replaces its own entry.
        assertNull(router.register(a, "a", new String[] {"x", "w"}, endpoint("a")));
    }

    @Test
    public void generationsRoutingAndSendErrors() {
        Object a = new Object();
        router.register(a, "a", new String[] {"x"}, endpoint("a"));
        // With no generation yet, sends fail as WS_DISCONNECTED, and a frame for an owned action
        // is reported as routed but reaches no endpoint.
        assertEquals("WS_DISCONNECTED", router.send(a, 0, "x", "{}"));
        assertTrue(router.route("x", "dropped while disconnected"));
        router.connected(3, "tv");
        // A new generation first disconnects the old one with reason REPLACED; the null device id
        // reaches the endpoint as an empty string.
        router.connected(4, null);
        assertEquals(List.of("a connected 3 tv", "a disconnected 3 REPLACED", "a connected 4 "), events);
        // route returns false for an action nobody owns, and true after delivering to the owner.
        assertFalse(router.route("unknown", "{}"));
        assertTrue(router.route("x", "{\"action\":\"x\"}"));
        assertEquals("a receive {\"action\":\"x\"}", events.get(3));

        // Each failed check gives its own code: unknown owner, an action the owner does not hold,
        // and an old generation. The sender sees only the two texts that pass, and its false
        // result becomes WS_SEND_REJECTED.
        assertEquals("NOT_REGISTERED", router.send(new Object(), 4, "x", "{}"));
        assertEquals("ACTION_NOT_OWNED", router.send(a, 4, "y", "{}"));
        assertEquals("STALE_CONNECTION", router.send(a, 3, "x", "{}"));
        assertNull(router.send(a, 4, "x", "ok"));
        assertEquals("WS_SEND_REJECTED", router.send(a, 4, "x", "reject"));
        assertEquals(List.of("ok", "reject"), sent);

        // A plugin whose callback throws is unregistered.
        assertTrue(router.route("x", "throw"));
        assertFalse(router.isRegistered(a));

        Object b = new Object();
        router.register(b, "b", new String[] {"z"}, endpoint("b"));
        // close tells remaining endpoints HOST_STOPPED with the current generation (4) and then
        // drops their registrations.
        router.close();
        assertEquals("b disconnected 4 HOST_STOPPED", events.get(events.size() - 1));
        assertFalse(router.isRegistered(b));
    }
}
