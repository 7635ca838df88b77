package dradelor.sdk.support.runtime.device;

/**
 * Stand-in for the host runtime's DeviceIdManager: the device id comes from the system property
 * "dradelor.deviceId", empty by default.
 */
public final class DeviceIdManager {
    private static final DeviceIdManager INSTANCE = new DeviceIdManager();

    private DeviceIdManager() {
    }

    public static DeviceIdManager getInstance() {
        return INSTANCE;
    }

    public String getDeviceId() {
        return System.getProperty("dradelor.deviceId", "");
    }
}
