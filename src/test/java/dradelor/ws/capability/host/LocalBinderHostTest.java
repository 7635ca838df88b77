/*
 * Exercises discovery by broadcast. A client broadcasts the discovery action with a token and a
 * reply Messenger, gets an OFFER carrying a gate binder, then sends RESOLVE and RELEASE through
 * that gate to obtain or give back named endpoints. The test checks these cases: an unknown
 * endpoint resolves to nothing, and the capability endpoint resolves to the very binder
 * MainService returns from onBind. A release with a token that does not match is ignored. On
 * close, CLOSED goes to the client that still holds an endpoint and not to the one that released.
 */
package dradelor.ws.capability.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import dradelor.support.xy.service.MainService;
import dradelor.support.xy.service.ServiceHarness;
import dradelor.support.xy.service.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Discovery of MainService's endpoints by a same-UID plugin. */
@RunWith(RobolectricTestRunner.class)
public class LocalBinderHostTest {
    private ServiceHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new ServiceHarness();
    }

    @After
    public void tearDown() throws Exception {
        // Null check needed because the discovery test closes the harness itself and clears the
        // field.
        if (harness != null) {
            harness.close();
        }
    }

    /**
     * Builds the fields each discovery message carries: version, target service class name,
     * endpoint name and a token that the OFFER echoes back.
     */
    private static Bundle request(String endpoint, String token) {
        Bundle data = new Bundle();
        data.putInt("version", LocalBinderProtocol.VERSION);
        data.putString(LocalBinderProtocol.SERVICE, MainService.class.getName());
        data.putString(LocalBinderProtocol.ENDPOINT, endpoint);
        data.putString(LocalBinderProtocol.TOKEN, token);
        return data;
    }

    /**
     * Idles the main looper after sending, so the gate's reply is already recorded when this
     * returns.
     */
    private static void send(Messenger gate, int what, Bundle data, Waits.Recorder client) throws Exception {
        Message message = Message.obtain(null, what);
        message.setData(data);
        message.replyTo = client.messenger;
        gate.send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoverResolveReleaseAndClose() throws Exception {
        Waits.Recorder first = new Waits.Recorder();
        Intent discover = new Intent(LocalBinderProtocol.ACTION);
        discover.putExtras(request(WsCapabilityHost.BIND_ACTION, "t1"));
        discover.putExtra(LocalBinderProtocol.REPLY, first.messenger);
        // The broadcast is handled asynchronously, so the OFFER is awaited rather than read at
        // once.
        RuntimeEnvironment.getApplication().sendBroadcast(discover);
        Waits.await("offer", () -> !first.of(LocalBinderProtocol.OFFER).isEmpty());
        Bundle offer = first.of(LocalBinderProtocol.OFFER).get(0);
        assertEquals("t1", offer.getString(LocalBinderProtocol.TOKEN));
        Messenger gate = new Messenger(offer.getBinder(LocalBinderProtocol.BINDER));

        // An unknown endpoint name gets no CONNECTED reply.
        send(gate, LocalBinderProtocol.RESOLVE, request("unknown", "t1"), first);
        assertTrue(first.of(LocalBinderProtocol.CONNECTED).isEmpty());
        send(gate, LocalBinderProtocol.RESOLVE, request(WsCapabilityHost.BIND_ACTION, "t1"), first);
        IBinder capability = harness.service.get().onBind(new Intent(WsCapabilityHost.BIND_ACTION));
        // assertSame shows the gate hands out MainService's own capability binder rather than
        // another object.
        assertSame(capability, first.of(LocalBinderProtocol.CONNECTED).get(0).getBinder(LocalBinderProtocol.BINDER));

        Waits.Recorder second = new Waits.Recorder();
        // A second client resolves a different endpoint name through the same gate under its own
        // token.
        send(gate, LocalBinderProtocol.RESOLVE, request("dradelor.support.xy.service.P2P_PLAYBACK", "t2"), second);
        assertEquals(1, second.of(LocalBinderProtocol.CONNECTED).size());
        // The token does not match t1, so the first client's hold stays in place, as the CLOSED
        // check at the end shows.
        send(gate, LocalBinderProtocol.RELEASE, request(WsCapabilityHost.BIND_ACTION, "other"), first);
        send(gate, LocalBinderProtocol.RELEASE, request("dradelor.support.xy.service.P2P_PLAYBACK", "t2"), second);

        // Clearing the field keeps tearDown from closing again; idling afterwards delivers the
        // CLOSED notices.
        harness.close();
        harness = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t1", first.of(LocalBinderProtocol.CLOSED).get(0).getString(LocalBinderProtocol.TOKEN));
        // The second client released with its matching token, so it is not told about the close.
        assertTrue(second.of(LocalBinderProtocol.CLOSED).isEmpty());
    }
}
