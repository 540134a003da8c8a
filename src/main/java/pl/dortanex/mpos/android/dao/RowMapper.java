package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps an object to the columns of its row and back.
 */
public interface RowMapper<T> {

    ContentValues createContentValuesFromObject(T object);

    T createObjectFromCursor(Cursor cursor);
}
