/*
 * Covers PluginLogger's two modes. Before init, and when the HLog class cannot be loaded,
 * getVersion is empty and send reaches no listener. After init finds HLog, the version comes from
 * it and send forwards there; here that cancels and reports error -1. Level filtering is checked
 * through Robolectric's ShadowLog. The second test loads PluginLogger through a fresh class loader
 * so its static state starts over. It shows that a failed lookup is retried by a later init.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.support.plugin.hlog;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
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
        // Resets the static fields so init runs again even if another test in this JVM already
        // initialised the class.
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
        // Before init, send calls no listener method, as the final event list shows.
        PluginLogger.send(new String[] {"2026-12-16"}, listener);
        assertEquals("", PluginLogger.getVersion());

        PluginLogger.init(RuntimeEnvironment.getApplication());
        assertEquals("stand-in", PluginLogger.getVersion());
        PluginLogger.send(new String[] {"2026-12-16"}, listener);
        assertEquals(List.of("cancel", "detectError -1"), events);

        ShadowLog.clear();
        // At WARNING level the info line is dropped and only the warning and the error reach Log.
        PluginLogger.setLogLevel(PluginLogger.LEVEL_WARNING);
        PluginLogger.i("plog", "hidden");
        PluginLogger.w("plog", "shown %d", 1);
        PluginLogger.e("plog", "failed", new IllegalStateException("x"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("plog");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("shown 1", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        // Restores the static level so later tests in the same JVM see every level.
        PluginLogger.setLogLevel(PluginLogger.LEVEL_ALL);
    }

    /** Loads this package afresh, with HLog missing until the plugin is "downloaded". */
    @Test
    public void initFindsHLogOnceItArrives() throws Exception {
        // An array, so the anonymous loader reads a flag the test flips later.
        boolean[] downloaded = {false};
        ClassLoader parent = getClass().getClassLoader();
        String pkg = PluginLogger.class.getPackage().getName() + ".";
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Hides HLog until the flag is set, as if the class were not installed.
                if (!downloaded[0] && name.equals("dradelor.sdk.huan.log.HLog")) {
                    throw new ClassNotFoundException(name);
                }
                // Only classes in PluginLogger's package are defined afresh here; everything else,
                // including HLog once allowed, comes from the parent.
                if (!name.startsWith(pkg)) {
                    return super.loadClass(name, resolve);
                }
                // Takes the per-name lock and returns an earlier definition, because defining the
                // same class twice in one loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    // Reads the class bytes from the parent's resources and defines them in this
                    // loader, giving the copy its own static fields.
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // Reflection is needed because this Class is distinct from the PluginLogger the test was
        // compiled against.
        Class<?> logger = loader.loadClass(PluginLogger.class.getName());
        logger.getMethod("init", Context.class).invoke(null, RuntimeEnvironment.getApplication());
        // The first init could not load HLog, so it fell back and the version is empty.
        assertEquals("", logger.getMethod("getVersion").invoke(null));
        downloaded[0] = true;
        // After HLog becomes loadable a second init switches to it, showing that init retries
        // rather than keeping the first failure.
        logger.getMethod("init", Context.class).invoke(null, RuntimeEnvironment.getApplication());
        assertEquals("stand-in", logger.getMethod("getVersion").invoke(null));
    }
}
