/*
 * Exports reports as paginated xls files, creating a new JRXlsExporter on each call and keeping
 * the base's no-op response and stream preparation.
 */
package com.welvitro.ccollab.report;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

public class ExcelReportExportFactory extends AbstractPaginatedReportExportFactory
{
	@Override
	public String getFileExtension()
	{
		return "xls";
	}

	@Override
	public JRExporter getExporter()
	{
		return new JRXlsExporter();
	}

	@Override
	public String getName()
	{
		return "Excel";
	}
}
