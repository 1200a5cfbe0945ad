package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.IFormInput;

import java.util.List;

/**
 * A condition of a dynamic report that the user sets through a form input; it applies only when
 * the user has specified it.
 */
public interface IDbFilter {

	String getToken();

	String getTitle();

	String getGroup();

	/**
	 * @return the columns whose tables the condition needs
	 */
	IDbColumn[] getReferencedColumns();

	IFormInput getFormInput(Engine engine);

	boolean isFilterSpecified();

	/**
	 * @return the value set, as the report's description shows it
	 */
	String getHumanReadableValue(Engine engine);

	/**
	 * @return the condition for the WHERE clause, or null if the filter is not specified
	 */
	String getSql(IDatabaseDialect dialect, Engine engine);

	/**
	 * The condition with a "?" for each value, whose values are added to params in order.
	 */
	default String getSql(IDatabaseDialect dialect, Engine engine, List<Object> params) {
		return getSql(dialect, engine);
	}
}
