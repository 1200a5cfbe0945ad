/*
 * Extends the dialect contract with ctx index support. Builder methods turn a table, column, index
 * name or optimize settings into SQL text. Other methods run against a DatabaseConnection to check
 * preferences and indices, report whether an index exists, list existing index names and create
 * preferences; creating preferences can fail with CollaboratorDatabaseException.
 */
package com.welvitro.database;

import com.welvitro.ccollab.database.CollaboratorDatabaseException;

import java.util.Set;

public interface IOracleDatabaseDialect extends IDatabaseDialect
{
	String getSqlAddCtxIndex(String tableName, String columnName, String indexName);
	String getSqlAlterCtxIndexSync(String tableName, String columnName, String indexName);

	boolean checkCtxPreferences(DatabaseConnection db);
	
	/**
	 * Returns the set of existing ctx index names.
	 */
	Set<String> getCtxIndices(DatabaseConnection db);
	
	boolean checkCtxIndices(DatabaseConnection db);
	
	boolean isCtxIndexExists(DatabaseConnection db, String tableName, String columnName);
	
	String getCtxIndexName(String tableName, String columnName);

	/**
	 * @throws CollaboratorDatabaseException if the preferences could not be created
	 */
	void createCtxIndexPreferences(DatabaseConnection db) throws CollaboratorDatabaseException;

	String getSqlSynchronizeCtxIndex(String tableName, String columnName);
	/**
	 * Optimize ctx index 
	 */
	String getSqlOptimizeCtxIndex(String tableName, String columnName, String mode, String parallelDegree);
	
}
