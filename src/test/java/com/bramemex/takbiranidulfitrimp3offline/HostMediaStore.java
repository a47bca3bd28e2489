/*
 * Keeps each inserted row in memory and answers the insert with the given URI plus a one-based id,
 * so getType can later find that row by its id and report its MIME type.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, which Robolectric has none of: it keeps the rows inserted into it
 * and tells each one's MIME type.
 */
public class HostMediaStore extends ContentProvider {

    /**
     * Row n sits at index n - 1, and RingtoneAndShareTest reads this list directly to find a
     * stored file's path.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the values so later changes by the caller don't alter the stored row.
        rows.add(new ContentValues(values));
        // The id is the new list size, so after two inserts a third gets id 3.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        // Maps the id back to an index: id 3 reads rows.get(2), and an id with no row throws
        // IndexOutOfBoundsException.
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
