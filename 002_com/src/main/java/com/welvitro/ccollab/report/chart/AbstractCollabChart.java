package com.welvitro.ccollab.report.chart;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.streams.ITypedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * A chart of data read from the database, drawn as a PNG image that the page holds inline.
 */
public abstract class AbstractCollabChart {

    private final Map<String, String> parameters = new HashMap<String, String>();
    private int chartWidthInPixels = 400;
    private int chartHeightInPixels = 300;
    private boolean hasAxisLabels = false;

    /**
     * The settings that choose the chart's data.
     */
    protected Map<String, String> getParameters() {
        return parameters;
    }

    protected Engine getEngine() {
        return CollabReusable.getEngine(null);
    }

    public void setChartWidthInPixels(int chartWidthInPixels) {
        this.chartWidthInPixels = chartWidthInPixels;
    }

    public void setChartHeightInPixels(int chartHeightInPixels) {
        this.chartHeightInPixels = chartHeightInPixels;
    }

    public void setHasAxisLabels(boolean hasAxisLabels) {
        this.hasAxisLabels = hasAxisLabels;
    }

    protected boolean hasAxisLabels() {
        return hasAxisLabels;
    }

    protected abstract ITypedInputStream<?> getResultStream();

    /**
     * @return the chart of the rows of {@link #getResultStream()}
     */
    protected abstract JFreeChart createChart() throws IOException;

    /**
     * @return an HTML image element showing the chart
     */
    public String getImgElementForChart() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ChartUtilities.writeChartAsPNG(png, createChart(), chartWidthInPixels, chartHeightInPixels);
        return "<img width=\"" + chartWidthInPixels + "\" height=\"" + chartHeightInPixels + "\" alt=\"\" src=\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\">";
    }
}
