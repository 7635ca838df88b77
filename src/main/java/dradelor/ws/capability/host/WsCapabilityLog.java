/*
 * Formats one-line diagnostic records carrying layer, pid, elapsed time, event name and details.
 * Records go to an optional WsCapabilityLogger, falling back to Logcat. Static helpers turn
 * outside strings into short tokens before they enter a record. value keeps 96 chars from a
 * limited character set. code passes only upper-case codes. frame summarizes a JSON frame by
 * length and a few fields, never its content.
 */
package dradelor.ws.capability.host;

import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

/** Structured capability diagnostics with sanitized external strings. */
public final class WsCapabilityLog {
    private static final String TAG = "WsCapability";
    private final String layer;
    private final WsCapabilityLogger logger;

    public WsCapabilityLog(String layer, WsCapabilityLogger logger) {
        this.layer = value(layer);
        this.logger = logger;
    }

    public void event(int level, String name, String details) {
        String line = "[WsCapability]"
                + " layer=" + layer
                + " pid=" + android.os.Process.myPid()
                + " atMs=" + SystemClock.elapsedRealtime()
                + " event=" + value(name)
                + " " + singleLine(details, 1536);
        // If the custom logger throws, the failure class is appended and the same line goes to
        // Logcat instead.
        try {
            if (logger != null) {
                logger.log(level, line);
                return;
            }
        } catch (RuntimeException | LinkageError loggerFailed) {
            line += " loggerFailure=" + loggerFailed.getClass().getSimpleName();
        }
        try {
            Log.println(level, TAG, line);
        } catch (RuntimeException | LinkageError unavailableLog) {
            // Logging failures are ignored.
        }
    }

    public static String value(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "-";
        }
        // Truncates to 96 chars, then replaces any char outside the allowed set; for example "a
        // b\nc" becomes "a_b_c".
        return singleLine(raw, 96).replaceAll("[^A-Za-z0-9_.:/\\[\\]%-]", "_");
    }

    public static String code(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "-";
        }
        // "WS_CLOSED" is kept, but "closed by peer" or a 65-char code becomes EXTERNAL_REASON.
        return raw.matches("[A-Z][A-Z0-9_]{0,63}") ? raw : "EXTERNAL_REASON";
    }

    /**
     * For example, {"action":"ping","data":{"operation":"x"}} gives "chars=42 action=ping
     * operation=x". Oversized text is reported without parsing.
     */
    public static String frame(String text) {
        if (text == null) {
            return "chars=0 parsed=false";
        }
        StringBuilder result = new StringBuilder("chars=").append(text.length());
        if (text.length() > CapabilityProtocol.MAX_TEXT_CHARS) {
            result.append(" parsed=false oversized=true");
            return result.toString();
        }
        try {
            JSONObject message = new JSONObject(text);
            append(result, "action", message.opt("action"));
            append(result, "traceId", message.opt("traceId"));
            append(result, "sessionId", message.opt("sessionId"));
            // code is shown only when it is numeric, top-level or inside data.
            if (message.opt("code") instanceof Number) {
                append(result, "code", message.opt("code"));
            }
            JSONObject data = message.optJSONObject("data");
            if (data != null) {
                append(result, "operation", data.opt("operation"));
                if (data.opt("code") instanceof Number) {
                    append(result, "code", data.opt("code"));
                }
            }
        } catch (Exception unreadable) {
            result.append(" parsed=false");
        }
        return result.toString();
    }

    private static void append(StringBuilder result, String name, Object value) {
        // Nested objects, arrays and JSON null are skipped; scalar values pass through value().
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            result.append(' ').append(name).append('=').append(value(String.valueOf(value)));
        }
    }

    /**
     * Truncates first, then flattens newlines, carriage returns and tabs so a record stays on one
     * line.
     */
    private static String singleLine(String value, int maximum) {
        if (value == null) {
            return "";
        }
        return value.substring(0, Math.min(value.length(), maximum))
                .replace('\n', '_').replace('\r', '_').replace('\t', '_');
    }
}
