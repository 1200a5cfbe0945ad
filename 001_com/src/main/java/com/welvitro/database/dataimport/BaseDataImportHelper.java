/*
 * Holds the JDBC connection and SQL dialect shared by import helpers; subclasses build and run
 * their import statements through these fields and log through log.
 */
package com.welvitro.database.dataimport;

import com.welvitro.database.IDatabaseDialect;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseDataImportHelper implements IDataImportHelper
{
	protected final Log log = LogFactory.getLog(getClass());

	protected IDatabaseDialect databaseDialect;
	protected Connection connection;

	BaseDataImportHelper(Connection connection, IDatabaseDialect databaseDialect)
	{
		this.connection = connection;
		this.databaseDialect = databaseDialect;
	}

}
