/*
 * Integer message ids for starting, stopping, syncing and rebuilding the realtime bridge, and for
 * its state, snapshot, message and resync events; the private constructor keeps the class from
 * being instantiated.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

/**
 * Message id constants for the ms_ws realtime connection bridge.
 */
public final class WsProtocol
{
    private WsProtocol()
    {
    }

    public static final int MSG_START = 510;

    public static final int MSG_STOP = 511;

    public static final int MSG_SYNC = 513;

    public static final int MSG_REBUILD = 512;

    public static final int MSG_STATE = 503;

    public static final int MSG_SNAPSHOT = 502;

    public static final int MSG_MESSAGE = 504;

    public static final int MSG_RESYNC = 505;
}
