/*
 * Stores a TransactionType as its constant name in a transactionType column and reads it back with
 * valueOf, which throws for a NULL column or a name with no matching constant. The two static
 * helpers return parameterized INSERT statements whose placeholders bind in column order: userId
 * then transactionType, or userId, deviceId, then transactionType.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import pl.dortanex.mpos.tms.api.TransactionType;

public class RowMapperTransactionType implements RowMapper<TransactionType> {

    @Override
    public ContentValues createContentValuesFromObject(TransactionType type) {
        ContentValues values = new ContentValues();
        values.put("transactionType", type.name());
        return values;
    }

    @Override
    public TransactionType createObjectFromCursor(Cursor cursor) {
        String transactionName = cursor.getString(cursor.getColumnIndex("transactionType"));
        return TransactionType.valueOf(transactionName);
    }

    public static String getSqlInsertStatementForUserTransactionTypes() {
        return "INSERT INTO userTransactionTypes" +
                " (userId,"
                + "transactionType)" +
                " VALUES (?,?);";
    }

    public static String getSqlInsertStatementForUserTerminalTransactionTypes() {
        return "INSERT INTO userTerminalTransactionTypes" +
                " (userId,"
                + "deviceId,"
                + "transactionType)" +
                " VALUES (?,?,?);";
    }
}
