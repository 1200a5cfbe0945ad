package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.QueryExecutionMonitor;

import java.sql.Connection;
import java.sql.SQLException;

/** Class representing an object factory that creates a DatabaseEngineImplementation based on a given database connection. */
public interface IDatabaseEngineImplementationFactory
{
	/**
	 * Called through DatabaseType.getEngineImpl. Any SQLException raised during setup reaches that
	 * caller.
	 */
	DatabaseEngineImplementation createImpl( Connection connection, QueryExecutionMonitor monitor ) throws SQLException;
}
