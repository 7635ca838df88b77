/*
 * Stands in for the HLog-backed logger by forwarding each ILogger call to android.util.Log, with
 * every message prefixed by [Fallback]. Fatal calls go to Log.e with an extra [FATAL] marker,
 * because Log has no separate fatal method here. The overloads with args build the text with
 * String.format, which throws when the format does not match its arguments. The overloads taking
 * only a Throwable log the format string as written. setLogLevel and flush change nothing, and
 * send uploads nothing but reports a cancel to its listener.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.support.plugin.hlog;

import android.util.Log;

/**
 * 空实现/静默日志记录器 (Fallback) 作用: 用于HLog服务不可用时，安全地消化所有日志调用，防止空指针异常。
 */
public class EmptyLogger implements ILogger {

  /**
   * Used only for messages about the logger itself; the logging calls use the caller's tag.
   */
  private static final String TAG = EmptyLogger.class.getSimpleName();

  @Override
  public String getVersion() {
    return "";
  }

  @Override
  public void setLogLevel(int level) {
    // The requested level is neither stored nor applied, so every later call still reaches Log at
    // its own level.
    Log.w(TAG, "[Fallback] setLogLevel level");
  }

  @Override
  public void v(String tag, String message) {
    Log.v(tag, "[Fallback] " + message);
  }

  @Override
  public void v(String tag, String format, Object... args) {
    Log.v(tag, "[Fallback] " + String.format(format, args));
  }

  @Override
  public void d(String tag, String message) {
    Log.d(tag, "[Fallback] " + message);
  }

  @Override
  public void d(String tag, String format, Object... args) {
    Log.d(tag, "[Fallback] " + String.format(format, args));
  }

  @Override
  public void i(String tag, String message) {
    Log.i(tag, "[Fallback] " + message);
  }

  @Override
  public void i(String tag, String format, Object... args) {
    Log.i(tag, "[Fallback] " + String.format(format, args));
  }

  @Override
  public void w(String tag, String message) {
    Log.w(tag, "[Fallback] " + message);
  }

  @Override
  public void w(String tag, String format, Object... args) {
    Log.w(tag, "[Fallback] " + String.format(format, args));
  }

  @Override
  public void w(String tag, String format, Throwable tr) {
    Log.w(tag, "[Fallback] " + format, tr);
  }

  @Override
  public void w(String tag, String format, Throwable tr, Object... args) {
    Log.w(tag, "[Fallback] " + String.format(format, args), tr);
  }

  @Override
  public void e(String tag, String message) {
    Log.e(tag, "[Fallback] " + message);
  }

  @Override
  public void e(String tag, String format, Object... args) {
    Log.e(tag, "[Fallback] " + String.format(format, args));
  }

  @Override
  public void e(String tag, String format, Throwable tr) {
    Log.e(tag, "[Fallback] " + format, tr);
  }

  @Override
  public void e(String tag, String format, Throwable tr, Object... args) {
    Log.e(tag, "[Fallback] " + String.format(format, args), tr);
  }

  @Override
  public void f(String tag, String message) {
    Log.e(tag, "[Fallback][FATAL] " + message);
  }

  @Override
  public void f(String tag, String format, Object... args) {
    Log.e(tag, "[Fallback][FATAL] " + String.format(format, args));
  }

  @Override
  public void f(String tag, String format, Throwable tr) {
    Log.e(tag, "[Fallback][FATAL] " + format, tr);
  }

  @Override
  public void f(String tag, String format, Throwable tr, Object... args) {
    Log.e(tag, "[Fallback][FATAL] " + String.format(format, args), tr);
  }

  @Override
  public void flush() {}

  @Override
  public void send(String[] dates, PluginLogger.SendListener listener) {
    // A non-null listener receives onSendCancel once and none of the other SendListener callbacks.
    // Null listeners are skipped.
    Log.w(TAG, "[Fallback] send called but HLog is not ready.");
    // 通知监听者本次发送已取消
    if (listener != null) {
      try {
        listener.onSendCancel();
      } catch (Throwable t) {
        // 防止listener内部的异常影响到当前逻辑
        Log.e(TAG, "Error calling listener.onSendCancel", t);
      }
    }
  }
}
