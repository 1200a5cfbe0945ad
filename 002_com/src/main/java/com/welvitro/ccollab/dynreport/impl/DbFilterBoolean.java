/*
 * Offers a filter with exactly two choices over one column, each a displayed name paired with the
 * value its rows must hold; the list is built once in the constructor and returned unchanged on
 * every call, whatever the engine.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;

import java.util.Arrays;
import java.util.List;

/**
 * A yes-or-no choice over a column that holds one of two codes.
 */
public class DbFilterBoolean extends AbstractDbFilterChoices
{
	private final List<ParameterStringFilterChoice> choices;

	public DbFilterBoolean(IDbColumn column, String trueName, String trueValue, String falseName, String falseValue)
	{
		super(column);
		choices = Arrays.asList(new ParameterStringFilterChoice(column, trueName, trueValue),
				new ParameterStringFilterChoice(column, falseName, falseValue));
	}

	@Override
	protected List<? extends AbstractFilterChoice> getDropDownItems(Engine engine)
	{
		return choices;
	}
}
