/*
 * Builds a HyperSQL engine implementation by wrapping the connection in a DatabaseConnection with
 * the HyperSQL dialect and the monitor. It then pairs that connection with HyperSQL stored
 * procedures that share it; DatabaseManager.DB_HYPERSONIC uses this factory.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseDialectHypersonic;
import com.welvitro.database.QueryExecutionMonitor;

import java.sql.Connection;
import java.sql.SQLException;

public class HypersonicDatabaseEngineImplementationFactory implements IDatabaseEngineImplementationFactory
{
	@Override
	public DatabaseEngineImplementation createImpl( Connection connection, QueryExecutionMonitor monitor ) throws SQLException
	{
		DatabaseConnection db = new DatabaseConnection( new DatabaseDialectHypersonic( connection ), connection, monitor );
		return new DatabaseEngineImplementation( db, new HypersonicCollaboratorStoredProcedures( db ) );
	}
}
