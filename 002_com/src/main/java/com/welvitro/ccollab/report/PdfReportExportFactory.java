package com.welvitro.ccollab.report;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;

public class PdfReportExportFactory extends AbstractPaginatedReportExportFactory
{
	@Override
	public String getFileExtension()
	{
		return "pdf";
	}

	@Override
	public JRExporter getExporter()
	{
		JRPdfExporter result = new JRPdfExporter();

		// The exporter comes back with PDF version 1.6 already set, so callers need not set it.
		// JasperReports 5.6 reads the version as text.
		result.setParameter( JRPdfExporterParameter.PDF_VERSION, String.valueOf( JRPdfExporterParameter.PDF_VERSION_1_6 ) );

		return result;
	}

	@Override
	public String getName()
	{
		return "PDF";
	}
}
