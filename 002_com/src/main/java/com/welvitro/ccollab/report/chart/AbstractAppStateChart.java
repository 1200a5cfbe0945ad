/*
 * Keeps an optional start date in the chart's string parameter map as epoch milliseconds and
 * passes it as the lower bound of the application-state-log report query.
 */
package com.welvitro.ccollab.report.chart;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;

public abstract  class AbstractAppStateChart extends AbstractCollabChart{

    private static final String PARAM_START_DATE = "startDate";

    public AbstractAppStateChart setStartDate(Date start) {
            if (start == null) {
                getParameters().remove(PARAM_START_DATE);
            } else {
                getParameters().put(PARAM_START_DATE, String.valueOf(start.getTime()));
            }
            return this;
    }

    public Date getStartDate() {
        // Stored values at or below zero, including the -1 default, read as no start date, so a
        // start exactly at the epoch (stored as "0") comes back as null.
        long millis = NumberUtils.convertLong(getParameters().get(PARAM_START_DATE), -1L);
        if (millis <= 0L) {
            return null;
        }
        return UtcDateUtils.UTC(millis);
    }

    @Override
    protected ITypedInputStream<ICollaboratorStoredProcedures.ApplicationStateLogEntry> getResultStream() {
        // The second argument is always null here, so only the start date narrows the query.
        return getEngine().getImplData().getStoredProcedures().queryReportApplicationStateLog(
                getStartDate(), null);
    }
}
