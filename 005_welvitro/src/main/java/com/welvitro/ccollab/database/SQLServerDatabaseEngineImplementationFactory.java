/*
 * Creates the SQL Server database engine: the raw JDBC connection gets a SQL Server dialect inside
 * a DatabaseConnection, and that same DatabaseConnection backs both the engine implementation and
 * its SQL Server stored procedures.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseDialectSQLServer;

import java.sql.Connection;
import java.sql.SQLException;

public class SQLServerDatabaseEngineImplementationFactory implements IDatabaseEngineImplementationFactory
{
    public DatabaseEngineImplementation createImpl(Connection connection) throws SQLException
    {
        DatabaseConnection db = new DatabaseConnection(new DatabaseDialectSQLServer(connection), connection);
        return new DatabaseEngineImplementation(db, new SQLServerCollaboratorStoredProcedures(db));
    }
}
