/*
 * Static logging facade that forwards every call to the single ILogger held in sLogger. sLogger
 * starts as an EmptyLogger, so calls made before init, or while the HLog class cannot be loaded,
 * only reach android.util.Log. init switches sLogger to RealHLogImpl once Class.forName finds the
 * HLog class; after that, later init calls return immediately. The LEVEL constants name integer
 * log levels from 0 for verbose to 6 for none, and SendListener receives the progress of send.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.support.plugin.hlog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class PluginLogger {

  // HLog 日志级别
  public static final int LEVEL_VERBOSE = 0;
  public static final int LEVEL_DEBUG = 1;
  public static final int LEVEL_INFO = 2;
  public static final int LEVEL_WARNING = 3;
  public static final int LEVEL_ERROR = 4;
  public static final int LEVEL_FATAL = 5;
  public static final int LEVEL_NONE = 6;
  /**
   * Shares the value 0 with LEVEL_VERBOSE, so the two are interchangeable wherever a level is
   * passed.
   */
  public static final int LEVEL_ALL = 0;

  /**
   * Every callback has an empty default body, so a listener overrides only the steps it needs.
   * EmptyLogger.send only ever calls onSendCancel.
   */
  public interface SendListener {

    /** 1.日志服务检测结果回调 */
    default void onDetectSuccess(boolean needUpLoad, String[] dates) {}

    default void onDetectError(int errCode, String errMsg) {}

    /** 2.取消检测上传日志结果回调 */
    default void onSendCancel() {}

    default void onCancelSuccess() {}

    default void onCancelFail(int errCode, String errMsg) {}

    /** 3.开始上传检测到的日志 */
    default void onSendStart(ArrayList<String> paths) {}

    default void onSendComplete() {}

    default void onSendFail(int errCode, String errMsg) {}

    // 3.1.每个文件的上传进度
    default void onItemSendStart(int uploadCount, String path) {}

    default void onItemProgress(int uploadCount, long currentSize, long totalSize) {}

    default void onItemSuccess(int uploadCount) {}

    default void onItemFail(int uploadCount, int errCode, String errMsg) {}
    // 3.2.每个文件上传后台成功
    default void onItemPostSuccess(int uploadCount) {}
    // 3.3每个文件上传后台失败
    default void onItemPostFail(int uploadCount) {}
  }

  // 当前使用的日志接口
  private static ILogger sLogger = new EmptyLogger();
  // 标记是否已经执行过初始化方法
  private static boolean sIsInit = false;

  /**
   * 初始化方法
   *
   * @param context 上下文
   */
  public static synchronized void init(Context context) {
    // synchronized plus sIsInit means only the first call that finds HLog installs the logger.
    // sIsInit stays false on the fallback path, so a later call checks for HLog again.
    Log.d("PluginLogger", "init() called. sIsInit=" + sIsInit);
    if (sIsInit) {
      return;
    }

    // 检查HLog类是否存在
    if (checkHasHLog()) {
      // 类存在: 使用“真实实现”
      Log.d("PluginLogger", "init: checkHasHLog == true, will instantiate RealHLogImpl");
      // The only assignment to sLogger after its initializer, so once the real logger is installed
      // it is never switched back to the fallback.
      sLogger = new RealHLogImpl();
      sIsInit = true;
    }
    else {
      // 类不存在: 使用“空实现”
      Log.w("PluginLogger", "init: checkHasHLog == false, waiting for plugin download");
    }
  }

  /**
   * 检查HLog类是否存在
   *
   * @return true=存在, false=不存在
   */
  private static boolean checkHasHLog() {
    boolean ret = false;
    try {
      // Class.forName also initializes the class. Only ClassNotFoundException is caught, so any
      // other error raised while loading or initializing it propagates out of init to its caller.
      Class.forName("dradelor.sdk.huan.log.HLog");
      ret = true;
      Log.d("PluginLogger", "checkHasHLog: success, found dradelor.sdk.huan.log.HLog");
    } catch (ClassNotFoundException e) {
      ret = false;
      Log.e("PluginLogger", "checkHasHLog: ClassNotFoundException for HLog", e);
    }
    return ret;
  }

  // (所有方法都委托给 sLogger 接口，它可能是 Real 或 Empty 的实例)

  public static String getVersion() {
    // Each delegate reads sLogger at call time, so calls made after a successful init reach
    // RealHLogImpl without callers holding a new reference.
    return sLogger.getVersion();
  }

  public static void setLogLevel(int level) {
    sLogger.setLogLevel(level);
  }

  public static void v(String tag, String message) {
    sLogger.v(tag, message);
  }

  public static void v(String tag, String format, Object... args) {
    sLogger.v(tag, format, args);
  }

  public static void d(String tag, String message) {
    sLogger.d(tag, message);
  }

  public static void d(String tag, String format, Object... args) {
    sLogger.d(tag, format, args);
  }

  public static void i(String tag, String message) {
    sLogger.i(tag, message);
  }

  public static void i(String tag, String format, Object... args) {
    sLogger.i(tag, format, args);
  }

  public static void w(String tag, String message) {
    sLogger.w(tag, message);
  }

  public static void w(String tag, String format, Object... args) {
    sLogger.w(tag, format, args);
  }

  public static void w(String tag, String format, Throwable tr) {
    sLogger.w(tag, format, tr);
  }

  public static void w(String tag, String format, Throwable tr, Object... args) {
    sLogger.w(tag, format, tr, args);
  }

  public static void e(String tag, String message) {
    sLogger.e(tag, message);
  }

  public static void e(String tag, String format, Object... args) {
    sLogger.e(tag, format, args);
  }

  public static void e(String tag, String format, Throwable tr) {
    sLogger.e(tag, format, tr);
  }

  public static void e(String tag, String format, Throwable tr, Object... args) {
    sLogger.e(tag, format, tr, args);
  }

  public static void f(String tag, String message) {
    sLogger.f(tag, message);
  }

  public static void f(String tag, String format, Object... args) {
    sLogger.f(tag, format, args);
  }

  public static void f(String tag, String format, Throwable tr) {
    sLogger.f(tag, format, tr);
  }

  public static void f(String tag, String format, Throwable tr, Object... args) {
    sLogger.f(tag, format, tr, args);
  }

  public static void flush() {
    sLogger.flush();
  }

  public static void send(String[] dates, SendListener listener) {
    // Which callbacks fire depends on the current logger; with the fallback, only onSendCancel
    // fires.
    sLogger.send(dates, listener);
  }
}
