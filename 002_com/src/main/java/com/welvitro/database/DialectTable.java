package com.welvitro.database;

import com.welvitro.ccollab.datamodel.EngineObjectBase;

/**
 * Provides abstraction to get a dialect table and fields. Use this for more readable code.
 *
 */
public class DialectTable
{
	private IDatabaseDialect dialect;
	private String normalizedTableName;
	private String fieldTableName;
	private String alias;

	public DialectTable(IDatabaseDialect dialect, Class<? extends EngineObjectBase<?, ?>> tableClass) {
		// The fully qualified class name is passed to the dialect as the table name.
		this(dialect, tableClass.getName());
	}

	/**
	 * Both normalized names are computed once here, so later alias changes never affect them.
	 */
	public DialectTable(IDatabaseDialect dialect, String table) {
		this.dialect = dialect;
		normalizedTableName = dialect.getNormalizedTableName(table);
		fieldTableName = dialect.getNormalizedTableNameForFields(table);
	}

	/**
	 * The dialect-appropriate name of the table.
	 * @return A String representing the table name to be used in a SQL query.
	 */
	public String getName() {
		return normalizedTableName;
	}

	/**
	 * The dialect-appropriate name of the table with alias.
	 * @return A String representing the table name to be used in a SQL query.
	 */
	public String getNameWithAlias() {
		// Without an alias this repeats the table name, e.g. "T T".
		return getName() + " " + getAlias();
	}

	/**
	 * The dialect-appropriate name of the field.
	 * @return A String representing the field name to be used in a SQL query.
	 */
	public String getField(String field) {
		return dialect.getNormalizedFieldName(fieldTableName, field);
	}

	/**
	 * The dialect-appropriate name of the field with alias.
	 * @return A String representing the field name to be used in a SQL query.
	 */
	public String getFieldWithAlias(String field) {
		// Without an alias the field is qualified with the table name instead, e.g. "T.F".
		return getAlias() + "." + getField(field);
	}

	/**
	 * The dialect-appropriate name of the field with alias (if set).
	 * @return A String representing the field name to be used in a SQL query.
	 */
	public String get(String field) {
		// setAlias(null) returns to unqualified field names.
		if (alias != null) {
			return getFieldWithAlias(field);
		}
		return getField(field);
	}

	/**
	 * Returns the alias, or the normalized table name if no alias is set.
	 */
	public String getAlias() {
		if (alias != null) {
			return alias;
		}
		return normalizedTableName;
	}

	public void setAlias(String newAlias) {
		alias = newAlias;
	}

	@Override
	public String toString() {
		return getName();
	}
}
