package dradelor.sdk.core;

/**
 * Stand-in for the host runtime's InitConfig: the channel comes from the system property
 * "dradelor.channel", empty by default.
 */
public final class InitConfig {
    private static final InitConfig DEFAULT = new InitConfig();

    private InitConfig() {
    }

    public static InitConfig getDefault() {
        return DEFAULT;
    }

    public String getChannel() {
        return System.getProperty("dradelor.channel", "");
    }
}
