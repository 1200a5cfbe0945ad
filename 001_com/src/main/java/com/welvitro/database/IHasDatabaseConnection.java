/*
 * Lets callers obtain a DatabaseConnection from any implementing object through one getter.
 */
package com.welvitro.database;

public interface IHasDatabaseConnection
{
	DatabaseConnection getDatabaseConnection();
}
