/*
 * Reports whether one of two conditions holds, and starts or stops a keep-alive service addressed
 * by a fixed class name within this app's package. intercept returns true for one configured
 * channel or when overlay permission is granted. startKeepAlive and stopKeepAlive build an
 * explicit Intent to the same component and log failures instead of throwing.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.sunrain.toolkit.utils.Utils;
import com.sunrain.toolkit.utils.log.L;

import dradelor.sdk.core.InitConfig;

public class KillSelfGateway {
    /**
     * Resolved inside this app's own package, so the service has to be declared by this app.
     */
    private final static String KEEP_ALIVE_SERVICE="com.jalrevio.runtime.service.DradelorKeepAliveService";
    public static boolean intercept(Context context) {
        // 指定渠道直接放行
        if (InitConfig.getDefault().getChannel().equalsIgnoreCase("shiyuan")) {
            L.logIF("channel shiyuan");
            return true;
        }
        // 悬浮窗放行
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                L.logDF("has overlay permission");
                // 上面的判断仅限系统 6.0 及以上启用该权限判断
                return true;
            }
        }
        return false;
    }
    /**
     * 启动自定义的 Service (Foreground Service)
     */
    public static void startKeepAlive(Context context) {
        // Below API 30 the method returns without starting anything.
        if (Build.VERSION.SDK_INT < 30) {
            L.logDF("keep_alive skip: API < 30");
            return;
        }
        try {
            Intent i = new Intent();
            ComponentName cn = new ComponentName(Utils.getApp().getPackageName(), KEEP_ALIVE_SERVICE);
            i.setComponent(cn);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way has to call startForeground soon after it starts, or
                // the system stops it with an error.
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
            L.logDF("keep_alive service started");
        } catch (Exception e) {
            // Start failures such as a missing component or background-start limits are logged,
            // not rethrown.
            L.logEF("keep_alive start", e);
        }
    }

    /**
     * 停止自定义的 Service
     */
    public static void stopKeepAlive(Context context) {
        try {
            Intent i = new Intent();
            ComponentName cn = new ComponentName(Utils.getApp().getPackageName(), KEEP_ALIVE_SERVICE);
            i.setComponent(cn);
            // Stopping has no API-level gate, and stopService simply returns false if the service
            // is not running.
            context.stopService(i);
            L.logDF("keep_alive service stopped");
        } catch (Exception e) {
            L.logEF("keep_alive stop", e);
        }
    }

}
