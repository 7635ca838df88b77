/*
 * Logging contract shared by the real HLog-backed logger and the EmptyLogger fallback, so
 * PluginLogger can swap one for the other behind its static methods. Levels run v, d, i, w, e, f,
 * each with a plain-message form and a format-with-args form; w, e and f also accept a Throwable.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.support.plugin.hlog;

/** 接口: 定义日志记录的通用行为，实现多态性。 */
public interface ILogger {
  String getVersion();

  void setLogLevel(int level);

  void v(String tag, String message);

  void v(String tag, String format, Object... args);

  void d(String tag, String message);

  void d(String tag, String format, Object... args);

  void i(String tag, String message);

  void i(String tag, String format, Object... args);

  void w(String tag, String message);

  void w(String tag, String format, Object... args);

  void w(String tag, String format, Throwable tr);

  void w(String tag, String format, Throwable tr, Object... args);

  void e(String tag, String message);

  void e(String tag, String format, Object... args);

  void e(String tag, String format, Throwable tr);

  void e(String tag, String format, Throwable tr, Object... args);

  void f(String tag, String message);

  void f(String tag, String format, Object... args);

  void f(String tag, String format, Throwable tr);

  void f(String tag, String format, Throwable tr, Object... args);

  void flush();

  /**
   * Reports its outcome through the listener's callbacks rather than a return value.
   */
  void send(String[] dates, PluginLogger.SendListener listener);
}
