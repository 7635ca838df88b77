/*
 * Builds a JSON description of this device, wraps it as the data field of a request body and POSTs
 * it to a fixed sync endpoint, returning the server's reply. syncDeviceInfoRaw makes the blocking
 * request; syncDeviceInfo parses its text into a JSONObject, and syncDeviceInfoAsync runs that on
 * an IO pool and reports through Callback. buildData gathers the fields: a device ID, version data
 * from PackageManager, a LAN IPv4 address from network interfaces or GatewayUtils, and a name from
 * a FileKVStore.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sunrain.toolkit.utils.EncryptUtils;
import com.sunrain.toolkit.utils.ThreadUtils;
import com.sunrain.toolkit.utils.Utils;
import com.sunrain.toolkit.utils.net.HttpRequest;

import dradelor.sdk.core.InitConfig;
import dradelor.sdk.support.runtime.device.DeviceIdManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 小柚投屏设备信息同步工具
 * <p>
 * 功能说明：
 * 1. 收集以下内容的设备信息：
 * 设备名称
 * IP 地址
 * APK 版本
 * 连接方式
 * 系统版本
 * 版本名称
 * 版本 Code
 * 渠道信息
 * 2. 将设备信息封装为 JSONObject（data 节点）；
 * 3. 将 data 赋给外层 JSONObject 的 data 字段，得到请求体 JSON；
 * 4. 使用 POST 发送到设备信息同步接口；
 * 5. 返回服务端返回的 JSON 字符串。
 */
public final class IxvaTraDeviceInfoSyncUtils {
    private static final String TAG = "--==>";
    private static final String SYNC_DEVICE_INFO_URL =
            "https://api.example/device/syncDeviceInfo";
    /**
     * Sent as appVersion and fixed in code, independent of the installed package's version.
     */
    private static final String APP_VERSION = "3.0.0";
    /**
     * Key read from the "dlna_name_kv_store" FileKVStore by getDeviceName.
     */
    private static final String DLNA_NAME = "dlna_name";
    /**
     * Applied to both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15_000;

    private IxvaTraDeviceInfoSyncUtils() {
    }

    /**
     * 同步设备信息（同步方式）
     *
     * @return 服务端返回的 JSON 对象
     */
    public static JSONObject syncDeviceInfo()  throws Exception {
        // Throws JSONException if the reply is not a JSON object, even after a successful HTTP
        // status.
        return new JSONObject(syncDeviceInfoRaw());
    }

    /**
     * 同步设备信息（同步方式）
     *
     * @return 服务端返回的 JSON 字符串
     */
    public static String syncDeviceInfoRaw() throws Exception {
        JSONObject data = buildData();

        JSONObject body = new JSONObject();
        body.putOpt("data", data);

        HttpRequest request = HttpRequest.post(SYNC_DEVICE_INFO_URL, false)
                .connectTimeout(TIMEOUT_MS)
                .readTimeout(TIMEOUT_MS)
                .useCaches(false)
                .header("Content-Type", "application/json");
        request.header("Accept", "application/json");

        // The body has data as its only key, e.g. {"data":{"deviceId":...}}.
        request.send(body.toString());
        // The body is read before the status check so that error replies can be put into the
        // exception message.
        String responseText = request.body("UTF-8");

        // Any status that ok() rejects becomes a RuntimeException carrying code, message and body.
        if (!request.ok()) {
            throw new RuntimeException("syncDeviceInfo fail: "
                    + request.code() + " " + request.message() + ", body: " + responseText);
        }

        Log.i(TAG, "syncDeviceInfo response: " + responseText);
        return responseText;
    }

    /**
     * 异步同步设备信息，通过回调返回结果
     */
    public static void syncDeviceInfoAsync(final Callback callback) {
        // Runs on the shared IO pool, so both callbacks are invoked on that worker thread, not the
        // caller's.
        ThreadUtils.getIoPool().execute(() -> {
            try {
                JSONObject responseJson = syncDeviceInfo();
                if (callback != null) {
                    callback.onSuccess(responseJson);
                }
            } catch (Throwable t) {
                // Catching Throwable covers HTTP failures, JSON parse errors and runtime errors
                // alike; onError gets only the message, which can be null.
                Log.e(TAG, "syncDeviceInfo error", t);
                if (callback != null) {
                    callback.onError(t.getMessage());
                }
            }
        });
    }

    private static JSONObject buildData() throws Exception {
        String deviceId = getDeviceId(Utils.getApp());
        String packageName = Utils.getApp().getPackageName();
        // Looked up once and sent under three keys: apkVersion, versionCode and verCode.
        int verCode = getVersionCode(Utils.getApp(),packageName );
        JSONObject data = new JSONObject();
        data.putOpt("deviceId", deviceId);
        data.putOpt("ip", getLocalAreaNetworkIp());
        data.putOpt("port", "38838");
        data.putOpt("apkVersion", verCode);
        data.putOpt("remoteConnectType", "ws");
        data.putOpt("androidApiLevel", Build.VERSION.SDK_INT);
        data.putOpt("versionName", getVersionName(Utils.getApp(),packageName));
        data.putOpt("versionCode", verCode);
        data.putOpt("buildBrand", emptyToDefault(Build.BRAND));
        data.putOpt("buildModel", emptyToDefault(Build.MODEL));
        data.putOpt("buildDevice", emptyToDefault(Build.DEVICE));
        // The same deviceId is sent a second time under devicedum.
        data.putOpt("devicedum", deviceId);
        // This packageName field is a fixed literal, not the packageName variable used for the
        // version lookups.
        data.putOpt("packageName", "es.tv.huan.escast");
        data.putOpt("appVersion", APP_VERSION);
        data.putOpt("channelCode", emptyToDefault(InitConfig.getDefault().getChannel()));
        data.putOpt("verCode", verCode);
        data.putOpt("deviceName", getDeviceName());
        Log.i(TAG, "ixvatra/device/syncDeviceInfo is：" + data.toString());
        return data;
    }

