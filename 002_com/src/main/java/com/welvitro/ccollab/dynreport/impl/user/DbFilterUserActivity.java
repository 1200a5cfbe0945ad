/*
 * Filters users by whether they had any activity. Although it extends the date filter, it ignores
 * the range and emits SQL that requires the column value to be non-null and above zero. When it is
 * built on a DbColumnUserActivity, the constructor registers the filter with that column.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Filter for matching Users who had some activity.
 * Matches rows whose activity duration is not null and greater than zero.
 */
public class DbFilterUserActivity extends DbFilterDate {

    public DbFilterUserActivity(IDbColumn filterColumn, TimeZone timezone) {
        super(filterColumn, timezone);
        registerWithColumn(filterColumn);
    }

    private void registerWithColumn(IDbColumn column) {
        if (column instanceof DbColumnUserActivity) {
            DbColumnUserActivity activityCol = (DbColumnUserActivity) column;
            activityCol.registerFilter(this);
        }
    }

    @Override
    protected Date getLow() {
        return super.getLow();
    }

    @Override
    protected Date getHigh() {
        return super.getHigh();
    }

    @Override
    public String getSql(IDatabaseDialect dialect, Engine engine, List<Object> params) {
        // The column SQL appears twice in the condition. Its bind parameters are therefore
        // collected on their own and appended twice, so they stay in line with the placeholders in
        // order.
        List<Object> durationParams = new ArrayList<Object>();
        String duration = getColumn().getFieldSql(dialect, durationParams);
        params.addAll(durationParams);
        params.addAll(durationParams);

        return duration + " IS NOT NULL" + " AND " + duration + " > " + dialect.getIntegerConstant(0);
    }
}
