/*
 * Filters a column's string values by a match type and a target text, both read from one
 * InputStringFilter. isFilterSpecified decides from those two values whether a condition applies.
 * getSql turns the type into a dialect-specific contains, not-contains, equals or not-equals
 * expression, and getHumanReadableValue pairs the type's display name with the quoted target.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.InputStringFilter;

import org.apache.commons.lang.StringUtils;

public class DbFilterString extends AbstractDbFilterSingleColumn
{
	public DbFilterString(IDbColumn column)
	{
		super(column);
		// The input field is initialised before this body runs and after the superclass
		// constructor has set the token.
		input.setName(getToken());
	}

	@Override
	public InputStringFilter getFormInput(Engine engine)
	{
		input.setTitle(DataModelUtils.replaceCustomLabels(getTitle(), engine.getSystemGlobals()));
		return input;
	}

	@Override
	public boolean isFilterSpecified()
	{
		// An unknown type or a null target means no filter. Types that allow an empty target count
		// as set even when the text is blank; the others need non-blank text.
		InputStringFilter.FilterType type = InputStringFilter.getFilterTypeFromToken(input.getFilterType());
		String target = input.getFilterTarget();
		if (type == null || target == null)
		{
			return false;
		}

		if (type.isEmptyTargetAllowed())
		{
			return true;
		}

		return !StringUtils.isBlank(target);
	}

	@Override
	public String getHumanReadableValue(Engine engine)
	{
		String type = input.getFilterType();
		// Kept when the type token matches no drop-down item, giving for example <Unknown> "abc".
		String typeTitle = "<Unknown>";
		for (IDropDownItem item : InputStringFilter.getFilterTypeDropDownItems())
		{
			if (item.getValue().equalsIgnoreCase(type))
			{
				typeTitle = item.getDisplayName();
				break;
			}
		}

		return typeTitle + " \"" + input.getFilterTarget() + "\"";
	}

	@Override
	public String getSql(IDatabaseDialect dialect, Engine engine)
	{
		// This check also ensures the type token resolves, which the switch below needs.
		if (!isFilterSpecified())
		{
			return null;
		}

		String type = input.getFilterType();
		String target = input.getFilterTarget();

		String fieldSql = getFieldSql(dialect, engine);
		switch (InputStringFilter.getFilterTypeFromToken(type))
		{
			case CONTAINS:
				return dialect.getSqlContainsString(fieldSql, target);

			case NOT_CONTAINS:
				return "NOT (" + dialect.getSqlContainsString(fieldSql, target) + ")";

			case EQUALS:
				return dialect.getStringComparisonExpression(fieldSql, "=", dialect.getStringConstant(target));

			case NOT_EQUALS:
				return dialect.getStringComparisonExpression(fieldSql, "<>", dialect.getStringConstant(target));

			default:
				return null;
		}
	}

	private final InputStringFilter input = new InputStringFilter();
}
