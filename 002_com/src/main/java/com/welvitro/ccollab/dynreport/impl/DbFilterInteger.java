/*
 * Turns two optional whole-number inputs into a range condition on one column. The constructor
 * names the filter from its title and lets both bounds be blank with a minimum of zero.
 * getFormInput shows them as one container, low then high. getSql reads each filled bound, scales
 * it by unit into a long, and appends it to the caller's list after the column's own parameters,
 * in the order the placeholders appear.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.AbstractFormInputContainer;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputInteger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the rows whose number column lies in a range, bounds included, either of which may be
 * left open; the inner inputs are named after the filter with "Low" and "High" added. The
 * numbers entered count units of the given number of column units (60 for minutes of a column of
 * seconds).
 */
public class DbFilterInteger extends AbstractDbFilterSingleColumn
{
	/**
	 * Column units per entered unit; each bound is multiplied by it before binding.
	 */
	private final int unit;
	private final InputInteger low = new InputInteger();
	private final InputInteger high = new InputInteger();
	/**
	 * Groups both bounds so the form treats them as one input, printed as low, then "to", then
	 * high.
	 */
	private final AbstractFormInputContainer input = new AbstractFormInputContainer()
	{
		public List<IFormInput> getSub()
		{
			return Arrays.<IFormInput>asList(low, high);
		}

		@Override
		public void printFormElement(FormContainer container, HtmlWriter out) throws IOException
		{
			low.printFormElement(container, out);
			out.print("&nbsp;to&nbsp;");
			high.printFormElement(container, out);
		}
	};

	public DbFilterInteger(IDbColumn column, String title, int unit)
	{
		// The token is the title made into a Java identifier plus Filter, so two filters with the
		// same title share a token.
		super(column.getGroup(), com.welvitro.util.Strings.toJavaIdentifier(title) + "Filter", title, column);
		this.unit = unit;
		for (InputInteger bound : Arrays.asList(low, high))
		{
			bound.setBlankAllowed(true);
			bound.setMinValue(0);
			bound.setMinLength(0);
		}
		input.setName(getToken());
		low.setName(getToken() + "Low");
		high.setName(getToken() + "High");
	}

	@Override
	public IFormInput getFormInput(Engine engine)
	{
		input.setTitle(DataModelUtils.replaceCustomLabels(getTitle(), engine.getSystemGlobals()));
		return input;
	}

	/**
	 * Null when the bound is blank, so a blank input leaves that side open; otherwise the value
	 * from getIntValue(0).
	 */
	private static Integer value(InputInteger bound)
	{
		return StringUtils.isBlank(bound.getValue()) ? null : Integer.valueOf(bound.getIntValue(0));
	}

	@Override
	public boolean isFilterSpecified()
	{
		return value(low) != null || value(high) != null;
	}

	@Override
	public String getHumanReadableValue(Engine engine)
	{
		return "from " + (value(low) == null ? "any" : low.getValue()) + " to " + (value(high) == null ? "any" : high.getValue());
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
		// Field parameters are collected separately and copied once per condition, since the field
		// text occurs in each condition.
		String field = getColumn().getFieldSql(dialect, fieldParams);
		List<String> conditions = new ArrayList<String>(2);
		if (value(low) != null)
		{
			conditions.add(field + " >= ?");
			params.addAll(fieldParams);
			// The cast to long comes before the multiply, so 5 with a unit of 60 binds 300 without
			// int overflow.
			params.add((long) value(low) * unit);
		}
		if (value(high) != null)
		{
			conditions.add(field + " <= ?");
			params.addAll(fieldParams);
			params.add((long) value(high) * unit);
		}
		return StringUtils.join(conditions, " AND ");
	}
}
