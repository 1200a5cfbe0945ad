package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.InputDateFilter;
import com.welvitro.util.DateFormats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the rows whose date column lies in a range of days: from the start of the first day to
 * the start of the last one, the last day itself excluded; either bound may be left open.
 */
public class DbFilterDate extends AbstractDbFilterSingleColumn
{
	private final InputDateFilter input;
	private final TimeZone timeZone;
	private final boolean unixSeconds;

	public DbFilterDate(IDbColumn column, TimeZone timeZone)
	{
		this(column, timeZone, false);
	}

	/**
	 * @param unixSeconds whether the column holds seconds since 1970 rather than a date
	 */
	public DbFilterDate(IDbColumn column, TimeZone timeZone, boolean unixSeconds)
	{
		super(column);
		this.timeZone = timeZone;
		this.unixSeconds = unixSeconds;
		input = new InputDateFilter(timeZone);
		input.setName(getToken());
	}

	@Override
	public InputDateFilter getFormInput(Engine engine)
	{
		input.setTitle(DataModelUtils.replaceCustomLabels(getTitle(), engine.getSystemGlobals()));
		return input;
	}

	@Override
	public boolean isFilterSpecified()
	{
		return getLow() != null || getHigh() != null;
	}

	protected Date getLow()
	{
		return input.getLow();
	}

	protected Date getHigh()
	{
		return input.getHigh();
	}

	@Override
	public String getHumanReadableValue(Engine engine)
	{
		String low = getLow() == null ? "any time" : DateFormats.DATE.format(getLow(), timeZone);
		String high = getHigh() == null ? "any time" : DateFormats.DATE.format(getHigh(), timeZone);
		return "from " + low + " to " + high;
	}

	/**
	 * The bounds are bound as parameters: use getSql(dialect, engine, params).
	 */
	@Override
	public String getSql(IDatabaseDialect dialect, Engine engine)
	{
		throw new UnsupportedOperationException("getSql() without parameters is unsupported.");
	}

	@Override
	public String getSql(IDatabaseDialect dialect, Engine engine, List<Object> params)
	{
		if (!isFilterSpecified())
		{
			return null;
		}
		List<Object> fieldParams = new ArrayList<Object>();
		String field = getColumn().getFieldSql(dialect, fieldParams);
		if (unixSeconds)
		{
			field = dialect.getSqlConvertUnixSecondsToDateTime(field);
		}
		List<String> conditions = new ArrayList<String>(2);
		if (getLow() != null)
		{
			conditions.add(field + " >= ?");
			params.addAll(fieldParams);
			params.add(getLow());
		}
		if (getHigh() != null)
		{
			conditions.add(field + " < ?");
			params.addAll(fieldParams);
			params.add(getHigh());
		}
		return StringUtils.join(conditions, " AND ");
	}
}
