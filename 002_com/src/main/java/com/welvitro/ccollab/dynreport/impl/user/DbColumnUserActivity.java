/*
 * Report column for the seconds of activity each user logged, summed by a correlated subquery on
 * the activity table. A DbFilterUserActivity can register itself with the column; its low and high
 * dates then narrow the activities by start time and are bound as parameters, so the parameterless
 * getFieldSql works only when no bound is set.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnAgeSeconds;
import com.welvitro.html.table.IDataColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The seconds of activity a user logged on reviews, within the period of the activity filter
 * registered with the column (all time if none is).
 */
public class DbColumnUserActivity extends AbstractDbColumn {
    /**
     * Null until registerFilter is called; the column then reads the filter's current dates each
     * time SQL is built.
     */
    private DbFilterUserActivity filter;

    public DbColumnUserActivity() {
        super("activity", UserDbColumnSingletons.GROUP_USER, DbTableBaseUser.SINGLETON);
    }

    void registerFilter(DbFilterUserActivity filter) {
        this.filter = filter;
    }

    @Override
    public IDataColumn getDataColumn() {
        return new DataColumnAgeSeconds("Activity");
    }

    /**
     * The period is bound as parameters: use getFieldSql(dialect, params) when one is set.
     */
    @Override
    public String getFieldSql(IDatabaseDialect dialect) {
        List<Object> params = new ArrayList<Object>();
        String sql = getFieldSql(dialect, params);
        // A period produces placeholders whose values this overload cannot hand back, so it fails
        // instead of returning SQL with unbound parameters.
        if (!params.isEmpty()) {
            throw new UnsupportedOperationException("getFieldSql() without parameters is unsupported.");
        }
        return sql;
    }

    @Override
    public String getFieldSql(IDatabaseDialect dialect, List<Object> params) {
        String activity = dialect.getNormalizedTableName("activity");
        StringBuilder sql = new StringBuilder("(SELECT ").append(dialect.getSqlSumFunction("a.activity_durationsecs"))
                .append(" FROM ").append(activity).append(" a WHERE a.activity_userid = ")
                .append(getTable().getAlias()).append(".user_id");
        Date low = filter == null ? null : filter.getLow();
        Date high = filter == null ? null : filter.getHigh();
        if (low != null) {
            sql.append(" AND a.activity_startsecs >= ?");
            // Milliseconds become whole seconds by integer division, so 1,500,999 ms binds 1500.
            params.add(low.getTime() / 1000);
        }
        if (high != null) {
            // The upper bound is exclusive, so an activity is counted when its start is at or
            // after low and before high.
            sql.append(" AND a.activity_startsecs < ?");
            params.add(high.getTime() / 1000);
        }
        return sql.append(")").toString();
    }
}
