/*
 * Levels 0 to 5 index PRIORITIES, and log drops any message below the level set: after
 * setLogLevel(3), v, d and i print nothing, while w, e and f print. A Throwable's stack trace is
 * appended after a newline. The format variants run String.format before that check, so they
 * format even dropped messages. flush does nothing here.
 */
package dradelor.sdk.huan.log;

import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for the host runtime's HLog: writes to android.util.Log at or above the level set
 * (0 verbose to 5 fatal, 6 none). There is no log server, so send reports a detect error.
 */
public final class HLog {
    private static final int[] PRIORITIES = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT};
    private static volatile int level = 0;

    public interface SendListener {
        void onDetectSuccess(boolean needUpLoad, String[] dates);

        void onDetectError(int errCode, String errMsg);

        void onSendCancel();

        void onCancelSuccess();

        void onCancelFail(int errCode, String errMsg);

        void onSendStart(ArrayList<String> paths);

        void onSendComplete();

        void onSendFail(int errCode, String errMsg);

        void onItemSendStart(int uploadCount, String path);

        void onItemProgress(int uploadCount, long currentSize, long totalSize);

        void onItemSuccess(int uploadCount);

        void onItemFail(int uploadCount, int errCode, String errMsg);

        void onItemPostSuccess(int uploadCount);

        void onItemPostFail(int uploadCount);
    }

    private HLog() {
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    private static void log(int msgLevel, String tag, String msg, Throwable tr) {
        if (msgLevel >= level) {
            Log.println(PRIORITIES[msgLevel], tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        }
    }

    public static void v(String tag, String msg) {
        log(0, tag, msg, null);
    }

    public static void v(String tag, String msgFormat, Object... args) {
        log(0, tag, String.format(msgFormat, args), null);
    }

    public static void d(String tag, String msg) {
        log(1, tag, msg, null);
    }

    public static void d(String tag, String msgFormat, Object... args) {
        log(1, tag, String.format(msgFormat, args), null);
    }

    public static void i(String tag, String msg) {
        log(2, tag, msg, null);
    }

    public static void i(String tag, String msgFormat, Object... args) {
        log(2, tag, String.format(msgFormat, args), null);
    }

    public static void w(String tag, String msg) {
        log(3, tag, msg, null);
    }

    public static void w(String tag, String msgFormat, Object... args) {
        log(3, tag, String.format(msgFormat, args), null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(3, tag, msg, tr);
    }

    public static void w(String tag, String msgFormat, Throwable tr, Object... args) {
        log(3, tag, String.format(msgFormat, args), tr);
    }

    public static void e(String tag, String msg) {
        log(4, tag, msg, null);
    }

    public static void e(String tag, String msgFormat, Object... args) {
        log(4, tag, String.format(msgFormat, args), null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(4, tag, msg, tr);
    }

    public static void e(String tag, String msgFormat, Throwable tr, Object... args) {
        log(4, tag, String.format(msgFormat, args), tr);
    }

    public static void f(String tag, String msg) {
        log(5, tag, msg, null);
    }

    public static void f(String tag, String msgFormat, Object... args) {
        log(5, tag, String.format(msgFormat, args), null);
    }

    public static void f(String tag, String msg, Throwable tr) {
        log(5, tag, msg, tr);
    }

    public static void f(String tag, String msgFormat, Throwable tr, Object... args) {
        log(5, tag, String.format(msgFormat, args), tr);
    }

    public static void flush() {
    }

    public static void send(String[] dates, SendListener listener) {
        if (listener != null) {
            listener.onDetectError(-1, "no log server");
        }
    }
}
