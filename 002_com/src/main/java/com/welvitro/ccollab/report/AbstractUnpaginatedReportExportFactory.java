/*
 * Base for export formats without paginated output; subclasses supply everything else.
 */
package com.welvitro.ccollab.report;

public abstract class AbstractUnpaginatedReportExportFactory implements IReportExportFactory
{
	@Override
	public boolean isPaginated()
	{
		return false;
	}
}
