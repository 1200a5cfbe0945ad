/*
 * Builds the SQL Server database engine implementation from a raw JDBC connection. The connection
 * is wrapped with the SQL Server dialect and the query monitor. One DatabaseConnection is shared
 * by the engine implementation and the SQL Server stored procedures.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseDialectSQLServer;
import com.welvitro.database.QueryExecutionMonitor;

import java.sql.Connection;
import java.sql.SQLException;

public class SQLServerDatabaseEngineImplementationFactory implements IDatabaseEngineImplementationFactory
{
	@Override
	public DatabaseEngineImplementation createImpl( Connection dbConnection, QueryExecutionMonitor monitor )
	    throws SQLException
	{
		DatabaseConnection db =
		    new DatabaseConnection( new DatabaseDialectSQLServer( dbConnection ), dbConnection, monitor );
		// The stored procedures receive the same DatabaseConnection, so their upgrade SQL runs
		// through the engine's dialect and monitor.
		return new DatabaseEngineImplementation( db, new SQLServerCollaboratorStoredProcedures( db ) );
	}
}
