/*
 * Converts a DCC offer to the dccInfo* columns of a transaction row and back. Rate and margin are
 * kept as decimal text and rebuilt with the BigDecimal constructor, so exact decimal values
 * survive without floating-point rounding. Amounts are stored as longs. Reading needs a cursor
 * whose query also selects both currency joins under the prefixes taken from RowMapperPaymentData.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.math.BigDecimal;

import pl.dortanex.mpos.tms.api.DCCInfo;

/**
 * Maps the accepted DCC offer to the dccInfo* columns of transaction_history. The card currency is
 * stored by code and read from the joined cardCurrency columns; the merchant currency is the
 * transaction's own, read from the merchantCurrency columns.
 */
public class RowMapperDCCInfo implements RowMapper<DCCInfo> {

    /**
     * One currency mapper per join alias; each reads only the columns carrying its own prefix.
     */
    private final RowMapperPOSCurrency rowMapperCardCurrency = new RowMapperPOSCurrency(RowMapperPaymentData.CARD_CURRENCY_PREFIX);
    private final RowMapperPOSCurrency rowMapperMerchantCurrency = new RowMapperPOSCurrency(RowMapperPaymentData.MERCHANT_CURRENCY_PREFIX);

    @Override
    public ContentValues createContentValuesFromObject(DCCInfo dccInfo) {
        ContentValues values = new ContentValues();
        // Only the card currency's code is written, so getCardCurrency must not be null. The
        // merchant currency is not written here.
        values.put("dccInfoCardCurrency", dccInfo.getCardCurrency().getCode());
        // toPlainString avoids exponent notation; for example, a rate of 0.00000012 is stored as
        // "0.00000012", not "1.2E-7".
        values.put("dccInfoConversionRate", dccInfo.getConversionRate() != null ? dccInfo.getConversionRate().toPlainString() : null);
        values.put("dccInfoMargin", dccInfo.getMargin() != null ? dccInfo.getMargin().toPlainString() : null);
        values.put("dccInfoMerchantAmount", dccInfo.getMerchantAmount());
        values.put("dccInfoCardAmount", dccInfo.getCardAmount());
        return values;
    }

    @Override
    public DCCInfo createObjectFromCursor(Cursor cursor) {
        DCCInfo dccInfo = new DCCInfo();
        dccInfo.setCardCurrency(rowMapperCardCurrency.createObjectFromCursor(cursor));
        dccInfo.setMerchantCurrency(rowMapperMerchantCurrency.createObjectFromCursor(cursor));
        String conversionRate = cursor.getString(cursor.getColumnIndex("dccInfoConversionRate"));
        // A NULL column leaves the value unset instead of making the BigDecimal constructor fail
        // on null.
        if (conversionRate != null) {
            dccInfo.setConversionRate(new BigDecimal(conversionRate));
        }
        String margin = cursor.getString(cursor.getColumnIndex("dccInfoMargin"));
        if (margin != null) {
            dccInfo.setMargin(new BigDecimal(margin));
        }
        dccInfo.setMerchantAmount(cursor.getLong(cursor.getColumnIndex("dccInfoMerchantAmount")));
        dccInfo.setCardAmount(cursor.getLong(cursor.getColumnIndex("dccInfoCardAmount")));
        return dccInfo;
    }
}
