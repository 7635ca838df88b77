/*
 * The single row's columns come from whatever tcl.devicetoken.* system properties are set at query
 * time; with none set, the cursor has no columns and one empty row.
 */
package com.tcl.xian.StartandroidService;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TCL device token provider: its one row holds a column for each system property
 * "tcl.devicetoken.&lt;column&gt;", with that property's value. Used by tests only.
 */
public class MyContentProvider extends ContentProvider {
    private static final String PREFIX = "tcl.devicetoken.";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                columns.add(name.substring(PREFIX.length()));
                values.add(System.getProperty(name));
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
