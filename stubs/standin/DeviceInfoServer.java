/*
 * Runs a JDK HttpServer on a free loopback port; the connection factory keeps only the asked URL's
 * path and query. A non-POST request gets 405, and unparsable JSON or a body without a data object
 * gets 400. tvCodeOf turns the id's hash into six digits, e.g. "a" hashes to 97, giving 000097.
 */
package standin;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the device-info sync server, on loopback: POST /device/syncDeviceInfo answers
 * {"code":0,"data":{"deviceId":...,"tvCode":...}} with a six-digit tvCode worked out from the
 * posted deviceId. {@link #connectionFactory()} points http-request's connections here.
 */
public class DeviceInfoServer {
    private final HttpServer server;
    /** Body of the last request, for a caller that checks what was posted. */
    public volatile String lastBody;

    public DeviceInfoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/device/syncDeviceInfo", this::sync);
        server.start();
    }

    public static String tvCodeOf(String deviceId) {
        return String.format("%06d", Math.floorMod(deviceId.hashCode(), 1_000_000));
    }

    private void sync(HttpExchange exchange) throws IOException {
        int status = 405;
        String answer = "{\"code\":405,\"message\":\"POST only\"}";
        if ("POST".equals(exchange.getRequestMethod())) {
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                String deviceId = new JSONObject(lastBody).getJSONObject("data").optString("deviceId");
                JSONObject data = new JSONObject().put("deviceId", deviceId).put("tvCode", tvCodeOf(deviceId));
                answer = new JSONObject().put("code", 0).put("data", data).toString();
                status = 200;
            } catch (Exception e) {
                status = 400;
                answer = "{\"code\":400,\"message\":\"bad body\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends every http-request connection, whatever its host, to this server instead. */
    public HttpRequest.ConnectionFactory connectionFactory() {
        return new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                URL local = new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile());
                return (HttpURLConnection) local.openConnection(Proxy.NO_PROXY);
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return create(url);
            }
        };
    }

    public void stop() {
        server.stop(0);
    }
}
