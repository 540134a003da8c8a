/*
 * One SQLite query, run on a given database, returning its cursor.
 */
package pl.dortanex.mpos.android.dao.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface DatabaseQueryStrategy {

    Cursor performDBQuery(SQLiteDatabase db);
}
