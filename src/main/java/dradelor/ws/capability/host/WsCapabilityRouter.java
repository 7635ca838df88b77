/*
 * Routes incoming WebSocket messages to registered capability endpoints by action name, and tracks
 * one connection at a time as a generation number plus a device id. register lets an owner object
 * claim a set of actions. route finds the owner of an action and hands it the raw text. send lets
 * an owner push text out through Sender, but only for actions it owns and only on the current
 * generation. connected and disconnected pass lifecycle events to every endpoint. An endpoint
 * whose callback throws is unregistered, which releases its actions. Every action in a
 * Registration must map back to that owner in actionOwners, and register and unregister keep the
 * two maps in step.
 */
package dradelor.ws.capability.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * WebSocket 多能力路由表。
 */
final class WsCapabilityRouter {

    /**
     * Callbacks a capability implements. If any of them throws, the router does not propagate the
     * exception; it unregisters that endpoint's owner instead.
     */
    interface Endpoint {
        void connected(long generation, String deviceId) throws Exception;
        void disconnected(long generation, String reason) throws Exception;
        void receive(String rawPayload, long generation) throws Exception;
    }

    /** 仅负责发送字符串的窄接口。 */
    interface Sender {
        boolean send(String payload);
    }

    /**
     * One owner's claim: its id, the validated set of action names and its endpoint.
     */
    private static final class Registration {
        final String id;
        final Set<String> actions;
        final Endpoint endpoint;

        Registration(String id, Set<String> actions, Endpoint endpoint) {
            this.id = id;
            this.actions = actions;
            this.endpoint = endpoint;
        }
    }

    private final Set<String> reserved;
    private final Sender sender;
    /**
     * Keyed by owner object equality. Insertion order sets the order in which lifecycle callbacks
     * reach endpoints.
     */
    private final Map<Object, Registration> registrations = new LinkedHashMap<>();
    private final Map<String, Object> actionOwners = new HashMap<>();
    private boolean connected;
    /**
     * Identifies the current connection. send compares it with the caller's value, so text meant
     * for an older connection is refused.
     */
    private long generation;
    private String deviceId = "";

    WsCapabilityRouter(String[] reservedActions, Sender sender) {
        this.reserved = new HashSet<>(Arrays.asList(reservedActions));
        this.sender = sender;
    }

    /**
     * Returns null on success, otherwise an error code. All checks run before any state changes.
     * Example: owner A holds {x,y} and registers again with {y,z}. y passes, because its current
     * owner is A itself. A is then unregistered, which frees x and y, and y and z are mapped to A.
     */
    String register(Object owner, String id, String[] actions, Endpoint endpoint) {
        if (owner == null || endpoint == null || id == null || !id.matches("[A-Za-z0-9_.:-]{1,128}")
                || actions == null || actions.length == 0 || actions.length > 32) {
            return "INVALID_REGISTRATION";
        }
        // An owner that is already registered may register again even at the limit of 64, since
        // its old entry is replaced rather than added to.
        if (!registrations.containsKey(owner) && registrations.size() >= 64) {
            return "REGISTRATION_LIMIT";
        }
        Set<String> declared = new HashSet<>();
        for (String action : actions) {
            // 注册前先完成全部校验，避免第一个非法 action 留下半注册状态。
            if (action == null || !action.matches("[A-Za-z0-9_.:-]{1,128}") || !declared.add(action)) {
                return "INVALID_ACTION";
            }
            if (reserved.contains(action)) return "RESERVED_ACTION";
            Object currentOwner = actionOwners.get(action);
            if (currentOwner != null && !currentOwner.equals(owner)) return "ACTION_IN_USE";
        }
        for (Map.Entry<Object, Registration> entry : registrations.entrySet()) {
            if (!entry.getKey().equals(owner) && entry.getValue().id.equals(id)) {
                return "ID_IN_USE";
            }
        }

        // Removing the old registration first releases actions the owner no longer declares.
        unregister(owner);
        registrations.put(owner, new Registration(id, declared, endpoint));
        for (String action : declared) actionOwners.put(action, owner);
        return null;
    }

    void unregister(Object owner) {
        Registration registration = registrations.remove(owner);
        if (registration == null) return;
        for (String action : registration.actions) actionOwners.remove(action);
    }

    void announce(Object owner) {
        Registration registration = registrations.get(owner);
        if (registration == null || !connected) return;
        try {
            registration.endpoint.connected(generation, deviceId);
        } catch (Exception e) {
            // 回调异常时自动注销该插件。
            unregister(owner);
        }
    }

    void connected(long newGeneration, String authenticatedDeviceId) {
        // If a connection is already live, endpoints first get disconnected for the old generation
        // with reason REPLACED, then connected for the new one.
        if (connected) disconnected("REPLACED");
        generation = newGeneration;
        deviceId = authenticatedDeviceId == null ? "" : authenticatedDeviceId;
        connected = true;
        // Iterates a copy of the keys because announce may unregister an owner, which changes
        // registrations during the loop.
        for (Object owner : new ArrayList<>(registrations.keySet())) announce(owner);
    }

    void disconnected(String reason) {
        if (!connected) return;
        connected = false;
        for (Map.Entry<Object, Registration> entry : new ArrayList<>(registrations.entrySet())) {
            try {
                entry.getValue().endpoint.disconnected(generation, reason);
            } catch (Exception e) {
                unregister(entry.getKey());
            }
        }
    }

    /**
     * Returns true whenever some registration owns the action, even if the payload is dropped
     * because the router is disconnected, or raw is null or longer than
     * CapabilityProtocol.MAX_TEXT_CHARS. Returns false only when no owner is found; an unowned
     * action yields a null owner, and the lookup for null finds nothing.
     */
    boolean route(String action, String raw) {
        Object owner = actionOwners.get(action);
        Registration registration = registrations.get(owner);
        if (registration == null) return false;
        if (connected && raw != null && raw.length() <= CapabilityProtocol.MAX_TEXT_CHARS) {
            try {
                registration.endpoint.receive(raw, generation);
            } catch (Exception e) {
                unregister(owner);
            }
        }
        return true;
    }

    /** 返回 null 表示已成功交给 sender；非 null 表示错误码。 */
    String send(Object owner, long requestedGeneration, String action, String raw) {
        Registration registration = registrations.get(owner);
        // Checks run in this order, so an unregistered owner gets NOT_REGISTERED even while
        // disconnected, and a wrong action is reported before a stale generation.
        if (registration == null) return "NOT_REGISTERED";
        if (!registration.actions.contains(action)) return "ACTION_NOT_OWNED";
        if (!connected) return "WS_DISCONNECTED";
        if (generation != requestedGeneration) return "STALE_CONNECTION";
        try {
            return sender.send(raw) ? null : "WS_SEND_REJECTED";
        } catch (RuntimeException e) {
            return "WS_SEND_FAILED";
        }
    }

    boolean isRegistered(Object owner) {
        return registrations.containsKey(owner);
    }

    String registeredId(Object owner) {
        Registration registration = registrations.get(owner);
        return registration == null ? null : registration.id;
    }

    /**
     * disconnected runs before the maps are cleared, so endpoints still registered receive
     * HOST_STOPPED.
     */
    void close() {
        disconnected("HOST_STOPPED");
        registrations.clear();
        actionOwners.clear();
    }
}
