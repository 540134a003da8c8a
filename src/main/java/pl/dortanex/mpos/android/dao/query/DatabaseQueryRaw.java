/*
 * Holds a raw SQL statement with its bound arguments and runs it through rawQuery on the database
 * passed in.
 */
package pl.dortanex.mpos.android.dao.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lombok.Builder;

public class DatabaseQueryRaw implements DatabaseQueryStrategy {

    private final String[] args;
    private final String rawQuery;

    @Builder
    DatabaseQueryRaw(String[] args, String rawQuery) {
        // Arguments bind to the '?' placeholders of the query in order.
        this.args = args;
        this.rawQuery = rawQuery;
    }

    @Override
    public Cursor performDBQuery(SQLiteDatabase db) {
        return db.rawQuery(
                rawQuery,
                args
        );
    }

}
