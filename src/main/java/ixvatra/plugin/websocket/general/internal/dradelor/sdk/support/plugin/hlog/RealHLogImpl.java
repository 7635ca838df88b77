/*
 * Adapts the static HLog logging API to the ILogger interface. Each leveled method (v, d, i, w, e,
 * f) passes its tag, message or format string, optional Throwable and varargs unchanged to the
 * HLog method of the same shape, and level, flush and version calls are relayed the same way. The
 * only real logic is in send, which wraps a PluginLogger.SendListener in an HLog.SendListener so
 * upload events reach the plugin-side listener. The class has no fields, so every instance behaves
 * alike and all logging state lives inside HLog.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.support.plugin.hlog;

import android.util.Log;

import dradelor.sdk.huan.log.HLog;

import java.util.ArrayList;

/**
 * 真实 HLog 实现，所有调用直接转发给 HLog。
 */
public class RealHLogImpl implements ILogger {

    public RealHLogImpl() {
        // Uses android.util.Log directly rather than HLog, so this construction message goes to
        // logcat at debug level under the PluginLogger tag regardless of HLog's level setting.
        Log.d("PluginLogger", "RealHLogImpl instantiated! Safe to use HLog.");
    }

    @Override
    public String getVersion() {
        return HLog.getVersion();
    }

    @Override
    public void setLogLevel(int logLevel) {
        // The int is handed over as is; which values are valid and how they filter output is
        // decided by HLog, not checked here.
        HLog.setLogLevel(logLevel);
    }

    @Override
    public void v(String tag, String msg) {
        HLog.v(tag, msg);
    }

    @Override
    public void v(String tag, String msgFormat, Object... args) {
        // The varargs array is forwarded as one array argument, so HLog receives exactly the
        // caller's args, including an empty array when nothing follows the format.
        HLog.v(tag, msgFormat, args);
    }

    @Override
    public void d(String tag, String msg) {
        HLog.d(tag, msg);
    }

    @Override
    public void d(String tag, String msgFormat, Object... args) {
        HLog.d(tag, msgFormat, args);
    }

    @Override
    public void i(String tag, String msg) {
        HLog.i(tag, msg);
    }

    @Override
    public void i(String tag, String msgFormat, Object... args) {
        HLog.i(tag, msgFormat, args);
    }

    @Override
    public void w(String tag, String msg) {
        HLog.w(tag, msg);
    }

    @Override
    public void w(String tag, String msgFormat, Object... args) {
        HLog.w(tag, msgFormat, args);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        HLog.w(tag, msg, tr);
    }

    /**
     * With a Throwable before the varargs, a formatted message can carry a stack trace; Java
     * selects this overload over the plain varargs one when the third argument's static type is a
     * Throwable.
     */
    @Override
    public void w(String tag, String msgFormat, Throwable tr, Object... args) {
        HLog.w(tag, msgFormat, tr, args);
    }

    @Override
    public void e(String tag, String msg) {
        HLog.e(tag, msg);
    }

    @Override
    public void e(String tag, String msgFormat, Object... args) {
        HLog.e(tag, msgFormat, args);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        HLog.e(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msgFormat, Throwable tr, Object... args) {
        HLog.e(tag, msgFormat, tr, args);
    }

    @Override
    public void f(String tag, String msg) {
        HLog.f(tag, msg);
    }

    @Override
    public void f(String tag, String msgFormat, Object... args) {
        HLog.f(tag, msgFormat, args);
    }

    @Override
    public void f(String tag, String msg, Throwable tr) {
        HLog.f(tag, msg, tr);
    }

    @Override
    public void f(String tag, String msgFormat, Throwable tr, Object... args) {
        HLog.f(tag, msgFormat, tr, args);
    }

    @Override
    public void flush() {
        HLog.flush();
    }

    /**
     * A null listener is allowed, in which case HLog.send is called with a null listener and no
     * events come back.
     */
    @Override
    public void send(String[] dates, final PluginLogger.SendListener listener) {
        HLog.SendListener hlistener = null;
        if (listener != null) {
            // The anonymous adapter captures the final listener parameter and forwards each of the
            // fourteen HLog callbacks to the method of the same name with identical arguments; it
            // adds no thread switching, so the plugin listener runs on whatever thread HLog calls
            // it from.
            hlistener = new HLog.SendListener() {
                @Override
                public void onDetectSuccess(boolean needUpLoad, String[] dates) {
                    listener.onDetectSuccess(needUpLoad, dates);
                }

                @Override
                public void onDetectError(int errCode, String errMsg) {
                    listener.onDetectError(errCode, errMsg);
                }

                @Override
                public void onSendCancel() {
                    listener.onSendCancel();
                }

                @Override
                public void onCancelSuccess() {
                    listener.onCancelSuccess();
                }

                @Override
                public void onCancelFail(int ret, String msg) {
                    listener.onCancelFail(ret, msg);
                }

                @Override
                public void onSendStart(ArrayList<String> paths) {
                    // The paths list is passed by reference, so the plugin listener sees the same
                    // list object HLog supplied.
                    listener.onSendStart(paths);
                }

                @Override
                public void onSendComplete() {
                    listener.onSendComplete();
                }

                @Override
                public void onSendFail(int ret, String msg) {
                    listener.onSendFail(ret, msg);
                }

                @Override
                public void onItemSendStart(int index, String name) {
                    listener.onItemSendStart(index, name);
                }

                @Override
                public void onItemProgress(int index, long soFarBytes, long totalBytes) {
                    // Byte counts pass through unchanged; any percentage is left to the listener,
                    // for example 512 of 2048 bytes gives 25 percent.
                    listener.onItemProgress(index, soFarBytes, totalBytes);
                }

                @Override
                public void onItemSuccess(int index) {
                    listener.onItemSuccess(index);
                }

                @Override
                public void onItemFail(int index, int ret, String msg) {
                    listener.onItemFail(index, ret, msg);
                }

                @Override
                public void onItemPostSuccess(int index) {
                    listener.onItemPostSuccess(index);
                }

                @Override
                public void onItemPostFail(int index) {
                    listener.onItemPostFail(index);
                }
            };
        }
        // Called whether or not a listener was supplied; the dates array goes to HLog unchanged.
        HLog.send(dates, hlistener);
    }
}
