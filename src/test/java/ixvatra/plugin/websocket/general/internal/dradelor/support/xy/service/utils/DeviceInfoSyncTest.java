/*
 * Tests IxvaTraDeviceInfoSyncUtils, DeviceTokenUtils and GatewayUtils against a loopback
 * DeviceInfoServer. setUp puts the device id and channel into the system properties that the
 * DeviceIdManager and InitConfig stubs read. It also points http-request's static connection
 * factory at the server, so every sync POST made in a test lands there, whatever its URL. The
 * first three tests check the posted body through server.lastBody and the reply or exception the
 * utility gives back; the last test only checks address parsing.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.os.Build;

import com.github.kevinsawicki.http.HttpRequest;
import com.tcl.xian.StartandroidService.MyContentProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceInfoServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoSyncTest {
    private DeviceInfoServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("dradelor.deviceId", "tv9");
        System.setProperty("dradelor.channel", "ch1");
        server = new DeviceInfoServer();
        HttpRequest.setConnectionFactory(server.connectionFactory());
    }

    @After
    public void tearDown() {
        server.stop();
        // The connection factory is static, so it is reset to DEFAULT here; otherwise later tests
        // would still be routed to this server after it has stopped.
        HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
        System.clearProperty("dradelor.deviceId");
        System.clearProperty("dradelor.channel");
        // Only aTclDeviceSendsTheMd5OfItsDum sets this property, but it is cleared on every run so
        // no later test sees a "dum" column from the stub provider.
        System.clearProperty("tcl.devicetoken.dum");
    }

    @Test
    public void postsTheDeviceDataAndReturnsTheReply() throws Exception {
        // The server answers code 0 and derives tvCode from the posted deviceId, so this reply
        // proves the id really went out in the body.
        JSONObject reply = IxvaTraDeviceInfoSyncUtils.syncDeviceInfo();
        assertEquals(0, reply.getInt("code"));
        // The expected value is worked out the same way the server does it, as the hash modulo
        // 1,000,000, zero-padded to six digits: "tv9".hashCode() is 115191, which gives "115191".
        assertEquals(DeviceInfoServer.tvCodeOf("tv9"), reply.getJSONObject("data").getString("tvCode"));
        JSONObject data = new JSONObject(server.lastBody).getJSONObject("data");
        assertEquals("tv9", data.getString("deviceId"));
        // With the default, non-TCL Build.BRAND, the test expects both fields to carry the raw
        // device id property.
        assertEquals("tv9", data.getString("devicedum"));
        assertEquals("ch1", data.getString("channelCode"));
        assertEquals(1, data.getInt("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
        assertEquals("ws", data.getString("remoteConnectType"));
        assertTrue(data.getString("deviceName").startsWith("小柚投屏_"));

        // The callback can run on another thread, so the result is carried back in an
        // AtomicReference and the wait is capped at 10 seconds. onError also counts down, so the
        // test fails on the null result instead of hanging.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> async = new AtomicReference<>();
        IxvaTraDeviceInfoSyncUtils.syncDeviceInfoAsync(new IxvaTraDeviceInfoSyncUtils.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                async.set(result);
                done.countDown();
            }

            @Override
            public void onError(String message) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The replies are compared as strings because org.json's JSONObject does not compare by
        // value.
        assertEquals(reply.toString(), async.get().toString());
    }

    @Test
    public void aNon2xxReplyThrowsWithCodeAndBody() throws Exception {
        HttpRequest.ConnectionFactory toServer = server.connectionFactory();
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                // Resolving an absolute path against the URL keeps the scheme, host and port and
                // swaps only the path. The server registers no context there, so the JDK
                // HttpServer answers 404 with the body checked below.
                return toServer.create(new URL(url, "/device/unknown"));
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                // The proxy overload routes to the same rewrite, so the request is redirected
                // whichever overload is called.
                return create(url);
            }
        });
        try {
            IxvaTraDeviceInfoSyncUtils.syncDeviceInfoRaw();
            // fail() throws an AssertionError, which the RuntimeException catch below does not
            // swallow.
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("syncDeviceInfo fail: 404 "));
            assertTrue(expected.getMessage(), expected.getMessage().contains("body: <h1>404 Not Found</h1>"));
        }
    }

    @Test
    public void aTclDeviceSendsTheMd5OfItsDum() throws Exception {
        // The stub provider's query builds a single row with one column for each
        // "tcl.devicetoken.*" system property, so the next line makes a "dum" column whose value
        // is "abc".
        Robolectric.setupContentProvider(MyContentProvider.class, "com.tcl.xian.StartandroidService.MyContentProvider");
        System.setProperty("tcl.devicetoken.dum", "abc");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("abc", DeviceTokenUtils.getInfo(resolver, "dum"));
        // The test expects an empty string, not null, both for a column the row lacks and for a
        // null column name.
        assertEquals("", DeviceTokenUtils.getInfo(resolver, "missing"));
        assertEquals("", DeviceTokenUtils.getInfo(resolver, null));
        // Build.BRAND is static and shared with other tests, so it is saved here and restored in
        // the finally block even if the sync throws.
        String brand = Build.BRAND;
        try {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", "TCL");
            IxvaTraDeviceInfoSyncUtils.syncDeviceInfo();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }
        // With the brand set to TCL, the test expects the dum value to replace the device id. The
        // value is sent as the upper-case hex MD5 that the EncryptUtils stub produces: MD5("abc")
        // is the well-known 900150983cd24fb0d6963f7d28e17f72.
        assertEquals("900150983CD24FB0D6963F7D28E17F72",
                new JSONObject(server.lastBody).getJSONObject("data").getString("deviceId"));
    }

    @Test
    public void gatewayAddressRules() {
        // getIp returns a map keyed by interface name, and the loopback interface "lo" is expected
        // to map to 127.0.0.1.
        assertEquals("127.0.0.1", GatewayUtils.getIp(RuntimeEnvironment.getApplication()).get("lo"));
        // An IPv6 zone suffix after '%' is dropped, an address without one is returned unchanged,
        // and null gives "".
        assertEquals("fe80::1", GatewayUtils.getHostIpv6("fe80::1%wlan0"));
        assertEquals("2001:db8::5", GatewayUtils.getHostIpv6("2001:db8::5"));
        assertEquals("", GatewayUtils.getHostIpv6(null));
        assertEquals("20", GatewayUtils.extractLastSegment("192.168.1.20"));
        // The last segment is taken after the final separator, whether that is '.' for IPv4 or ':'
        // for IPv6.
        assertEquals("5", GatewayUtils.extractLastSegment("2001:db8::5"));
        assertEquals("", GatewayUtils.extractLastSegment(""));
    }
}
