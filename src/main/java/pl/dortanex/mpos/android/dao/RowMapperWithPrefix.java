/*
 * Base for row mappers whose column names carry a prefix. getColumnNameWithPrefix joins prefix and
 * column with an underscore, so "merchantCurrency" and "code" give "merchantCurrency_code", and a
 * null prefix returns the bare name.
 */
package pl.dortanex.mpos.android.dao;

public abstract class RowMapperWithPrefix<T> implements RowMapper<T> {
    private String separator = "_";
    private final String prefix;

    public RowMapperWithPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSeparator() {
        return separator;
    }

    public String getPrefix() {
        return prefix;
    }

    protected String getColumnNameWithPrefix(String columnName) {
        if (prefix == null) {
            return columnName;
        }
        return prefix + separator + columnName;
    }

}
