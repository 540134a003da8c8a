/*
 * Holds the parts of a single-table query and runs it against the SQLite database passed in,
 * returning the resulting cursor to the caller.
 */
package pl.dortanex.mpos.android.dao.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lombok.Builder;

public class DatabaseQueryComplex implements DatabaseQueryStrategy {

    private final String tableName;
    private final String where;
    private final String[] args;
    private final String orderBy;

    @Builder
    DatabaseQueryComplex(String tableName, String where, String[] args, String orderBy) {
        this.tableName = tableName;
        this.where = where;
        // Each argument fills one '?' placeholder in the where clause, in order.
        this.args = args;
        this.orderBy = orderBy;
    }

    @Override
    public Cursor performDBQuery(SQLiteDatabase db) {
        // The null columns argument selects every column. The two null arguments after args mean
        // no GROUP BY and no HAVING clause.
        return db.query(
                tableName,
                null,
                where,
                args,
                null,
                null,
                orderBy
        );
    }

}
