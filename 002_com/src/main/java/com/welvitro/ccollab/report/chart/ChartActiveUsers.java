/*
 * Reads application state log entries from the result stream that AbstractAppStateChart supplies.
 * For each calendar day, it plots the largest count of users active in the past month among that
 * day's snapshots. Axis titles appear only when axis labels are enabled.
 */
package com.welvitro.ccollab.report.chart;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures.ApplicationStateLogEntry;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The users active in the month before each day, day by day.
 */
public class ChartActiveUsers extends AbstractAppStateChart {

    @Override
    protected JFreeChart createChart() throws IOException {
        TimeSeries series = new TimeSeries("Active users", Day.class);
        ITypedInputStream<ApplicationStateLogEntry> entries = getResultStream();
        try {
            for (ApplicationStateLogEntry entry = entries.read(); entry != null; entry = entries.read()) {
                // Day(Date) places the snapshot in a calendar day of the JVM's default time zone.
                Day day = new Day(entry.getSnapshotDate());
                // One day can have several snapshots, and the series keeps only the highest:
                // snapshots of 12, 15 and 9 on the same day leave 15.
                Number known = series.getValue(day);
                int value = entry.getNumUsersActivePastMonth();
                if (known == null || known.intValue() < value) {
                    series.addOrUpdate(day, value);
                }
            }
        } finally {
            // Closing in finally releases the stream even when a read throws.
            entries.close();
        }
        return ChartFactory.createTimeSeriesChart("Users Active in Past 30 Days", hasAxisLabels() ? "Day" : null,
                hasAxisLabels() ? "Users" : null, new TimeSeriesCollection(series), false, false, false);
    }
}
