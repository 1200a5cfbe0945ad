package com.welvitro.ccollab.report;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRExporter;

/**
 * Initializes the proper configuration for exporting to a particular type of data file from a report
 */
public interface IReportExportFactory
{
	/**
	 * Whether or not this export format supports paginated output
	 */
	public boolean isPaginated();

	/**
	 * @return The file extension for the exported file.
	 */
	public String getFileExtension();

	/**
	 * An instance of the prepared JR exporter.  This method should call all needed setters, including
	 * setting parameters on the exporter.
	 */
	public JRExporter getExporter();

	/**
	 * A human readable name of the export format.
	 */
	public String getName();

	/**
	 * Prepares a response with the appropriate content type and charset as needed
	 */
	public void prepareResponse(HttpServletResponse response);

	/**
	 * Prepares an output stream for write as needed (for example, write a BOM for the data).
	 */
	public void prepareOutputStream(OutputStream output) throws IOException;
}
