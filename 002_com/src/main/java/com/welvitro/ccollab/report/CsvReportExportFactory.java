/*
 * Exports reports as unpaginated CSV, creating a new JRCsvExporter on each call and marking the
 * output as UTF-8.
 */
package com.welvitro.ccollab.report;

import com.welvitro.util.UnicodeUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;

public class CsvReportExportFactory extends AbstractUnpaginatedReportExportFactory
{
	@Override
	public String getFileExtension()
	{
		return "csv";
	}

	@Override
	public JRExporter getExporter()
	{
		return new JRCsvExporter();
	}

	@Override
	public String getName()
	{
		return "CSV";
	}

	@Override
	public void prepareResponse(HttpServletResponse response)
	{
		// UTF-8 matches the byte order mark written to the stream.
		response.setCharacterEncoding("UTF-8");
	}

	@Override
	public void prepareOutputStream( OutputStream output ) throws IOException
	{
		// This must run before the exporter writes, so the mark is the first bytes of the file.
		output.write(UnicodeUtils.getBomUtf8());
	}
}
