/*
 * Builds the reply for a JS bridge promise as a map with code, message, data and success entries,
 * then resolves the promise with it. The constructor sets code 0 and an empty message, and pushes
 * the data map into result under "data". put calls add entries to that data map, while singleData
 * instead puts one value under "data" in result. sendSuccess and sendFailed both resolve rather
 * than reject and differ only in the success flag. Both do nothing when no promise was given.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.plugin.v2;

import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.args.EsMap;

/** 进行Promise回调数据结构的 统计使用 */
public class PromiseHolder {
    /** JSbridge回写给js端的结果 */
    private final EsMap result = new EsMap();
    /** 真实数据 */
    private final EsMap data = new EsMap();
    /** JSbridge 句柄 */
    private EsPromise promise;

    public PromiseHolder() {
        code(0).message("");
        result.pushMap("data", data);
    }

    public PromiseHolder(EsPromise promise) {
        this();
        this.promise = promise;
    }

    public static PromiseHolder create(EsPromise promise) {
        return new PromiseHolder(promise);
    }

    public static PromiseHolder create() {
        return new PromiseHolder();
    }

    /** 设置错误代码 */
    public PromiseHolder code(int code) {
        result.pushInt("code", code);
        return this;
    }

    /** 设置错误消息 */
    public PromiseHolder message(String message) {
        result.pushString("message", message);
        return this;
    }

    /** 设置返回的单个数据 */
    public PromiseHolder singleData(Object v) {
        // As in put, a value that cannot be stored is replaced by the exception message.
        try {
            result.pushObject("data", v);
        } catch (Exception e) {
            e.printStackTrace();
            result.pushObject("data", e.getMessage());
        }
        return this;
    }

    /** 添加返回数据 */
    public PromiseHolder put(EsMap v) {
        data.pushAll(v);
        return this;
    }

    /** 添加返回数据 */
    public PromiseHolder put(String k, Object v) {
        try {
            data.pushObject(k, v);
        } catch (Exception ex) {
            data.pushObject(k, ex.getMessage());
        }
        return this;
    }

    public EsMap getData() {
        return data;
    }

    /** 发送成功结果 */
    public void sendSuccess() {
        // A holder made with create() has no promise, so its result is built but never delivered.
        if (promise == null) return;
        result.pushBoolean("success", true);
        promise.resolve(result);
    }

    public void sendFailed() {
        if (promise == null) return;
        result.pushBoolean("success", false);
        promise.resolve(result);
    }
}
