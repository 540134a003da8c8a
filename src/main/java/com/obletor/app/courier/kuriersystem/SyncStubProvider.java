/*
 * Gives the sync framework a content provider for AUTHORITY without holding any data. onCreate
 * reports success. Query, type and insert calls return null, and delete and update report zero
 * rows.
 */
package com.obletor.app.courier.kuriersystem;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Provider of the sync authority; the sync keeps no data in it.
 */
public class SyncStubProvider extends ContentProvider {
    /**
     * LoginActivity passes this string to every call that sets up or removes the sync.
     */
    public static final String AUTHORITY = "com.obletor.app.courier.kuriersystem.provider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
