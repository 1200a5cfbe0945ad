/*
 * Base for export formats that support paginated output; its response and stream preparation do
 * nothing, so subclasses supply only extension, exporter and name.
 */
package com.welvitro.ccollab.report;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

abstract public class AbstractPaginatedReportExportFactory implements IReportExportFactory
{
	@Override
	public boolean isPaginated()
	{
		return true;
	}

	@Override
	public void prepareResponse( HttpServletResponse response )
	{
	}

	@Override
	public void prepareOutputStream( OutputStream output ) throws IOException
	{
	}
}
