package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils;

import android.content.Context;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 网卡地址工具
 */
public final class GatewayUtils {
    private static final String TAG = "--==>";

    private GatewayUtils() {
    }

    /**
     * Maps each up interface's name to its first IPv4 address, and name + "_ipv6" to its first
     * IPv6 address (with any %scope suffix). A lookup failure leaves the map as filled so far.
     */
    public static Map<String, String> getIp(Context context) {
        Map<String, String> result = new HashMap<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !result.containsKey(nif.getName())) {
                        result.put(nif.getName(), addr.getHostAddress());
                    } else if (addr instanceof Inet6Address && !result.containsKey(nif.getName() + "_ipv6")) {
                        result.put(nif.getName() + "_ipv6", addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "get ip failed", e);
        }
        return result;
    }

    /** The address without its %scope suffix; "" for null or empty. */
    public static String getHostIpv6(String address) {
        if (address == null || address.isEmpty()) {
            return "";
        }
        int scope = address.indexOf('%');
        return scope < 0 ? address : address.substring(0, scope);
    }

    /** What follows the last '.' or ':', e.g. "20" for 192.168.1.20; "" for null or empty. */
    public static String extractLastSegment(String address) {
        if (address == null || address.isEmpty()) {
            return "";
        }
        return address.substring(Math.max(address.lastIndexOf('.'), address.lastIndexOf(':')) + 1);
    }
}
