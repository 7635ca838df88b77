/*
 * Tests FileKVStore, which keeps typed values in a properties file under files/kv_store. A second
 * store opened with the same name reads the first one's writes, which shows that each put reaches
 * the file. Reads parse the stored text leniently, and a save has to take the file lock before it
 * touches the file.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileKVStoreTest {
    @Test
    public void putGetRemoveAndClear() {
        FileKVStore store = new FileKVStore(RuntimeEnvironment.getApplication(), "test");
        store.putString("name", "TV");
        store.putBoolean("on", true);
        store.putInt("count", 7);
        // A fresh instance over the same name has to read from disk, so this checks persistence
        // rather than an in-memory map.
        FileKVStore reopened = new FileKVStore(RuntimeEnvironment.getApplication(), "test");
        assertEquals("TV", reopened.getString("name", ""));
        assertTrue(reopened.getBoolean("on", false));
        assertEquals(7, reopened.getInt("count", 0));

        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so getInt falls back to the given
        // default of -1.
        store.putString("count", "3000000000");
        assertEquals(-1, store.getInt("count", -1));
        store.putString("on", "yes");
        // The test expects false here, not the default true, so any stored text other than "true"
        // reads as false.
        assertFalse(store.getBoolean("on", true));

        store.remove("name");
        assertEquals("none", store.getString("name", "none"));
        store.clear();
        // After clear no key is left, so the default is returned again.
        assertTrue(store.getBoolean("on", true));
    }

    /** A reader (here in this JVM) holds the shared lock; a save must not empty the file under it. */
    @Test
    public void saveLeavesTheFileAloneUntilItHoldsTheLock() throws Exception {
        FileKVStore store = new FileKVStore(RuntimeEnvironment.getApplication(), "locked");
        store.putString("name", "TV");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kv_store/locked.properties");
        try (RandomAccessFile reader = new RandomAccessFile(file, "r");
             FileLock held = reader.getChannel().lock(0L, Long.MAX_VALUE, true)) {
            store.clear();
            // fail throws an AssertionError, so it escapes the catch for
            // OverlappingFileLockException and the test fails.
            fail("the lock is held elsewhere");
        } catch (OverlappingFileLockException expected) {
        }
        assertEquals("TV", store.getString("name", ""));
    }
}
