/*
 * Loads rows into Oracle tables through generated PL/SQL procedures. beginImport builds one
 * package with an insert procedure per data class, typed from each column's %TYPE, and disables
 * each table's sequence trigger. insertValues caches a call string per table, binds each row as a
 * batch entry, sending long strings as CLOBs, and runs the batch. endImport advances each table's
 * sequence past the largest imported id and re-enables the triggers. Calls must therefore run as
 * begin, inserts, end.
 */
package com.welvitro.database.dataimport;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.IDatabaseDialect;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleDataImportHelper extends BaseDataImportHelper
{
	private static String PACKAGE_NAME = "import_helper_package";
	/**
	 * Formatted with a normalized table name, so table T gives procedure importTData.
	 */
	private static String IMPORT_PROCEDURE_NAME = "import%sData";
	/**
	 * Two format slots, the table name and then the placeholder list, giving an anonymous PL/SQL
	 * block that calls the package procedure.
	 */
	private static String IMPORT_PROCEDURE_PL_SQL_CALL = "BEGIN " + PACKAGE_NAME + "." + IMPORT_PROCEDURE_NAME + "(%s); END;";

	private static String PACKAGE_HEADER_START = "CREATE OR REPLACE PACKAGE " + PACKAGE_NAME + " IS\n";
	private static String PACKAGE_HEADER_END = "END " + PACKAGE_NAME + ";\n";
	private static String PROCEDURE_HEADER_START = "PROCEDURE " + IMPORT_PROCEDURE_NAME + "(\n";
	private static String PROCEDURE_HEADER_END = ");\n\n";
	private static String PARAM_NAME = "param%s";
	/**
	 * The doubled percent survives formatting as one, so param0 for column C of table T becomes
	 * param0 IN T.C%TYPE, taking the column's own type.
	 */
	private static String PROCEDURE_PARAM = "%s IN %s.%s%%TYPE";
	private static String PROCEDURE_PARAM_SEPARATOR = ", \n";

	private static String PACKAGE_BODY_START = "CREATE OR REPLACE PACKAGE BODY " + PACKAGE_NAME + " IS\n";
	private static String PACKAGE_BODY_END = "END " + PACKAGE_NAME + ";\n";
	private static String PROCEDURE_BODY_START = PROCEDURE_HEADER_START;
	private static String PROCEDURE_BODY_END = "END " + IMPORT_PROCEDURE_NAME + ";\n\n";
	private static String PROCEDURE_BODY_PARAM_END = ") IS\nBEGIN\n";
	private static String SQL_PART_INSERT_START = "INSERT INTO %s(";
	private static String SQL_PART_INSERT_END = ")\n";
	private static String SQL_PART_VALUES_START = "VALUES (";
	private static String SQL_PART_VALUES_END = ");\n";
	private static String SQL_PARAM_SEPARATOR = ", ";

	private static String SQL_SELECT_MAX_ID = "SELECT MAX(%s) FROM %s";
	private static String SQL_ALTER_SEQUENCE_INCREMENT = "ALTER SEQUENCE %s_SEQ INCREMENT BY %s";
	private static String SQL_SELECT_SEQUENCE_NEXT_VAL = "SELECT %s_SEQ.nextval FROM DUAL";
	private static String SQL_ALTER_SEQ_TRIGGER_ENABLE = "ALTER TRIGGER %s_SEQ_TRIGGER %s";
	private static String SQL_ENABLE = "ENABLE";
	private static String SQL_DISABLE = "DISABLE";

	/**
	 * Call strings cached by the table name given to insertValues, so placeholders are built once
	 * per table.
	 */
	private Map<String, String> importDataPlSqlCalls = new HashMap<>();

	//collection used to keep instances of clobs to free them after execution of the statement
	private List<Clob> clobsToFree = new ArrayList<>();

	public OracleDataImportHelper(Connection connection, IDatabaseDialect databaseDialect)
	{
		super(connection, databaseDialect);
	}

	/**
	 * Builds the package spec and body side by side, one procedure per data class, with parameters
	 * in Engine.getFields order. For normalized fields A, B of table T the body holds INSERT INTO
	 * T(A, B) VALUES (param0, param1), so values given to insertValues must follow that same
	 * order.
	 */
	private void createImportHelperPackage() throws SQLException
	{
		StringBuilder plSqlHeader = new StringBuilder(PACKAGE_HEADER_START);
		StringBuilder plSqlBody = new StringBuilder(PACKAGE_BODY_START);
		Class<? extends DataObjectBase<?, ?>>[] allDataClasses = Engine.getAllDataClasses();
		for (Class<? extends DataObjectBase<?, ?>> dataClass : allDataClasses)
		{
			String rawTableName = dataClass.getName();
			String normalizedTableName = databaseDialect.getNormalizedTableName(rawTableName);
			String normalizedTableNameForFields = databaseDialect.getNormalizedTableNameForFields(rawTableName);

			plSqlHeader.append(String.format(PROCEDURE_HEADER_START, normalizedTableName));
			plSqlBody.append(String.format(PROCEDURE_BODY_START, normalizedTableName));
			StringBuilder sqlInsertPart = new StringBuilder(String.format(SQL_PART_INSERT_START, normalizedTableName));
			StringBuilder sqlValuesPart = new StringBuilder(SQL_PART_VALUES_START);
			DataFieldInfo[] parameters = Engine.getFields(dataClass);
			for (int i = 0; i < parameters.length; i++)
			{
				String rawFieldName = parameters[i].getName();
				String normalizedFieldName = databaseDialect.getNormalizedFieldName(normalizedTableNameForFields, rawFieldName);
				String paramName = String.format(PARAM_NAME, i);
				String paramDeclaration = String.format(PROCEDURE_PARAM, paramName, normalizedTableName, normalizedFieldName);
				plSqlHeader.append(paramDeclaration);
				plSqlBody.append(paramDeclaration);
				sqlInsertPart.append(normalizedFieldName);
				sqlValuesPart.append(paramName);

				if (i + 1 < parameters.length)
				{
					plSqlHeader.append(PROCEDURE_PARAM_SEPARATOR);
					plSqlBody.append(PROCEDURE_PARAM_SEPARATOR);
					sqlInsertPart.append(SQL_PARAM_SEPARATOR);
					sqlValuesPart.append(SQL_PARAM_SEPARATOR);
				}
			}
			plSqlHeader.append(PROCEDURE_HEADER_END);

			sqlInsertPart.append(SQL_PART_INSERT_END);
			sqlValuesPart.append(SQL_PART_VALUES_END);
			plSqlBody.append(PROCEDURE_BODY_PARAM_END);
			plSqlBody.append(sqlInsertPart);
			plSqlBody.append(sqlValuesPart);
			plSqlBody.append(String.format(PROCEDURE_BODY_END, normalizedTableName));
		}
		plSqlHeader.append(PACKAGE_HEADER_END);
		plSqlBody.append(PACKAGE_BODY_END);
		// The spec is compiled before the body because Oracle needs a package spec before its body
		// can be created; each failure is logged and rethrown.
		try (CallableStatement call = connection.prepareCall(plSqlHeader.toString()))
		{
			call.execute();
		}
		catch (SQLException e)
		{
			log.error("Unable to declare import procedures package", e);
			throw e;
		}

		try (CallableStatement call = connection.prepareCall(plSqlBody.toString()))
		{
			call.execute();
		}
		catch (SQLException e)
		{
			log.error("Unable to declare import procedures package body", e);
			throw e;
		}
	}

	/**
	 * One placeholder per field: three fields for table T give BEGIN
	 * import_helper_package.importTData(?, ?, ?); END;. The cache ignores fields after the first
	 * call, so a table must always be imported with the same field list.
	 */
	private String getImportDataCallString(String tableName, DataFieldInfo[] fields)
	{
		if (!importDataPlSqlCalls.containsKey(tableName))
		{
			StringBuilder paramsPlaceHolders = new StringBuilder("?");
			for (int i = 1; i < fields.length; i++)
			{
				paramsPlaceHolders.append(", ?");
			}

			String importDataCallString = String.format(IMPORT_PROCEDURE_PL_SQL_CALL, tableName, paramsPlaceHolders.toString());
			importDataPlSqlCalls.put(tableName, importDataCallString);
		}
		return importDataPlSqlCalls.get(tableName);
	}

	/**
	 * Binds one row by position, JDBC index i + 1 for field i, then adds it to the batch; the
	 * values array must be at least as long as fields.
	 */
	private void setImportDataCallParams(CallableStatement call, DataFieldInfo[] fields, Object[] values) throws SQLException
	{
		for (int i = 0, paramIdx = 1; i < fields.length; i++, paramIdx++)
		{
			DataFieldInfo fieldInfo = fields[i];
			Class dataType = fieldInfo.getType();
			DataValidator validator = fieldInfo.getValidator();
			Object value = values[i];

			if (dataType == String.class)
			{
				// Only strings whose validator declares a maximum over 4000 go as CLOBs; a null
				// validator or a maximum of zero or less binds a plain string.
				if (validator != null && validator.max > 0)
				{
					int bigStringMaxBytes = 4000;
					if (validator.max > bigStringMaxBytes)
					{
						Clob clob = connection.createClob();
						clob.setString(1, (String)value);
						call.setClob(paramIdx, clob);
						// The CLOB must stay open until executeBatch runs, so it is recorded here
						// and freed in insertValues afterwards.
						clobsToFree.add(clob);
					}
					else
						call.setString(paramIdx, (String)value);
				}
				else
				{
					call.setString(paramIdx, (String)value);
				}
			}
			else if (dataType == Integer.class)
			{
				// Nulls are bound with an explicit SQL type, since a null Integer cannot be
				// unboxed for setInt.
				if (value == null)
					call.setNull(paramIdx, Types.INTEGER);
				else
					call.setInt(paramIdx, (Integer)value);
			}
			else if (dataType == Character.class)
			{
				if (value == null)
					call.setNull(paramIdx, Types.VARCHAR);
				else
					call.setString(paramIdx, String.valueOf(((Character)value).charValue()));
			}
			else if (dataType == Date.class)
			{
				Date date = (Date)value;
				if (date == null)
					call.setNull(paramIdx, Types.TIMESTAMP);
				else
					call.setTimestamp(paramIdx, new Timestamp(date.getTime()));
			}
		}
		call.addBatch();
	}

	/**
	 * True enables and false disables; runs ALTER TRIGGER T_SEQ_TRIGGER ENABLE or DISABLE for
	 * every data class's table, one statement each.
	 */
	private void disableSeqTriggers(boolean shouldEnable) throws SQLException
	{
		Class<? extends DataObjectBase<?, ?>>[] allDataClasses = Engine.getAllDataClasses();
		for(Class<? extends DataObjectBase<?, ?>> dataClass : allDataClasses)
		{
			String rawTableName = dataClass.getName();
			String normalizedTableName = databaseDialect.getNormalizedTableName(rawTableName);
			String alterTriggerSql = String.format(SQL_ALTER_SEQ_TRIGGER_ENABLE, normalizedTableName, (shouldEnable ? SQL_ENABLE : SQL_DISABLE));
			try (Statement statement = connection.createStatement())
			{
				statement.executeUpdate(alterTriggerSql);
			}
		}
	}

	/**
	 * Moves each table's sequence past the imported ids, taking the first field from
	 * Engine.getFields as the id column. For a max id of 500 the increment becomes 500, one
	 * nextval advances the sequence by 500, and the increment returns to 1.
	 */
	private void updateSequences() throws SQLException
	{
		Class<? extends DataObjectBase<?, ?>>[] allDataClasses = Engine.getAllDataClasses();
		for (Class<? extends DataObjectBase<?, ?>> dataClass : allDataClasses)
		{
			String rawTableName = dataClass.getName();
			String normalizedTableName = databaseDialect.getNormalizedTableName(rawTableName);
			String normalizedTableNameForFields = databaseDialect.getNormalizedTableNameForFields(rawTableName);
			DataFieldInfo[] fields = Engine.getFields(dataClass);
			String rawFieldName = fields[0].getName();
			String normalizedFieldName = databaseDialect.getNormalizedFieldName(normalizedTableNameForFields, rawFieldName);

			//increment the sequence value by the max generated id
			String getMaxIdSql = String.format(SQL_SELECT_MAX_ID, normalizedFieldName, normalizedTableName);
			Number maxId = (Number)DatabaseUtils.executeScalar(connection, getMaxIdSql, 0);
			// An empty table gives a null maximum, and both null and zero skip the table.
			if(maxId == null || maxId.intValue() == 0)
			{
				//no ids in the table, nothing to update
				continue;
			}
			String alterSequenceIncrement = String.format(SQL_ALTER_SEQUENCE_INCREMENT, normalizedTableName, maxId.intValue());
			try (Statement statement = connection.createStatement())
			{
				statement.executeUpdate(alterSequenceIncrement);
			}

			//select next sequence id to increment the current sequence value
			String selectNextIdIdSql = String.format(SQL_SELECT_SEQUENCE_NEXT_VAL, normalizedTableName);
			// The result is discarded; the nextval call only applies the enlarged increment.
			DatabaseUtils.executeScalar(connection, selectNextIdIdSql, 0);

			//reset the sequence increment to 1
			alterSequenceIncrement = String.format(SQL_ALTER_SEQUENCE_INCREMENT, normalizedTableName, 1);
			try (Statement statement = connection.createStatement())
			{
				statement.executeUpdate(alterSequenceIncrement);
			}
		}
	}

	/**
	 * Must run before insertValues, since the insert procedures are created here; the sequence
	 * triggers stay disabled until endImport.
	 */
	@Override public void beginImport() throws SQLException
	{
		createImportHelperPackage();
		disableSeqTriggers(false);
	}

	/**
	 * Sequences are advanced before the triggers are re-enabled.
	 */
	@Override public void endImport() throws SQLException
	{
		updateSequences();
		disableSeqTriggers(true);
	}

	/**
	 * tableName must be the normalized table name used for the generated procedure;
	 * tableNameForFields is not used here. Each row of paramValuesCollection becomes one batch
	 * entry, all run by one executeBatch.
	 */
	@Override public void insertValues(String tableName, String tableNameForFields, DataFieldInfo[] fields, Object[][] paramValuesCollection) throws SQLException
	{
		String importDataCallString = getImportDataCallString(tableName, fields);
		try
		{
			try (CallableStatement call = connection.prepareCall(importDataCallString))
			{
				for(Object[] paramValues : paramValuesCollection)
					setImportDataCallParams(call, fields, paramValues);
				try
				{
					call.executeBatch();
				}
				catch (SQLException importException)
				{
					log.error("Unable to import data", importException);
					throw importException;
				}
			}
		}
		finally
		{
			// Runs whether or not the batch failed, freeing this call's CLOBs and clearing the
			// list so the next call starts empty.
			if(!clobsToFree.isEmpty())
			{
				for(Clob clob : clobsToFree)
					clob.free();

				clobsToFree.clear();
			}
		}
	}
}
