/*
 * Constants shared by WsCapabilityHost and its plugin clients: the bind action, protocol version,
 * a frame size cap, the client request codes (1 to 3), the host event codes (101 to 105) and the
 * Bundle keys that carry their fields.
 */
package dradelor.ws.capability.host;

final class CapabilityProtocol {
    static final String BIND_ACTION = "dradelor.ws.capability.BIND";
    static final int VERSION = 1;
    /**
     * Frames longer than 65,536 chars are rejected by SEND and are logged only by length.
     */
    static final int MAX_TEXT_CHARS = 64 * 1024;

    static final int REGISTER = 1;
    static final int UNREGISTER = 2;
    static final int SEND = 3;
    static final int REGISTER_RESULT = 101;
    static final int CONNECTED = 102;
    static final int DISCONNECTED = 103;
    static final int RECEIVE = 104;
    static final int SEND_RESULT = 105;

    static final String ID = "id";
    static final String ACTIONS = "actions";
    static final String VERSION_KEY = "version";
    static final String REQUEST_ID = "requestId";
    static final String GENERATION = "generation";
    static final String DEVICE_ID = "deviceId";
    static final String SECURE_TRANSPORT = "secureTransport";
    static final String TEXT = "text";
    static final String ERROR = "error";

    private CapabilityProtocol() {
    }
}
