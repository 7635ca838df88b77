/*
 * Persists string key/value pairs in one properties file per store name, with booleans and ints
 * stored as their string forms. Each put or remove reloads the whole file, changes one entry and
 * rewrites the file, so no state is cached in memory and every read sees the latest saved content.
 * Reads hold a shared file lock and writes an exclusive one.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * 基于 Java Properties 的文件 KV 存储。
 */
public class FileKVStore {

    private static final String TAG = "--==>";
    /**
     * The file name is kvName plus ".properties", so two instances built with the same name read
     * and write the same data.
     */
    private final File file;

    public FileKVStore(Context context, String kvName) {
        // 存储在 /data/data/<package>/files/kv_store/<kvName>.properties
        File dir = new File(context.getFilesDir(), "kv_store");
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if the folder is missing, loads return empty
            // Properties and saves log an IOException.
            dir.mkdirs();
        }
        this.file = new File(dir, kvName + ".properties");
    }

    public void putString(String key, String value) {
        Properties props = loadAll();
        // Properties is a Hashtable, so a null key or value throws NullPointerException here.
        props.setProperty(key, value);
        save(props);
    }

    public String getString(String key, String defValue) {
        Properties props = loadAll();
        String val = props.getProperty(key);
        return val != null ? val : defValue;
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        // Any stored text other than "true" (ignoring case) reads as false, e.g. "yes" gives false
        // rather than defValue.
        String val = getString(key, null);
        return val != null ? Boolean.parseBoolean(val) : defValue;
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public int getInt(String key, int defValue) {
        String val = getString(key, null);
        if (val == null) {
            return defValue;
        }
        try {
            // Non-numeric or out-of-range text such as "2147483648" falls back to defValue.
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void remove(String key) {
        Properties props = loadAll();
        props.remove(key);
        save(props);
    }

    public void clear() {
        // Writes an empty properties file rather than deleting the file.
        save(new Properties());
    }

    private Properties loadAll() {
        Properties props = new Properties();
        // A missing file means an empty store, so getters return their defaults.
        if (!file.exists()) {
            return props;
        }

        // 加上文件锁避免读写冲突
        try (FileInputStream fis = new FileInputStream(file);
             FileLock lock = fis.getChannel().lock(0L, Long.MAX_VALUE, true)) {
            props.load(fis);
        } catch (IOException e) {
            // Read errors are only logged, so callers get defaults instead of an exception.
            Log.e(TAG, "FileKVStore load error", e);
        }
        return props;
    }

    private void save(Properties props) {
        // Opened for append and emptied only once the exclusive lock is held, so no reader sees
        // a half-written file.
        try (FileOutputStream fos = new FileOutputStream(file, true);
             FileLock lock = fos.getChannel().lock()) {
            fos.getChannel().truncate(0L);
            props.store(fos, null);
        } catch (IOException e) {
            Log.e(TAG, "FileKVStore save error", e);
        }
    }
}
