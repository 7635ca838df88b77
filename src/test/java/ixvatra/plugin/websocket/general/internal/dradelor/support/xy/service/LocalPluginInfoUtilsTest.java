/*
 * Checks that LocalPluginInfoUtils reports engine libraries and plugins found under the app_rpk
 * folder. For each library it reports the name, a version taken from a subfolder name and an md5
 * taken from a file name inside .md5. For each plugin it reports the name and version subfolder,
 * or only the name when there is no subfolder. When nothing is installed, both calls return "[]".
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalPluginInfoUtilsTest {
    @Test
    public void readsSoAndPluginVersionsFromTheFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("[]", LocalPluginInfoUtils.getSoVersionInfo(context));
        assertEquals("[]", LocalPluginInfoUtils.getPluginVersionInfo(context));

        // app_rpk lives in the app data directory, the parent of getFilesDir.
        File rpk = new File(context.getFilesDir().getParentFile(), "app_rpk");
        assertTrue(new File(rpk, "libs/engine/.md5").mkdirs());
        assertTrue(new File(rpk, "libs/engine/.md5/d41d8cd9").createNewFile());
        assertTrue(new File(rpk, "libs/engine/2.1.0").mkdirs());
        assertTrue(new File(rpk, "plugins/cast/1.4").mkdirs());
        assertTrue(new File(rpk, "plugins/empty").mkdirs());

        String so = LocalPluginInfoUtils.getSoVersionInfo(context);
        // The .md5 folder is read for the hash, not counted as a version folder, so version is
        // 2.1.0.
        assertTrue(so, so.contains("name=engine") && so.contains("version=2.1.0") && so.contains("md5=d41d8cd9"));
        String plugins = LocalPluginInfoUtils.getPluginVersionInfo(context);
        assertTrue(plugins, plugins.contains("{name=empty}"));
        assertTrue(plugins, plugins.contains("name=cast") && plugins.contains("version=1.4"));
    }
}
