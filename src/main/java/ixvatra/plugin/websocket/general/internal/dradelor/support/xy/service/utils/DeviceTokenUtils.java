/*
 * Reads one named column from the first row that a content provider returns for a fixed URI,
 * turning every failure into an empty string.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * 设备令牌工具
 */
public final class DeviceTokenUtils {
    private static final Uri DEVICE_TOKEN_URI = Uri.parse("content://com.tcl.xian.StartandroidService.MyContentProvider/devicetoken");

    private DeviceTokenUtils() {

    }

    /**
     * 获取设备令牌
     */
    public static String getInfo(ContentResolver contentResolver, String key) {
        // Null inputs return before any query is made, so callers always get a non-null String.
        if (contentResolver == null || key == null) return "";

        Cursor cursor = null;

        String value = "";

        try {
            cursor = contentResolver.query(DEVICE_TOKEN_URI, null, null, null, null);

            // Only the first row is read, so an empty cursor or an unknown column name leaves
            // value as "".
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(key);
                // 按列名获取值（避免 cursor[1] 这种下标）
                if (columnIndex > -1) {
                    value = cursor.getString(columnIndex);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // getString can return null for a NULL cell, and that is mapped to "" here as well.
        return value != null ? value : "";
    }
}
