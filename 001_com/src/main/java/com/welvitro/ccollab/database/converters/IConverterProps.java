/*
 * Gives upgrade steps one access point for the engine, the database connection, the general and
 * Oracle dialects, the stored procedures and the engine data store.
 */
package com.welvitro.ccollab.database.converters;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.IOracleDatabaseDialect;

/**
 * DatabaseConverter13 passes itself as this type to each step it creates.
 */
public interface IConverterProps {
    Engine getEngine();
    DatabaseConnection getConnection();
    IDatabaseDialect getDialect();
    IOracleDatabaseDialect getOracleDialect();
    ICollaboratorStoredProcedures getStoredProcedures();
    IEngineImplementationDataStore getEngineDataStore();
}