    private static String getDeviceId(Context context) {
        String deviceId = "";

        // Case-insensitive substring match on the brand; Locale.ROOT keeps the lowercasing
        // independent of the device locale.
        boolean isTclDevice = (Build.BRAND != null)
                && Build.BRAND.toLowerCase(Locale.ROOT).contains("tcl");

        if (isTclDevice) {
            try {
                // A non-empty token from the provider's "dum" column is MD5-hashed to a hex
                // string; an empty one leaves deviceId empty.
                String dum = DeviceTokenUtils.getInfo(context.getContentResolver(), "dum");
                if (!TextUtils.isEmpty(dum)) {
                    deviceId = EncryptUtils.encryptMD5ToString(dum);
                }
            } catch (Throwable t) {
                Log.w(TAG, "get tcl dum failed", t);
            }
        }

        // Falls back to DeviceIdManager when no token was found, reading it failed, or the result
        // equals the literal "000"; brands that fail the check always take this path.
        if (TextUtils.isEmpty(deviceId) || "000".equals(deviceId)) {
            deviceId = DeviceIdManager.getInstance().getDeviceId();
        }

        return emptyToDefault(deviceId);
    }

    private static String getVersionName(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return emptyToDefault(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "get versionName failed", e);
            // The versionName field becomes "" when the package cannot be found.
            return "";
        }
    }

    private static int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "get versionCode failed", e);
            // -1 marks a package lookup failure and is then sent in all three version fields.
            return -1;
        }
    }

    private static String getDeviceName() {
        String dlnaName= new FileKVStore(Utils.getApp(),"dlna_name_kv_store").getString(DLNA_NAME, "");
        // A stored name is sent trimmed; a blank or missing one gives the fixed prefix followed by
        // getIpAddress's "_" plus the address's last segment.
        return dlnaName.trim().isEmpty()?"小柚投屏"+getIpAddress():dlnaName.trim();
    }

    private static String emptyToDefault(String value) {
        return value == null ? "" : value;
    }

    private static String getIpAddress() {
        String ip = "";
        String address = "";
        String hostIpv6 = "";
        // Interfaces are tried in the order wlan0, en0, vpn, and an IPv6 address is derived only
        // for the first two.
        Map<String, String> mapIp = GatewayUtils.getIp(Utils.getApp());
        if (mapIp.containsKey("wlan0")) {
            ip = mapIp.get("wlan0");
            hostIpv6 = GatewayUtils.getHostIpv6(mapIp.get("wlan0_ipv6"));
        } else if (mapIp.containsKey("en0")) {
            ip = mapIp.get("en0");
            hostIpv6 = GatewayUtils.getHostIpv6(mapIp.get("en0_ipv6"));
        } else if (mapIp.containsKey("vpn")) {
            ip = mapIp.get("vpn");
        }
        if (TextUtils.isEmpty(ip) && TextUtils.isEmpty(hostIpv6)) {
            address = "";
        } else {
            // IPv4 is preferred over IPv6. When neither exists, address stays "".
            if (!TextUtils.isEmpty(ip)) {
                address = ip;
            } else if (!TextUtils.isEmpty(hostIpv6)) {
                address = hostIpv6;
            } else if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(hostIpv6)) {
                address = ip;
            }
        }
        // The result always starts with "_", even when address is empty.
        return "_" + GatewayUtils.extractLastSegment(address);
    }

    private static String getLocalAreaNetworkIp() {
        // Scans network interfaces directly first; the GatewayUtils map is only a fallback, with
        // the same wlan0, en0, vpn order.
        String ip = findIpv4ByInterface("wlan0", "en0", "vpn");
        if (!TextUtils.isEmpty(ip)) {
            return ip;
        }
        Map<String, String> mapIp = GatewayUtils.getIp(Utils.getApp());
        if (!TextUtils.isEmpty(mapIp.get("wlan0"))) {
            return mapIp.get("wlan0");
        }
        if (!TextUtils.isEmpty(mapIp.get("en0"))) {
            return mapIp.get("en0");
        }
        if (!TextUtils.isEmpty(mapIp.get("vpn"))) {
            return mapIp.get("vpn");
        }
        return "";
    }

    private static String findIpv4ByInterface(String... interfaceNames) {
        for (String name : interfaceNames) {
            String ip = findIpv4ByInterface(name);
            if (!TextUtils.isEmpty(ip)) {
                return ip;
            }
        }
        return "";
    }

    private static String findIpv4ByInterface(String interfaceName) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);
            if (nif == null) {
                return "";
            }
            Enumeration<InetAddress> addresses = nif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && addr.isSiteLocalAddress()) {
                    return addr.getHostAddress();
                }
            }
        } catch (Throwable t) {
            // Lookup errors are logged and treated as no address, so the caller moves on to the
            // next interface name.
            Log.w(TAG, "find local ip failed for interface: " + interfaceName, t);
        }
        return "";
    }

    /**
     * Receives the outcome of syncDeviceInfoAsync on the IO pool thread.
     */
    public interface Callback {
        void onSuccess(JSONObject result);

        void onError(String message);
    }
}
