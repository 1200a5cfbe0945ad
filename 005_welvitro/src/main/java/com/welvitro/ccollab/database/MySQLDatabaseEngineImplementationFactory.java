/*
 * Builds a MySQL engine implementation by wrapping the connection in a DatabaseConnection with the
 * MySQL dialect and the monitor. It then pairs that connection with MySQL stored procedures that
 * share it; DatabaseManager.DB_MYSQL uses this factory.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseDialectMySQL;
import com.welvitro.database.QueryExecutionMonitor;

import java.sql.Connection;
import java.sql.SQLException;

public class MySQLDatabaseEngineImplementationFactory implements IDatabaseEngineImplementationFactory
{
	public DatabaseEngineImplementation createImpl( Connection connection, QueryExecutionMonitor monitor ) throws SQLException
	{
		DatabaseConnection db = new DatabaseConnection( new DatabaseDialectMySQL( connection ), connection, monitor );
		return new DatabaseEngineImplementation( db, new MySQLCollaboratorStoredProcedures( db ) );
	}
}
