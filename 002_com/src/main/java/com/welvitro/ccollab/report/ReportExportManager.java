/*
 * Keeps one class-wide map from lowercase format keys to export factories, filled once in the
 * static initializer; callers list the keys or look one up.
 */
package com.welvitro.ccollab.report;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReportExportManager {
	private static final Map<String, IReportExportFactory> reportExportFactories;
	static {
		reportExportFactories = new HashMap<String, IReportExportFactory>();
		// Map format to exporter
		reportExportFactories.put("csv", new CsvReportExportFactory());
		reportExportFactories.put("pdf", new PdfReportExportFactory());
		reportExportFactories.put("xls", new ExcelReportExportFactory());
	}

	/**
	 * Array order follows HashMap iteration and is unspecified.
	 */
	public final static String[] getExportFormats() {
		final Set<String> formats = reportExportFactories.keySet();
		return formats.toArray(new String[formats.size()]);
	}

	/**
	 * Lookup is exact and case-sensitive; an unknown format such as "doc" returns null.
	 */
	public final static IReportExportFactory getFactory(final String format) {		
		return reportExportFactories.get(format);
	}

}
