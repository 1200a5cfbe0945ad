/*
 * Describes one column comparison: a column name, an operator carrying its SQL text, a value, and
 * a flag saying whether that value is another column. All four are final and set only in the
 * constructor. Subclasses can override getFilterValue to supply a derived value instead of the
 * stored one, as the date filter does with its relative time constants.
 */
package com.welvitro.database;

public class CriteriaFilter {

    private final String columnName;
    /**
     * Protected so subclasses can read the raw stored value, which getFilterValue may replace.
     */
    protected final Object filterValue;
    private final Operator operator;
    private final boolean isFilterValueAnotherColumn;

    /**
     * Each constant holds the SQL text for its comparison; LIKE keeps spaces around the keyword so
     * it can sit between operands, while the symbol operators need none.
     */
    public static enum Operator {
        /**
         * =
         */
        EQUAL("="),
        /**
         * >
         */
        GREATER_THAN(">"),
        /**
         * <
         */
        LESS_THAN("<"),
        /**
         * >=
         */
        GREATER_EQUAL(">="),
        /**
         * <=
         */
        LESS_EQUAL("<="),
        /**
         * LIKE
         */
        LIKE(" LIKE "),
        /**
         * !=
         */
        NOT_EQUAL("!=");

        private final String sql;

        private Operator(final String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return this.sql;
        }
    }

    public CriteriaFilter(String columnName, Object filterValue, Operator operator, boolean isFilterValueAnotherColumn) {
        this.columnName = columnName;
        this.filterValue = filterValue;
        this.operator = operator;
        this.isFilterValueAnotherColumn = isFilterValueAnotherColumn;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getFilterValue() {
        return filterValue;
    }

    public Operator getOperator() {
        return operator;
    }

    public boolean isFilterValueAnotherColumn() {
        return isFilterValueAnotherColumn;
    }

    @Override
    public String toString() {
        // The value is wrapped in single quotes whatever its type, so numbers and dates also
        // appear quoted in this output.
        return "CriteriaFilter{" +
                "columnName='" + columnName + '\'' +
                ", filterValue='" + filterValue + '\'' +
                ", operator=" + operator +
                ", isFilterValueAnotherColumn=" + isFilterValueAnotherColumn +
                '}';
    }
}
