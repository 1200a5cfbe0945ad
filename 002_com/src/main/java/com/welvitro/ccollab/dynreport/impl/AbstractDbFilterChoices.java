package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputCombo;
import com.welvitro.html.form.InputSelect;

import java.util.List;

/**
 * This class is the base class for drop-down list filters. It makes
 * it easy to provide drop-down lists with little work. Subclasses just
 * have to override <code>getDropDownItems()</code> and implement
 * the inner class <code>AbstractFilterChoice</code>.
 */
public abstract class AbstractDbFilterChoices extends AbstractDbFilterSingleColumn
{
	//--------------------------------------------------
	// Constructor
	//--------------------------------------------------

	public AbstractDbFilterChoices(IDbColumn column)
	{
		super(column);
	}

	//--------------------------------------------------
	// Abstract Methods
	//--------------------------------------------------

	/**
	 * Provide the items for the drop-down list.
	 * @param engine the engine
	 * @return the list of choices
	 */
	protected abstract List<? extends AbstractFilterChoice> getDropDownItems(Engine engine);


	//--------------------------------------------------
	// Overridable Methods
	//--------------------------------------------------

	/**
	 * Whether a drop-down or combo-box should be used for the choices
	 * @return <code>true</code> if a combo-box should be used
	 */
	protected boolean useComboBox()
	{
		return false;
	}


	//--------------------------------------------------
	// Final Methods
	//--------------------------------------------------

	/**
	 * Returns the filter input element
	 * @param engine the engine
	 * @return the filter input element
	 */
	@Override
	public final IFormInput getFormInput(Engine engine)
	{
		// The input is built once and cached. The choices are read from the engine only on the
		// first call, and the title keeps that first engine's custom labels.
		if (input == null)
		{
			input = (useComboBox() ? new InputCombo<AbstractFilterChoice>() : new InputSelect<AbstractFilterChoice>());
			this.input.setName(getToken());
			this.input.setTitle(DataModelUtils.replaceCustomLabels(getTitle(), engine.getSystemGlobals()));
			this.input.setValueRequired(false);
			this.input.setHorizontalPadding(false);
			// This empty-valued first entry is the "no selection" item. It is a plain DropDownItem
			// rather than an AbstractFilterChoice, so getSelectedChoice maps it to null.
			this.input.addItem(new DropDownItem("", SELECT_MESSAGE));
			this.input.addItems(getDropDownItems(engine));
		}
		return this.input;
	}

	/**
	 * @see AbstractDbFilterChoices.AbstractFilterChoice#getSql(com.welvitro.database.IDatabaseDialect, Engine)
	 */
	@Override
	public String getSql(IDatabaseDialect dialect, Engine engine)
	{
		// A null result means this filter adds no SQL condition.
		AbstractFilterChoice choice = getSelectedChoice();
		if (choice == null)
		{
			return null;
		}
		return choice.getSql(dialect, engine);
	}

	@Override
	public String getSql(IDatabaseDialect dialect, Engine engine, List<Object> params)
	{
		AbstractFilterChoice choice = getSelectedChoice();
		return choice == null ? null : choice.getSql(dialect, engine, params);
	}

	/**
	 * @return <code>true</code> if a choice has been specified
	 */
	@Override
	public final boolean isFilterSpecified()
	{
		return getSelectedChoice() != null;
	}

	/**
	 * @return a plain-text serialization of the filter value
	 */
	@Override
	public String getHumanReadableValue(Engine engine)
	{
		// Expects a choice to be selected, so call this only when isFilterSpecified() is true.
		return getSelectedChoice().getDisplayName();
	}

	/**
	 * Get the selected choice
	 * @return <code>null</code> if no choice has been selected, or has been selected incorrectly
	 */
	protected final AbstractFilterChoice getSelectedChoice()
	{
		// Relies on getFormInput having run first, because input stays null until then.
		IDropDownItem item = input.getValueItem();
		if (item instanceof AbstractFilterChoice)
		{
			return (AbstractFilterChoice) item;
		}
		else
		{
			// Assume the user didn't choose anything
			return null;
		}
	}


	//--------------------------------------------------
	// Member Classes
	//--------------------------------------------------

	/**
	 * Base class for each individual filter choice
	 */
	protected static abstract class AbstractFilterChoice implements IDropDownItem
	{
		/**
		 * Build the required SQL
		 *
		 * @param dialect
		 * @param engine
		 * @return the SQL, possibly <code>null</code>
		 */
		public abstract String getSql(IDatabaseDialect dialect, Engine engine);

		/**
		 * The SQL with a "?" for each value, whose values are added to params in order.
		 */
		public String getSql(IDatabaseDialect dialect, Engine engine, List<Object> params)
		{
			return getSql(dialect, engine);
		}

		@Override
		public String getHelpText()
		{
			return null; // Not needed
		}
	}

	/**
	 * Choices that require a simple SQL statement can use this
	 */
	protected static class ConstantStringFilterChoice extends AbstractFilterChoice
	{
		public ConstantStringFilterChoice(IDbColumn column, String name, String value)
		{
			this.column = column;
			this.name = name;
			this.value = value;
		}

		@Override
		public String getSql(IDatabaseDialect dialect, Engine engine)
		{
			// Matches the column's field SQL exactly against the value as a string constant, so
			// the column must support getFieldSql.
			return dialect.getStringComparisonExpression(
					column.getFieldSql(dialect),
					"=",
					dialect.getStringConstant(value));
		}

		@Override
		public String getDisplayName()
		{
			return name;
		}

		@Override
		public String getValue()
		{
			return value;
		}

		private final IDbColumn column;
		private final String name;
		private final String value;
	}

	/**
	 * A ConstantStringFilterChoice whose value is bound as a parameter.
	 */
	protected static class ParameterStringFilterChoice extends ConstantStringFilterChoice
	{
		public ParameterStringFilterChoice(IDbColumn column, String name, String value)
		{
			super(column, name, value);
		}

		@Override
		public String getSql(IDatabaseDialect dialect, Engine engine, List<Object> params)
		{
			String field = super.column.getFieldSql(dialect, params);
			params.add(getValue());
			return field + " = ?";
		}
	}


	//--------------------------------------------------
	// Private Members
	//--------------------------------------------------

	private static final String SELECT_MESSAGE = "-- Select --";
	private InputSelect input = null;
}
