/*
 * Converts preauthorization details to and from a transactionPreauthInfo row, keeping null dates
 * and a null card-currency amount as SQL NULL in both directions. isPreauthorizationInfoInRow
 * tells whether a joined row actually carries this data. createValidPreauthorizationInfo builds
 * the details from the transaction itself when none were stored.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import pl.dortanex.mpos.model.MPOSTransactionBase;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.PreauthorizationInfo;

/**
 * Maps a transactionPreauthInfo row, joined to its transaction by transactionFkId. Dates are epoch
 * milliseconds.
 */
public class RowMapperPreauthorizationInfo implements RowMapper<PreauthorizationInfo> {

    @Override
    public ContentValues createContentValuesFromObject(PreauthorizationInfo info) {
        // transactionFkId is not set here; AndroidMposDao adds the transaction's local id before
        // upserting.
        ContentValues values = new ContentValues();
        // A null date stays NULL instead of failing on getTime.
        values.put("completionTime", info.getCompletionTime() != null ? info.getCompletionTime().getTime() : null);
        values.put("lastIncrementalDate", info.getLastIncrementalDate() != null ? info.getLastIncrementalDate().getTime() : null);
        values.put("currentAmount", info.getCurrentAmount());
        values.put("currentAmountInCardCurrency", info.getCurrentAmountInCardCurrency());
        return values;
    }

    @Override
    public PreauthorizationInfo createObjectFromCursor(Cursor cursor) {
        // This amount can be NULL, so it is checked with isNull; currentAmount is read without a
        // check.
        int amountInCardCurrencyIndex = cursor.getColumnIndex("currentAmountInCardCurrency");
        return PreauthorizationInfo.builder()
                .completionTime(getDate(cursor, "completionTime"))
                .lastIncrementalDate(getDate(cursor, "lastIncrementalDate"))
                .currentAmount(cursor.getLong(cursor.getColumnIndex("currentAmount")))
                .currentAmountInCardCurrency(cursor.isNull(amountInCardCurrencyIndex) ? null : cursor.getLong(amountInCardCurrencyIndex))
                .build();
    }

    /**
     * False when the left join found no preauthorization row.
     */
    public boolean isPreauthorizationInfoInRow(Cursor cursor) {
        // Checks transactionFkId because it is the table's primary key: it is non-null in every
        // stored row and NULL only when the join matched nothing.
        return !cursor.isNull(cursor.getColumnIndex("transactionFkId"));
    }

    /**
     * For a preauthorization stored without its info: the current amount is the authorized one.
     */
    public PreauthorizationInfo createValidPreauthorizationInfo(MPOSTransactionBase tran) {
        // Sets only the amounts; completionTime and lastIncrementalDate stay unset. For example,
        // an accepted DCC transaction of amount 1000 with card amount 250 gives currentAmount 1000
        // and currentAmountInCardCurrency 250. Without accepted DCC, the second amount is null.
        return PreauthorizationInfo.builder()
                .currentAmount(tran.getAmount())
                .currentAmountInCardCurrency(tran.getDccStatus() == DCCStatus.DCC_ACCEPTED && tran.getDccInfo() != null
                        ? tran.getDccInfo().getCardAmount() : null)
                .build();
    }

    private static Date getDate(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A NULL column gives null, otherwise a Date from the stored milliseconds.
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }
}
