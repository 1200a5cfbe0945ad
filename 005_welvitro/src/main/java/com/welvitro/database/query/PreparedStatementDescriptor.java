package com.welvitro.database.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * The SQL text of a prepared statement and the populators of its parameters, in order.
 */
public final class PreparedStatementDescriptor
{
	public PreparedStatementDescriptor(String sql, List<FieldPopulator> fieldPopulators)
	{
		this.sql = sql;
		this.fieldPopulators = fieldPopulators;
	}

	public String getSql()
	{
		return sql;
	}

	/**
	 * Binds every parameter of the statement, the first populator to parameter 1.
	 */
	public void populateStatement(PreparedStatement statement) throws SQLException
	{
		for (int i = 0; i < fieldPopulators.size(); i++)
			fieldPopulators.get(i).populateField(statement, i + 1);
	}

	private final String sql;
	private final List<FieldPopulator> fieldPopulators;
}
