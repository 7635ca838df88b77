package dradelor.sdk.support.args;

import java.util.HashMap;

/** Stand-in for the host runtime's EsMap: a plain map with the push members that are called. */
public class EsMap extends HashMap<String, Object> {
    public void pushInt(String key, int value) {
        put(key, value);
    }

    public void pushString(String key, String value) {
        put(key, value);
    }

    public void pushBoolean(String key, boolean value) {
        put(key, value);
    }

    public void pushMap(String key, EsMap value) {
        put(key, value);
    }

    public void pushObject(String key, Object value) {
        put(key, value);
    }

    public void pushAll(EsMap values) {
        putAll(values);
    }
}
