/*
 * Writes a currency as the plain code, codeAlpha and minorUnit columns, and reads it back from a
 * joined row whose columns carry an alias prefix. getAllColumnsWithPrefixAndAsSyntax produces the
 * SELECT list that creates those aliased names. createObjectFromCursor looks up the same names
 * through getColumnNameWithPrefix from RowMapperWithPrefix, so the two must agree on the format.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * Maps a row of the currency table. Read through a join, its columns carry the alias as prefix,
 * e.g. merchantCurrency_code.
 */
public class RowMapperPOSCurrency extends RowMapperWithPrefix<POSCurrency> {

    /**
     * These names feed the SELECT builder. A new currency column has to be added here and in both
     * mapping methods.
     */
    private static final String[] COLUMNS = {"code", "codeAlpha", "minorUnit"};

    public RowMapperPOSCurrency(String prefix) {
        super(prefix);
    }

    /**
     * For example "merchantCurrency.code AS merchantCurrency_code, ...".
     */
    public static String getAllColumnsWithPrefixAndAsSyntax(String prefix) {
        StringBuilder sb = new StringBuilder();
        for (String column : COLUMNS) {
            // The separator goes only between items; a prefix p gives "p.code AS p_code,
            // p.codeAlpha AS p_codeAlpha, p.minorUnit AS p_minorUnit".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(prefix).append('.').append(column).append(" AS ").append(prefix).append('_').append(column);
        }
        return sb.toString();
    }

    @Override
    public ContentValues createContentValuesFromObject(POSCurrency currency) {
        ContentValues values = new ContentValues();
        // Written without a prefix, matching the currency table's own columns.
        values.put("code", currency.getCode());
        values.put("codeAlpha", currency.getCodeAlpha());
        values.put("minorUnit", currency.getMinorUnit());
        return values;
    }

    /**
     * Null when the joined currency is missing.
     */
    @Override
    public POSCurrency createObjectFromCursor(Cursor cursor) {
        int codeIndex = cursor.getColumnIndex(getColumnNameWithPrefix("code"));
        // Only code is checked. When it is present, the other two columns are read as they are.
        if (cursor.isNull(codeIndex)) {
            return null;
        }
        return new POSCurrency(cursor.getString(codeIndex),
                cursor.getString(cursor.getColumnIndex(getColumnNameWithPrefix("codeAlpha"))),
                cursor.getInt(cursor.getColumnIndex(getColumnNameWithPrefix("minorUnit"))));
    }
}
