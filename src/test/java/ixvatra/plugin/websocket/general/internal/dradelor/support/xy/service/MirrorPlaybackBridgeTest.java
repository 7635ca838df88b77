/*
 * Tests MirrorPlaybackBridge, a Messenger protocol that lets one owner at a time claim playback,
 * start a stream and release it. Codes used here are 1 (accepted while the bridge is open), 2
 * claim, 3 start with a URL, 4 release, and 5, a notice sent to the owner when the claim is taken
 * away. Each reply echoes arg1 and carries an accepted flag. The first test goes through
 * MainService and checks activity launches; the second drives the bridge directly with a recording
 * Playback.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import dradelor.support.xy.service.ServiceHarness;
import dradelor.support.xy.service.Waits;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MirrorPlaybackBridgeTest {
    /**
     * Loopback RTSP URL of the accepted form; the same path on another host is refused below.
     */
    private static final String STREAM = "rtsp://127.0.0.1:8554/live/p2p_0123456789abcdef0123456789abcdef";
    private ServiceHarness harness;
    private final Waits.Recorder owner = new Waits.Recorder();
    private final Waits.Recorder other = new Waits.Recorder();

    @Before
    public void setUp() throws Exception {
        harness = new ServiceHarness();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    /**
     * Sends one request and returns its accepted flag; clearing the recorder first makes the first
     * reply the one for this call, and arg1 must come back as 42.
     */
    private static boolean call(Messenger bridge, Waits.Recorder from, int what, String ownerId, String url) throws Exception {
        Message message = Message.obtain(null, what);
        message.arg1 = 42;
        Bundle data = message.getData();
        data.putInt("version", 1);
        data.putString("owner", ownerId);
        data.putString("url", url);
        message.replyTo = from.messenger;
        from.messages.clear();
        bridge.send(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, from.messages.get(0).arg1);
        return from.of(what).get(0).getBoolean("accepted");
    }

    @Test
    public void claimStartAndReleaseThroughMainService() throws Exception {
        Messenger bridge = new Messenger(harness.service.get().onBind(new Intent(MirrorPlaybackBridge.ACTION)));
        // Code 1 needs no owner or URL and is accepted while the bridge is open.
        assertTrue(call(bridge, other, 1, null, null));
        // a1 claims, so b1's claim is refused while a1 holds it.
        assertTrue(call(bridge, owner, 2, "a1", null));
        assertFalse(call(bridge, other, 2, "b1", null));
        // A release from a non-owner is accepted and changes nothing.
        assertTrue(call(bridge, other, 4, "b1", null));
        assertFalse(call(bridge, other, 2, "b1", null));
        // An invalid stream is refused and frees the claim.
        assertFalse(call(bridge, owner, 3, "a1", "rtsp://10.0.0.2:8554/live/p2p_0123456789abcdef0123456789abcdef"));
        assertTrue(call(bridge, other, 2, "b1", null));

        // a1 lost the claim to the refused stream, so its start is refused; b1 starts the same
        // stream twice, both are accepted, yet only one activity is launched.
        assertFalse(call(bridge, owner, 3, "a1", STREAM));
        assertTrue(call(bridge, other, 3, "b1", STREAM));
        assertTrue(call(bridge, other, 3, "b1", STREAM));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(STREAM, opened.getDataString());
        // NEW_TASK is needed because the activity is started from outside an activity context.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // After b1 releases, a1 can claim again.
        assertTrue(call(bridge, other, 4, "b1", null));
        assertTrue(call(bridge, owner, 2, "a1", null));
        // After 91 seconds with no start, a1's claim has lapsed and b1 can claim.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(call(bridge, other, 2, "b1", null));
    }

    @Test
    public void replacedTellsTheOwnerAndDropsTheClaim() throws Exception {
        List<String> calls = new ArrayList<>();
        // The recording Playback shows which playback calls the bridge makes, and in what order.
        MirrorPlaybackBridge bridge = new MirrorPlaybackBridge(new MirrorPlaybackBridge.Playback() {
            @Override
            public void start(String url) {
                calls.add("start " + url);
            }

            @Override
            public void cancelPending() {
                calls.add("cancel");
            }
        });
        Messenger messenger = new Messenger(bridge.binder());
        assertTrue(call(messenger, owner, 2, "a1", null));
        assertTrue(call(messenger, owner, 3, "a1", STREAM));
        owner.messages.clear();
        // replaced sends a code 5 notice naming the owner, cancels pending playback and frees the
        // claim.
        bridge.replaced();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a1", owner.of(5).get(0).getString("owner"));
        assertEquals(List.of("start " + STREAM, "cancel"), calls);
        assertTrue(call(messenger, other, 2, "b1", null));
        // After close even code 1 is refused.
        bridge.close();
        assertFalse(call(messenger, other, 1, null, null));
    }
}
