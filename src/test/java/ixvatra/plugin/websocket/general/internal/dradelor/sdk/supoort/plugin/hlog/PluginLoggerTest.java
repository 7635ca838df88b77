package ixvatra.plugin.websocket.general.internal.dradelor.sdk.supoort.plugin.hlog;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginLoggerTest {
    @Test
    public void initPicksHLogAndForwardsLevelsAndSend() {
        ReflectionHelpers.setStaticField(PluginLogger.class, "sIsInit", false);
        ReflectionHelpers.setStaticField(PluginLogger.class, "sLogger", new EmptyLogger());
        List<String> events = new ArrayList<>();
        PluginLogger.SendListener listener = new PluginLogger.SendListener() {
            @Override
            public void onSendCancel() {
                events.add("cancel");
            }

            @Override
            public void onDetectError(int errCode, String errMsg) {
                events.add("detectError " + errCode);
            }
        };
        PluginLogger.send(new String[] {"2026-12-16"}, listener);
        assertEquals("", PluginLogger.getVersion());

        PluginLogger.init(RuntimeEnvironment.getApplication());
        assertEquals("stand-in", PluginLogger.getVersion());
        PluginLogger.send(new String[] {"2026-12-16"}, listener);
        assertEquals(List.of("cancel", "detectError -1"), events);

        ShadowLog.clear();
        PluginLogger.setLogLevel(PluginLogger.LEVEL_WARNING);
        PluginLogger.i("plog", "hidden");
        PluginLogger.w("plog", "shown %d", 1);
        PluginLogger.e("plog", "failed", new IllegalStateException("x"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("plog");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("shown 1", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        PluginLogger.setLogLevel(PluginLogger.LEVEL_ALL);
    }
}
