/*
 * Tests KillSelfGateway. intercept is expected to return true when the channel system property
 * (read by the InitConfig stub) is "ShiYuan", or when overlay permission is granted.
 * startKeepAlive is expected to start the keep-alive service, named by class, only from API 30 on,
 * and stopKeepAlive to stop it. Robolectric's shadows record the service starts and stops, and the
 * test reads them in order.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KillSelfGatewayTest {
    private static final String KEEP_ALIVE = "com.jalrevio.runtime.service.DradelorKeepAliveService";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("dradelor.channel");
    }

    @Test
    public void interceptForShiyuanOrOverlayPermission() {
        // With an empty channel and no overlay permission, neither condition holds.
        assertFalse(KillSelfGateway.intercept(app));
        System.setProperty("dradelor.channel", "ShiYuan");
        assertTrue(KillSelfGateway.intercept(app));
        // The channel is cleared before overlay permission is granted, so the last assertion tests
        // the permission on its own.
        System.clearProperty("dradelor.channel");
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(KillSelfGateway.intercept(app));
    }

    @Test
    public void keepAliveStartsOnApi30AndAboveOnly() {
        ShadowApplication shadow = shadowOf(app);
        // Clearing first leaves only the starts made in this test in the queue that
        // getNextStartedService reads.
        shadow.clearStartedServices();
        KillSelfGateway.startKeepAlive(app);
        assertEquals(KEEP_ALIVE, shadow.getNextStartedService().getComponent().getClassName());
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is static and shared, so it is forced to 29 only inside this try block and
            // restored in finally. The start at the runner's default SDK has already been taken
            // from the queue, so null here means no new start.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
            KillSelfGateway.startKeepAlive(app);
            assertNull(shadow.getNextStartedService());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        KillSelfGateway.stopKeepAlive(app);
        assertEquals(KEEP_ALIVE, shadow.getNextStoppedService().getComponent().getClassName());
    }
}
