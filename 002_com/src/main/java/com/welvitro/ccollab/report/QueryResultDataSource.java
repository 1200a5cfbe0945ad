/*
 * Adapts a row stream to a JasperReports data source: next reads one row into currentRecord, and
 * getFieldValue finds the field's position in the name list and returns that column of the current
 * row. At the end of the stream it is closed and dropped, so later next calls return false without
 * reading.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.database.IQueryResultStream;
import org.apache.commons.lang3.ArrayUtils;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * An adapter class for a {@link IQueryResultStream} as a {@link JRDataSource}
 */
public class QueryResultDataSource implements JRDataSource
{
	private IQueryResultStream result;
	private String[] fields;
	private Object[] currentRecord = null;

	public QueryResultDataSource(IQueryResultStream result, String[] fields)
	{
		this.result = result;
		// The copy keeps later changes to the caller's array from shifting column lookups.
		this.fields = fields.clone();
	}

	@Override
	public Object getFieldValue( JRField field ) throws JRException
	{
		String fieldName = field.getName();
		// A name's position must equal its column position; an unknown name gives -1, and the
		// array access then throws.
		int index = ArrayUtils.indexOf( fields, fieldName );
		return currentRecord[index];
	}

	@Override
	public boolean next() throws JRException
	{
		if( result == null )
			return false;
		else
		{
			Object[] next = result.read();
			if( next != null )
			{
				currentRecord = next;
				return true;
			}
			else
			{
				result.close();
				result = null;
				return false;
			}
		}
	}

	/**
	 * For subclasses to respond to a record read
	 * @return The data last read
	 */
	protected Object[] getCurrentRecord()
	{
		return currentRecord;
	}
}
