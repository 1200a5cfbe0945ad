/*
 * Column filter whose value is a point in time relative to now, computed afresh on every read
 * rather than fixed when the filter is built.
 */
package com.welvitro.database;

import java.util.Date;

public class CriteriaDateFilter extends CriteriaFilter {
    
    private final FilterDateConstant filterValue;

    public CriteriaDateFilter(String columnName, FilterDateConstant filterValue, Operator operator, boolean isFilterValueAnotherColumn) {
        super(columnName, filterValue, operator, isFilterValueAnotherColumn);
        this.filterValue = filterValue;
    }

    @Override
    public Date getFilterValue() {
        // The date is recomputed on each call, so repeated reads of one filter return steadily
        // later dates.
        return this.filterValue.getValue();
    }

    public static enum FilterDateConstant {
        
        /**
         * All offsets are negative, pointing into the past; MONTH_AGO is a flat 30 days:
         * 30*24*3600*1000 = 2,592,000,000 ms before now.
         */
        HOUR_AGO(-3600 * 1000L), DAY_AGO(-24 * 3600 * 1000L), WEEK_AGO(-7 * 24 * 3600 *1000L), MONTH_AGO(-30 * 24 * 3600 * 1000L);

        private long millsChange;
        
        FilterDateConstant(long millsChange) {
            this.millsChange = millsChange;
        }

        /**
         * returns time value from now with predefined millseconds difference
         */
        public Date getValue() {
            return changeTime(this.millsChange);
        }

        private Date changeTime(long mills) {
            // Adds the offset to the current system time in milliseconds.
            return new Date(new Date().getTime() + mills);
        }
    }
}
