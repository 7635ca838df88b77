/*
 * Tests PageLaunchBridge, which uses the dradelor.channel system property to decide whether to
 * bind to the runtime's IxvaTraService. For a recognised channel, a stream start through
 * MainService reaches that service once and no activity is started from this app. Other channels
 * bind nothing. A bind that fails is retried a limited number of times. The property is cleared
 * after each test because it is global to the JVM.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.jalrevio.runtime.service.IxvaTraService;

import dradelor.support.xy.service.ServiceHarness;
import dradelor.support.xy.service.Waits;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageLaunchBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // System properties outlive a test, so the channel must not leak into later tests.
        System.clearProperty("dradelor.channel");
    }

    @Test
    public void konkapurePlaybackIsOpenedByTheRuntimesPage() throws Exception {
        // This test and the retry test spell the channel in different letter case, and both bind.
        System.setProperty("dradelor.channel", "KonkaPure");
        IxvaTraService pageSource = new IxvaTraService();
        // Registers the runtime service's binder with Robolectric so that binding to that
        // component connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), "com.jalrevio.runtime.service.IxvaTraService"),
                pageSource.onBind(null));
        ServiceHarness harness = new ServiceHarness();
        try {
            // Lets the pending connection callback run before any request is sent.
            shadowOf(Looper.getMainLooper()).idle();
            Messenger bridge = new Messenger(harness.service.get().onBind(new Intent(MirrorPlaybackBridge.ACTION)));
            Waits.Recorder owner = new Waits.Recorder();
            // Sends claim (2) then start (3) for owner a1 and idles once afterwards; the bridge
            // handles them in order.
            for (int what = 2; what <= 3; what++) {
                Message message = Message.obtain(null, what);
                message.getData().putInt("version", 1);
                message.getData().putString("owner", "a1");
                message.getData().putString("url", "rtsp://127.0.0.1:8554/live/p2p_0123456789abcdef0123456789abcdef");
                message.replyTo = owner.messenger;
                bridge.send(message);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(owner.of(3).get(0).getBoolean("accepted"));
            // requests counts calls that reached the runtime service; one call and no local
            // activity show the start went to the runtime.
            assertEquals(1, pageSource.requests);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            harness.close();
        }
    }

    @Test
    public void otherChannelsBindNothing() {
        System.setProperty("dradelor.channel", "other");
        PageLaunchBridge bridge = new PageLaunchBridge(app);
        // With an unrecognised channel, bind registers no service connection, and the bridge does
        // not take over.
        bridge.bind();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(bridge.takenOver());
    }

    @Test
    public void aFailedBindIsRetriedFiveTimes() {
        System.setProperty("dradelor.channel", "konkapure");
        int[] binds = {0};
        // A context whose bindService always fails and counts attempts.
        PageLaunchBridge bridge = new PageLaunchBridge(new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                binds[0]++;
                return false;
            }
        });
        bridge.bind();
        // One attempt within the first second; 31 seconds in, the count is 6, the first bind plus
        // five retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, binds[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(6, binds[0]);
        // With no connection made, the bridge has not taken over page launches.
        assertFalse(bridge.takenOver());
    }
}
