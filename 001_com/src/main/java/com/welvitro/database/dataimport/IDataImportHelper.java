/*
 * Declares a bulk-import contract; the Oracle implementation needs beginImport first, since it
 * creates the procedures insertValues calls, and endImport last.
 */
package com.welvitro.database.dataimport;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;

import java.sql.SQLException;

public interface IDataImportHelper
{
	void insertValues(String tableName, String tableNameForFields, DataFieldInfo[] fields, Object[][] paramValuesCollection) throws SQLException;

	void beginImport() throws SQLException;

	void endImport() throws SQLException;
}
