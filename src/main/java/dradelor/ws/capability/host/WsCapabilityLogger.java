package dradelor.ws.capability.host;

/** Optional sink for structured library diagnostics. */
public interface WsCapabilityLogger {
    /**
     * Receives the level and finished single-line text that would otherwise go to logcat.
     */
    void log(int level, String message);
}
