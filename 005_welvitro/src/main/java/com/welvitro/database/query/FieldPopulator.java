package com.welvitro.database.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds one value of a prepared statement.
 */
public interface FieldPopulator
{
	/**
	 * @param field the one-based position of the parameter
	 */
	void populateField(PreparedStatement statement, int field) throws SQLException;
}
