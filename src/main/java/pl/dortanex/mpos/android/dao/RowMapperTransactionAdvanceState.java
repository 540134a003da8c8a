/*
 * Converts a payment's state change to ContentValues and back through the RowMapper pair, keeping
 * three text columns.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import pl.dortanex.mpos.payment.model.TransactionAdvanceState;

/**
 * Maps the last state change of a payment to three columns of its transaction_history row.
 */
public class RowMapperTransactionAdvanceState implements RowMapper<TransactionAdvanceState> {

    @Override
    public ContentValues createContentValuesFromObject(TransactionAdvanceState state) {
        ContentValues values = new ContentValues();
        // These three column names must match the names read back in createObjectFromCursor, or
        // the round trip loses a value.
        values.put("previousState", state.getPreviousState());
        values.put("stateTransition", state.getStateTransition());
        values.put("newState", state.getNewState());
        return values;
    }

    @Override
    public TransactionAdvanceState createObjectFromCursor(Cursor cursor) {
        // Columns are looked up by name, not position, so their order in the query does not
        // matter.
        return new TransactionAdvanceState(cursor.getString(cursor.getColumnIndex("previousState")),
                cursor.getString(cursor.getColumnIndex("stateTransition")),
                cursor.getString(cursor.getColumnIndex("newState")));
    }
}
